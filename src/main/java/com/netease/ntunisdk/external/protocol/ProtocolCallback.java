package com.netease.ntunisdk.external.protocol;

/**
 *
 * 协议回调
 */


public interface ProtocolCallback {
    /**
     * Status codes for onFinish. Each value from 0 to 4 must stay distinct.
     */
    int CONFIRM = 0;
    int ACCEPT = 1;
    /**
     * 拒绝协议
     */
    int REJECT = 2;
    /**
     * 不展示协议
     */
    int NOT_NEED_SHOW = 3;
    /**
     * 需要查询
     */
    int NEED_QUERY = 4;

    /**
     * 打开协议页
     */
    void onOpen();

    /**
     * 协议执行完成
     *
     * @param status 状态
     */
    void onFinish(int status);
}
