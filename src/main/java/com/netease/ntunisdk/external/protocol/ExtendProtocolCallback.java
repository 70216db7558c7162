package com.netease.ntunisdk.external.protocol;

import org.json.JSONObject;

/**
 *
 * 协议回调
 */


public interface ExtendProtocolCallback extends ProtocolCallback {

    /**
     * 协议执行完成
     *
     * @param status 状态
     * @param params 参数
     */
    void onFinish(int status, JSONObject params);
}
