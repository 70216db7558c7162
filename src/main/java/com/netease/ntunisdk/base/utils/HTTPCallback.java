package com.netease.ntunisdk.base.utils;

public interface HTTPCallback {
    /**
     * @param result     the server's answer, null when the request failed
     * @param transParam the item's transParam
     * @return true when the caller handled the answer
     */
    boolean processResult(String result, String transParam);
}
