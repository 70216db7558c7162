/*
 * Event of type 10 carrying a login code, the session's login type and its login data. An optional
 * result login type can be set after construction.
 */
package com.netease.mpay.oversea.event;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.TransmissionData;

public class LoginEvent extends Event {
    private final int code;
    private final TransmissionData.LoginData loginData;
    private LoginType result = null;
    private boolean resultSet = false;
    private final LoginType session;

    public LoginEvent(int code, LoginType session, TransmissionData.LoginData loginData) {
        this._event_type = 10;
        this.session = session;
        this.loginData = loginData;
        this.code = code;
    }

    /**
     * Null is ignored and leaves any earlier result in place, so hasResult turns true only for a
     * real value. Returning this lets the result be attached inline when building the event.
     */
    public LoginEvent withResult(LoginType loginType) {
        if (loginType != null) {
            this.result = loginType;
            this.resultSet = true;
        }
        return this;
    }

    public int getCode() {
        return this.code;
    }

    public TransmissionData.LoginData getLoginData() {
        return this.loginData;
    }

    public LoginType getSession() {
        return this.session;
    }

    public LoginType getResult() {
        return this.result;
    }

    public boolean hasResult() {
        return this.resultSet;
    }
}
