/*
 * Collects callback error codes. Four mirror MpayLoginCallback so their values stay equal, and
 * four are fixed here from 1011 to 1014.
 */
package com.netease.mpay.oversea;

/**
 * 回调错误码, 与 MpayLoginCallback 的错误码一致
 */
public class ErrorCode {

    public static final int ERR_CANCEL = MpayLoginCallback.ERR_CANCEL; // 用户取消
    public static final int ERR_NETWORK = MpayLoginCallback.ERR_NETWORK; // 网络异常
    public static final int ERR_REQUIRE_LOGIN = MpayLoginCallback.ERR_REQUIRE_LOGIN; // 需要登录
    public static final int ERROR_LVU_REGISTERED = MpayLoginCallback.ERROR_LVU_REGISTERED; // 已登记生日
    /**
     * 1011 is also the value of MpayFeedbackResult.ERR_INVALID_PARAMS, so a code alone does not
     * name its class.
     */
    public static final int ERR_LOGOUT = 1011; // 用户登出
    public static final int ERR_NOT_SUPPORT_LINK = 1012; // 不支持账号关联
    public static final int ERR_NO_ACCOUNTS = 1013; // 没有可关联的账号
    public static final int ERR_NOT_SUPPORT_TYPE = 1014; // 不支持的登录方式
}
