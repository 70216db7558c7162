/*
 * Keeps a process-wide static list of listeners and passes one JSON object to each of them in the
 * order they were registered. register, unregister and notifyAllListener all lock on the list
 * itself.
 */
package com.netease.ntunisdk.piclib.utils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 统一处理一些需要拓展的功能
 */
public class UniExtendFuncHandler {

    private static final List<IExtendFuncListener> list = new LinkedList<>();


    public static void notifyAllListener(JSONObject jsonObject) {
        synchronized (list) {
            // Listeners run while the lock is held; if a listener registers or unregisters on this
            // same thread, the list changes during the loop and the iterator throws
            // ConcurrentModificationException.
            for (IExtendFuncListener iExtendFuncListener : list) {
                iExtendFuncListener.extendFunc(jsonObject);
            }
        }
    }


    public static void register(IExtendFuncListener iExtendFuncListener) {
        synchronized (list) {
            // Duplicates are kept, so a listener that is registered twice is called twice, and
            // each unregister call removes one entry.
            list.add(iExtendFuncListener);
        }
    }

    public static void unregister(IExtendFuncListener iExtendFuncListener) {
        synchronized (list) {
            list.remove(iExtendFuncListener);
        }
    }


    public interface IExtendFuncListener {
        /**
         * 拓展功能的一个统一方法
         *
         * @param jsonObject 拓展参数
         */
        void extendFunc(JSONObject jsonObject);
    }
}
