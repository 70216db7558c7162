/*
 * Holds either a success with data or a failure with a code and a message. A success always
 * carries code 0 and an empty message.
 */
package com.netease.mpay.oversea.callback;

public class ResultWrapper<T> {
    private final boolean success;
    private final T data;
    private final int code;
    private final String message;

    public ResultWrapper(T data) {
        this.success = true;
        this.data = data;
        this.code = 0;
        this.message = "";
    }

    public ResultWrapper(int code, String message) {
        this.success = false;
        this.data = null;
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isEmpty() {
        // True for every failure, and also for a success built with null data, so use isSuccess to
        // tell them apart.
        return data == null;
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
