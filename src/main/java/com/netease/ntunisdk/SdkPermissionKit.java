/*
 * Acts as a channel with no login or payment of its own; it forwards permission requests to the
 * permission module and relays the module's answers. extendFunc passes on only calls whose channel
 * is this one and whose methodId is requestPermission. The module's reply arrives at the callback
 * registered in the constructor, and answer() rewrites its channel, respCode and result before
 * sending it back through SdkMgr's main channel.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 权限组件渠道 netease_permission_kit：其他渠道以 extendFunc requestPermission（channel 为本渠道，requestChannel 为请求方）
 * 申请权限，交给 ModulesManager 的 permission 模块在游戏的 activity 上申请（永久拒绝时可引导去设置）；
 * 结果以 requestChannel 为 channel 经 ntExtendFunc 回到请求方：respCode 0，result 每个权限 0 授权 / -1 拒绝
 */
public class SdkPermissionKit extends SdkBase {
    private static final String TAG = "SdkPermissionKit";
    private static final String CHANNEL = "netease_permission_kit";

    public SdkPermissionKit(Context context) {
        super(context);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
        // Registered once per instance; every reply from the permission module for this channel
        // goes through answer().
        ModulesManager.getInst().addModuleCallback(CHANNEL, "permission", new ModulesCallback() {
            @Override
            public void extendFuncCallback(String source, String target, String extras) {
                answer(extras);
            }
        });
    }

    @Override
    public void extendFunc(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // Other methodIds or channels are ignored silently; only malformed JSON is logged.
            if (CHANNEL.equals(jo.optString("channel")) && "requestPermission".equals(jo.optString("methodId"))) {
                ModulesManager.getInst().extendFunc(CHANNEL, "permission", json);
            }
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "extendFunc -> e: " + e.getMessage());
        }
    }

    /**
     * 模块的结果（每个权限 0 授权 / 1 拒绝）换成系统的授权值回给请求方
     */
    private void answer(String extras) {
        // Statuses map one to one, in order: a module result "0,1,0" becomes "0,-1,0". Any value
        // other than "0" counts as denied, so an empty or missing result yields a single "-1".
        // Fields other than channel, respCode and result pass through unchanged from the module's
        // extras.
        try {
            JSONObject jo = new JSONObject(extras);
            StringBuilder result = new StringBuilder();
            for (String status : jo.optString("result").split(",")) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append("0".equals(status) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            }
            // The reply is addressed to the requesting channel, or to an empty channel when
            // requestChannel is absent.
            jo.put("channel", jo.optString("requestChannel"));
            jo.put("respCode", 0);
            jo.put("result", result.toString());
            SdkMgr.getInst().ntExtendFunc(jo.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "answer -> e: " + e.getMessage());
        }
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // There is nothing to set up, so init reports success at once.
        listener.finishInit(0);
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public String getLoginUid() {
        return "";
    }

    @Override
    public String getLoginSession() {
        return "";
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }
}
