/*
 * Event carrying one boolean flag, false unless set; its type stays 0.
 */
package com.netease.mpay.oversea.event;

public class FlagEvent extends Event {
    public boolean flag = false;

    public FlagEvent(boolean b) {
        this.flag = b;
    }

    public FlagEvent() {
        this.flag = false;
    }
}
