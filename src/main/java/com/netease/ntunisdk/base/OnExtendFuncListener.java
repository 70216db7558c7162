package com.netease.ntunisdk.base;

public interface OnExtendFuncListener {
    /** json: the result a channel sends back to the game */
    void onExtendFuncCall(String json);
}
