/*
 * Base event whose getType returns 0 unless a subclass constructor sets the type.
 */
package com.netease.mpay.oversea.event;

public class Event {
    protected int _event_type;

    public int getType() {
        return _event_type;
    }
}
