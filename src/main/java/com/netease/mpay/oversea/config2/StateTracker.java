/*
 * All access to the ticket and state goes through synchronized methods, while token and ucid are
 * plain public fields.
 */
package com.netease.mpay.oversea.config2;

import android.text.TextUtils;

/**
 * 记录一次登录/绑定过程中的状态：服务端下发的 bind_ticket、未成年人校验返回的 ucid 与 token，
 * 以及最近一次登录请求的结果。
 */
public class StateTracker {
    public static final int STATE_NONE = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAILURE = 2;
    public static final int STATE_ERROR = 3;

    public String token;
    public String ucid;
    private String bindTicket;
    private int state = STATE_NONE;

    public synchronized void setBindTicket(String bindTicket) {
        // An empty ticket is ignored, so a later answer without one cannot wipe a stored ticket.
        if (!TextUtils.isEmpty(bindTicket)) {
            this.bindTicket = bindTicket;
        }
    }

    public synchronized String getTicket() {
        return bindTicket;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * 登录成功：bind_ticket 已被使用，清除
     */
    public synchronized void reportSuccess() {
        state = STATE_SUCCESS;
        bindTicket = null;
    }

    public synchronized void reportFailure() {
        // Failure and error keep the ticket so a retry can still use it; only success and reset
        // clear it.
        state = STATE_FAILURE;
    }

    public synchronized void reportError() {
        state = STATE_ERROR;
    }

    public synchronized void reset() {
        state = STATE_NONE;
        bindTicket = null;
        // reset is the only method here that clears token and ucid.
        token = null;
        ucid = null;
    }
}
