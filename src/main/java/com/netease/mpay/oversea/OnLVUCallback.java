/*
 * Delivers either a token with an info string, or a reason code with a message.
 */
package com.netease.mpay.oversea;

public interface OnLVUCallback {

    public void onSuccess(String token, String info);

    public void onFailed(int reason, String message);
}
