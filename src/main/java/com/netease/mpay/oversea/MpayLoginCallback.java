package com.netease.mpay.oversea;

/**
 * MPay登录回调接口
 */

public interface MpayLoginCallback {

    /**
     * These values are passed as errorCode to onFailure and run from 1000 to 1010 without gaps. A
     * new code must not reuse any of them.
     */
    static final int ERR_CANCEL = 1000; // 用户取消
    static final int ERR_NETWORK = 1001; // 网络异常
    static final int ERR_LOGIN_FAILED = 1002; // 登录失败
    static final int ERR_LOGIN_API_FAILED = 1003; // 登录接口调用失败
    static final int CLOSE_USER_CENTER = 1004; // 关闭个人中心
    static final int ERR_UNKNOWN = 1005; // 未知错误
    static final int ERR_REQUIRE_LOGIN = 1006; // 需要登录
    static final int ERR_ACTION_BAN = 1007; // 操作被禁止
    static final int ENTER_GREEN_GAME = 1008;
    static final int ERROR_LVU = 1009;
    static final int ERROR_LVU_REGISTERED = 1010;
    /**
     * 登录成功回调接口
     *
     * @param user
     */
    void onLoginSuccess(User user);

    /**
     * 登录操作失败回调
     *
     * @param errorCode   错误码
     * @param message     错误描述
     * @param extrasError 额外错误码
     */
    void onFailure(int errorCode, String message, int extrasError);

    /**
     * 用于关闭SDK界面
     *
     * @param user 用户
     */
    void onDialogFinish(User user);

    /**
     * 用于登出回调
     */
    void onUserLogout();
}
