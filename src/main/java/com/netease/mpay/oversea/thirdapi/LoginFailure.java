/*
 * Describes a failed login: a FailureType that tells failure from cancel, an Integer code that
 * defaults to -1, and a message set through setMessage, which returns the same object so calls can
 * be chained.
 */
package com.netease.mpay.oversea.thirdapi;

public class LoginFailure {
    public FailureType type;

    public LoginFailure(FailureType type) {
        this(type, -1);
    }

    public Integer code;
    public String message;

    public LoginFailure setMessage(String message) {
        this.message = message;
        return this;
    }

    public LoginFailure(FailureType type, Integer code) {
        this.type = type;
        this.code = code;
    }

    public enum FailureType {
        LOGIN_FAILED,
        LOGIN_CANCEL
    }
}
