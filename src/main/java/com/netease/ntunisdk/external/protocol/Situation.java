/*
 * Lists the four scenes a protocol call can come from.
 */
package com.netease.ntunisdk.external.protocol;

/**
 *
 * 协议调用场景
 */

@SuppressWarnings("unused")
public enum Situation {
    /** 启动器 */
    LAUNCHER,
    /** 登录 */
    LOGIN,
    /** 切换账号 */
    SWITCH_ACCOUNT,
    REVIEW,
}
