/*
 * Orders tasks so a larger priority, by default the later creation time in milliseconds, comes
 * first in a priority queue.
 */
package com.netease.ntunisdk.piclib.thread;

public abstract class PriorityTask<T> extends Task<T> implements Comparable<PriorityTask<T>> {

    public long priority = System.currentTimeMillis();

    @Override
    public int compareTo(PriorityTask priorityTask) {
        return priorityTask.priority < this.priority ? -1 : priorityTask.priority == this.priority ? 0 : 1;
    }

}
