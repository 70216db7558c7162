/*
 * Sending endpoint that posts events to receivers and can cancel its registration.
 */
package com.netease.mpay.oversea.event;

public interface Invoker extends Listener2<Receiver> {
    void cancel();

    boolean isConsumed();

    void post(Event e);
}
