/*
 * Fixed response codes with their messages; for example, JSON_ERROR gives code 2 and the message
 * json error.
 */
package com.netease.ntunisdk.util;

/**
 * extendFunc 回调给游戏的 respCode / respMsg
 */
public enum GoogleplayCode {
    SUCCESS(0, "success"),
    NO_EXIST_METHOD(1, "methodId not exist"),
    JSON_ERROR(2, "json error");

    private final int code;
    private final String msg;

    GoogleplayCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
