/*
 * Receives either three success strings or a failure reason and message.
 */
package com.netease.mpay.oversea;

public interface OnCPTCallback {

    public void onSuccess(String gguid, String providerSign, String trai);

    public void onFailed(int reason, String message);
}
