/*
 * Keeps snapshots in last-in, first-out order and remembers the top one as the current entry.
 * Pushing a non-null snapshot makes it current; popping removes the top and moves current to the
 * new top, or to null once the stack runs empty.
 */
package com.netease.mpay.oversea.history;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class HistoryStack {
    
    private LinkedBlockingDeque<Snapshot<HashMap<String, Object>>> stack = new LinkedBlockingDeque<>();
    private Snapshot<HashMap<String, Object>> current;

    public Snapshot<HashMap<String, Object>> push(String viewTag, Snapshot<HashMap<String, Object>> data) {
        if (data == null) {
            return data;
        }
        stack.push(data);
        current = data;
        return current;
    }

    public Snapshot<HashMap<String, Object>> getCurrent() {
        return current;
    }

    /**
     * Returns null on an empty stack without changing current.
     */
    public Snapshot<HashMap<String, Object>> pop() {
        if (stack.isEmpty()) {
            return null;
        }
        Snapshot<HashMap<String, Object>> popped = stack.pop();
        if (stack.isEmpty()) {
            current = null;
        } else {
            current = stack.peek();
        }
        return popped;
    }

    public boolean clear() {
        stack.clear();
        return true;
    }
}
