/*
 * Lists the login and bind scenes, each carrying a tag string that the login requests send as
 * their scene field. The static predicates group scenes into bind, user center, quick login,
 * restore and security email flows, and isGeneralFlow is built from three of them. tag and enabled
 * are mutable fields on the shared constants, so a change made through setTag or setEnabled is
 * seen everywhere that constant is used.
 */
package com.netease.mpay.oversea.platform;

public enum LoginType {

    /**
     * Several scenes share a tag; BIND_USER, QUICK_LOGIN_BIND and the other bind scenes all send
     * bind_user. The scene field alone therefore cannot tell them apart.
     */
    BIND_USER(1, "bind_user"),

    API_BIND(2, "api_bind"),

    LOGIN(3, "login"),

    /**
     * 自动登录
     */
    AUTO_LOGIN(4, "auto_login"),

    /**
     * 查询用户类型
     */
    QUERY(5, "query"),

    /**
     * 切换用户
     */
    SWITCH_ACCOUNT(6, "switch_account"),

    /**
     * 重新开始游戏
     */
    START_NEW_GAME(7, "switch_account"),

    /**
     * 重新开始游戏-跳过修改指引
     */
    START_NEW_GAME_WITHOUT_GUIDE(14, "switch_account"),

    /**
     * 使用上次账号重新开始游戏
     */
    START_NEW_GAME_WITH_LAST(20, "switch_account"),

    /**
     * 支付登录
     */
    PAYMENT(8, "pay"),

    /**
     * 动态开启web
     */
    DYNAMIC_WEB(9, "web"),

    INHERIT_LOGIN(10, "inherit"),

    /**
     * 刷新登录态
     */
    REFRESH(11, "refresh"),

    LOGIN_BIND(12, "login_bind"),

    /**
     * 用户中心
     */
    USER_CENTER(13, "user_center"),

    /**
     * 快速登录
     */
    QUICK_LOGIN(15, "quick_login"),

    /**
     * 快速登录
     */
    QUICK_LOGIN_UC(25, "quick_login"),

    /**
     * 快速登录引导
     */
    QUICK_LOGIN_GUIDE(16, "quick_login"),

    /**
     * 快速登录引导
     */
    QUICK_LOGIN_GUIDE_UC(21, "quick_login"),

    /**
     * 快速登录绑定账号
     */
    QUICK_LOGIN_BIND(17, "bind_user"),

    /**
     * 绑定过程中需要验证邮箱的验证码
     */
    BIND_VERIFY_EMAIL(22, "bind_user"),

    /**
     * 绑定过程中需要重置密码
     */
    BIND_RESET_PWD(24, "bind_user"),

    /**
     * 安全邮箱
     */
    SECURITY_EMAIL(18, "security_email"),

    /**
     * 恢复账号流程
     */
    RESTORE_ACCOUNT(19, "restore_account"),

    /**
     * 绑定位安全邮箱
     */
    SECURITY_EMAIL_BIND(23, "bind_user"),

    API_BIND_VERIFY(24, "api_bind"),

    LOGIN_REGISTER_LVU(25, "login"),

    PAY_REGISTER_LVU(26, "pay"),

    CALL_REGISTER_LVU(31, "call"),

    LINK_RESTORE_ACCOUNT(27, "login"),

    /**
     * 绑定带ticket的回调流程
     */
    BIND_WITH_TICKET(28, "login"),

    /**
     * 强制重新登录游客
     */
    FORCE_LOGIN_GUEST(29, "login"),

    /**
     * Its empty tag makes both login requests leave out the scene field.
     */
    PASSPORT_ANONYMOUS_UPDATE(30, ""),

    VERIFY_EMAIL(32, "verify_email"),

    BIND_FOR_MIGRATE(34, "bind_user"),

    BIND_FOR_UNBIND(35, "bind_user");

    /**
     * Starts as true for every constant and changes through setEnabled or direct assignment.
     */
    public boolean enabled = true;

    LoginType(int enumValue, String tag) {
        this.tag = tag;
    }

    /**
     * Set by the constructor and by setTag; the requests read it as the scene value.
     */
    public String tag;

    /**
     * True for every bind scene and also for BIND_WITH_TICKET, which isBindType does not count.
     */
    public static boolean isBindWithTicketType(LoginType loginType) {
        return isBindType(loginType) || BIND_WITH_TICKET == loginType;
    }

    /**
     * BIND_VERIFY_EMAIL is not counted here even though it sends the bind_user tag. A null
     * argument gives false.
     */
    public static boolean isBindType(LoginType loginType) {
        return BIND_USER == loginType || API_BIND == loginType || QUICK_LOGIN_BIND == loginType || API_BIND_VERIFY == loginType
                || BIND_RESET_PWD == loginType || SECURITY_EMAIL_BIND == loginType || BIND_FOR_MIGRATE == loginType
                || BIND_FOR_UNBIND == loginType;
    }

    /**
     * Covers user center entry, account switching and several bind scenes; API_BIND and
     * API_BIND_VERIFY are not included.
     */
    public static boolean isUserCenterType(LoginType loginType) {
        return USER_CENTER == loginType || BIND_USER == loginType || QUICK_LOGIN_UC == loginType
                || QUICK_LOGIN_GUIDE_UC == loginType || SWITCH_ACCOUNT == loginType || BIND_VERIFY_EMAIL == loginType
                || BIND_RESET_PWD == loginType || SECURITY_EMAIL_BIND == loginType || QUICK_LOGIN_BIND == loginType
                || BIND_WITH_TICKET == loginType || START_NEW_GAME == loginType || START_NEW_GAME_WITH_LAST == loginType;
    }

    public static boolean isQuickLoginType(LoginType loginType) {
        return QUICK_LOGIN == loginType || QUICK_LOGIN_GUIDE == loginType || QUICK_LOGIN_BIND == loginType
                || QUICK_LOGIN_GUIDE_UC == loginType || QUICK_LOGIN_UC == loginType;
    }

    public static boolean isRestoreAccountType(LoginType loginType) {
        return RESTORE_ACCOUNT == loginType;
    }

    public static boolean isSecurityEmailType(LoginType loginType) {
        return SECURITY_EMAIL_BIND == loginType || SECURITY_EMAIL == loginType;
    }

    /**
     * LOGIN gives true. BIND_USER, REFRESH and BIND_WITH_TICKET give false, and API_BIND gives
     * false through the bind check. A null scene matches none of the checks and so gives true.
     */
    public static boolean isGeneralFlow(LoginType loginType) {
        return !isUserCenterType(loginType) && loginType != LoginType.REFRESH && !isBindWithTicketType(loginType);
    }

    /**
     * Changes the tag on the shared constant, so any later request using this constant sends the
     * new tag as its scene. Returns the constant for chaining.
     */
    public LoginType setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }
}
