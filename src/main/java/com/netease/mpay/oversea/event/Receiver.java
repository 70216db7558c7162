/*
 * Handling endpoint that replies to its last invoker or broadcasts to all invokers.
 */
package com.netease.mpay.oversea.event;

public interface Receiver extends Listener2<Invoker> {
    void dispatch(Event e);

    boolean reply(Event event);
}
