/*
 * Secondary, non-paying "extend" channel that forwards generic calls and lifecycle events to
 * ExtendFuncManager. init enables sharing, registers the hotspot receiver and gives
 * NetworkCardInfo this instance before reporting success. extendFunc, sdkOnResume and
 * sdkOnActivityResult hand this instance and its context to the manager, which does the per-method
 * work. login needs no account system: it stores fixed credentials and reports success at once.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.extend.ExtendFuncManager;
import com.netease.ntunisdk.extend.HotspotInfo;
import com.netease.ntunisdk.extend.NetworkCardInfo;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkExtend extends SdkBase {

    private static final String TAG = "SdkExtend";
    private static final String SDK_VERSION = "1.1.2";
    private static final String CHANNEL = "extend";

    public SdkExtend(Context context) {
        super(context);
        // The inner-mode switches are stored as int properties set to 1 rather than through
        // setFeature.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        setFeature("FEATURE_HAS_SHARE", true);
        UniSdkUtils.d(TAG, "init...");

        HotspotInfo.getInstance().registerReceiver(this.myCtx); //搜集 WIFI热点信息

        NetworkCardInfo.getInstance().setSdkExtend(SdkExtend.this);//网卡信息

        // Success is reported only after the receiver is registered and NetworkCardInfo holds this
        // instance.
        listener.finishInit(0);
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void login() {
        // Fixed UIN and SESSION strings are stored and LOGIN_STAT is set to 1; the getters below
        // return them once hasLogin() is true.
        setPropStr("UIN", "SdkExtendUid");
        setPropStr("SESSION", "SdkExtendSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);//登录渠道已成功
    }

    @Override
    public void logout() {
    }

    @Override
    public String getLoginSession() {
        // Before login the session reads "not_login", while the uid getter below returns an empty
        // string.
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public void openManager() {
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    /**
     * 游戏恢复前台
     */
    @Override
    public void sdkOnResume() {
        // The startup record is rewritten before the manager's resume handling runs.
        ExtendStartupRecord.rewrite();
        ExtendFuncManager.getInstance().onResume(this, myCtx);
    }

    @Override
    public void sdkOnRestart() {
        ExtendStartupRecord.onRestart();
    }

    /**
     * 通用调用
     *
     * @param arg
     */
    @Override
    public void extendFunc(String arg) {
        UniSdkUtils.i(TAG, "extendFunc: " + arg);
        try {
            final JSONObject jsonObject = new JSONObject(arg);
            // Every methodId, known or not, goes to ExtendFuncManager; invalid JSON is only
            // printed and the caller gets no reply.
            String methodId = jsonObject.optString("methodId");
            //region 分方法调用
            ExtendFuncManager.getInstance().extendFunc(methodId, jsonObject, this, myCtx);
            //endregion

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 带额外参数的通用调用
     */
    @Override
    public void extendFunc(String arg, Object... args) {
        UniSdkUtils.i(TAG, "extendFunc: " + arg + ", " + Arrays.toString(args));
        try {
            final JSONObject jsonObject = new JSONObject(arg);
            String methodId = jsonObject.optString("methodId");
            // The extra arguments are passed on to the manager after the parsed request, this
            // instance and the context.
            ExtendFuncManager.getInstance().extendFunc(methodId, jsonObject, this, myCtx, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享渠道为 308（拓展渠道）时返回本渠道号，否则返回空串
     *
     * @param info ShareInfo
     * @return 渠道号或空串
     */
    @Override
    protected String specialShareChannel(ShareInfo info) {
        // 渠道号
        if (info.getShareChannel() == 308) {
            return getChannel();
        }
        return "";
    }

    @Override
    public void share(ShareInfo shareInfo) {
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded with this instance and context, the same way as the other
        // manager calls.
        ExtendFuncManager.getInstance().onActivityResult(requestCode, resultCode, data, this, myCtx);
    }

}
