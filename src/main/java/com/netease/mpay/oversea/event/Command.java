/*
 * Event of type 11, the same type as AccountEvent, carrying one key-value pair aimed at a single
 * login type.
 */
package com.netease.mpay.oversea.event;

import com.netease.mpay.oversea.login.model.LoginType;

public class Command extends Event {
    public String key;
    public String value;
    public LoginType target;

    public Command(String key, String value, LoginType target) {
        this._event_type = 11;
        this.key = key;
        this.value = value;
        this.target = target;
    }
}
