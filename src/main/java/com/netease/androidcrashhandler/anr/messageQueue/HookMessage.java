/*
 * Snapshots the main thread's pending messages by reading MessageQueue's private head field, and
 * each Message's private next link, through reflection. Each call starts a new list, walks the
 * chain while holding the queue's monitor, and turns each message into a NonHandleMessage: its
 * delay from now, its what code, and the class names of its target and callback. Both static
 * methods share the class lock, so the getter never returns a list that is still being filled.
 */
package com.netease.androidcrashhandler.anr.messageQueue;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.netease.androidcrashhandler.util.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 通过反射读出主线程 MessageQueue 中尚未处理的 message
 */
public class HookMessage {
    private static ArrayList<NonHandleMessage> sNonHandleMessageArrayList = new ArrayList<NonHandleMessage>();

    public static synchronized void getAllMessageFromMessageQueue(boolean isPrint) {
        // Replacing the list rather than clearing it leaves any list a caller got earlier
        // unchanged.
        sNonHandleMessageArrayList = new ArrayList<NonHandleMessage>();
        try {
            MessageQueue queue = Looper.getMainLooper().getQueue();
            // Both fields are non-public, so setAccessible is needed. If either lookup throws, the
            // catch below logs it and the list stays empty.
            Field messagesField = MessageQueue.class.getDeclaredField("mMessages");
            messagesField.setAccessible(true);
            Field nextField = Message.class.getDeclaredField("next");
            nextField.setAccessible(true);
            // One uptime reading serves every message, so the offsets agree: with now at 11800, a
            // message due at 12000 gets 200, and one due at 11500 gets -300.
            long now = SystemClock.uptimeMillis();
            // Holding the queue's monitor during the walk keeps the chain from being relinked
            // midway by code that synchronizes on the same queue.
            synchronized (queue) {
                Message message = (Message) messagesField.get(queue);
                while (message != null) {
                    // Target and callback are reduced to class names, or null when absent, so the
                    // record keeps no reference to the Handler or Runnable.
                    NonHandleMessage nonHandleMessage = new NonHandleMessage(message.getWhen() - now, message.what,
                            message.getTarget() == null ? null : message.getTarget().getClass().getName(),
                            message.getCallback() == null ? null : message.getCallback().getClass().getName());
                    sNonHandleMessageArrayList.add(nonHandleMessage);
                    if (isPrint) {
                        LogUtils.i("trace", "HookMessage [getAllMessageFromMessageQueue] " + nonHandleMessage.parse2Json());
                    }
                    message = (Message) nextField.get(message);
                }
            }
        } catch (Exception e) {
            // Any failure ends the walk, and the messages already added stay in the list.
            LogUtils.w("trace", "HookMessage [getAllMessageFromMessageQueue] Exception=" + e.toString());
        }
    }

    /**
     * Returns the stored list itself, not a copy, until the next snapshot replaces it.
     */
    public static synchronized ArrayList<NonHandleMessage> getNonHandleMessageArrayList() {
        return sNonHandleMessageArrayList;
    }
}
