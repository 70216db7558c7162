/*
 * getSystemParams asks the deviceInfo module through ModulesManager with a JSON body holding only
 * the method id, logs the answer and returns it as given.
 */
package com.netease.pharos.util;

import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class Util {
    // 网络变化后需要重新读取本机 ip
    public static AtomicBoolean isNeedReadIp = new AtomicBoolean(true);

    /**
     * 通过 UniSDK 的 deviceInfo 模块取系统参数，如 getNetworkType
     */
    public static String getSystemParams(String methodId) {
        String result = ModulesManager.getInst().extendFunc("pharos", "deviceInfo", "{\"methodId\":\"" + methodId + "\"}");
        LogUtil.i("Util", "Util [getSystemParams] " + methodId + "=" + result);
        return result;
    }
}
