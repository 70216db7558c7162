/*
 * Callback given a peer and an event; a receiver returning true stops EventHub.send.
 */
package com.netease.mpay.oversea.event;

public interface Listener2<T> {
    boolean onEvent(T invoker, Event e);
}
