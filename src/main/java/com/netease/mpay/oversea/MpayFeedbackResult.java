/*
 * Immutable result of a feedback call, made of a code and a message. Only code 0 counts as OK; any
 * other value, whether listed here or not, is a failure.
 */
package com.netease.mpay.oversea;

public class MpayFeedbackResult {

    public static final int SUCCESS = 0;
    public static final int ERR_NETWORK = 1001; // 网络异常
    public static final int ERR_LOGIN_FAILED = 1002; // 登录失效
    public static final int ERR_SERVER_ERROR = 1003; // 接口调用失败
    public static final int ERR_REQUIRE_LOGIN = 1006; // 需要登录
    public static final int ERR_INVALID_PARAMS = 1011; // 参数错误

    private final int code;
    private final String message;

    public MpayFeedbackResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isOK() {
        return code == SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A null message prints as "null".
        return "MpayFeedbackResult{code=" + code + ", message=" + message + "}";
    }
}
