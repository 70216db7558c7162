/*
 * Immutable snapshot of one pending message, built by HookMessage with its delay, its what code,
 * and the class names of its target and callback.
 */
package com.netease.androidcrashhandler.anr.messageQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主线程 MessageQueue 里还没处理的一条 message
 */
public class NonHandleMessage {
    // 距离现在多久后处理（ms），负数表示已经过期还没被处理
    private final long mWhen;
    private final int mWhat;
    private final String mTarget;
    private final String mCallback;

    public NonHandleMessage(long when, int what, String target, String callback) {
        mWhen = when;
        mWhat = what;
        mTarget = target;
        mCallback = callback;
    }

    /**
     * target and callback may be null, and org.json's put with a null value removes the key, so
     * those keys are then absent.
     */
    public JSONObject parse2Json() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("when", mWhen);
        json.put("what", mWhat);
        json.put("target", mTarget);
        json.put("callback", mCallback);
        return json;
    }
}
