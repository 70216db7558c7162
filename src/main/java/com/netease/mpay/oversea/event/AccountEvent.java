/*
 * Event of type 11 holding the outcome of a request. It carries either an ErrorInfo or an
 * AccountInfo2, and isFlagged is true only when it carries an account.
 */
package com.netease.mpay.oversea.event;

import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.net.ErrorInfo;

/**
 * 请求过后的相应结果，可能是AccountInfo2，也可以是一个错误
 */
public class AccountEvent extends Event {
    public ErrorInfo info;
    /**
     * Shows which constructor built the event, so callers know whether info or detail is filled;
     * the other field stays null.
     */
    private boolean flagged;
    public AccountInfo2 detail;

    public AccountEvent(ErrorInfo detail) {
        this._event_type = 11;
        this.info = detail;
        this.flagged = false;
        int code = detail.code;
        String message = detail.message;
    }

    public ErrorInfo getInfo() {
        return this.info;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public AccountEvent(AccountInfo2 detail) {
        this._event_type = 11;
        this.detail = detail;
        this.flagged = true;
    }
}
