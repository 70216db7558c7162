/*
 * An ad-tracking-only channel built on SdkBase: login, logout, orders and user info do nothing,
 * and init reports success at once. JSON requests from the game reach extendFunc, which filters
 * them by their channel field and methodId. A consent update turns Facebook automatic app event
 * logging on or off. A deferred app link request first applies Limited Data Use, then fully starts
 * the Facebook SDK and fetches the link asynchronously. That fetch writes its results into the
 * request object itself and sends it back through extendFuncCall.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkFacebookAd extends SdkBase {

    // 仅用于Fb广告监测
    private static final String TAG = "SdkFacebookAd";
    // channel消息的channel
    private static final String CHANNEL = "facebook";
    //渠道版本
    private static final String VER = "15.1.0";
    private static final String NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT = "cmpOnUpdateConsent";
    private static final String METHOD_FETCH_DEFERRED_APPLINK_DATA = "fetchDeferredAppLinkData";

    private static final Set<String> sMethodSet = new HashSet<>();
    static {
        // channel消息: 获取APPLINK DATA，用于监测
        sMethodSet.add(METHOD_FETCH_DEFERRED_APPLINK_DATA);
        sMethodSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
    }

    // 无"channel"字段时也允许处理的方法
    private static final Set<String> sNoChnlMethodWLSet = new HashSet<>();
    static {
        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
    }

    public SdkFacebookAd(Context context) {
        super(context);

        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_ADVERTISING_CHANNEL", true);
        // 不支持登录，也不支持登出,因为这里的channel仅仅用于fb的广告监测，并不能用来登录游戏
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    protected String getUniSDKVersion() {
        return "15.1.0(1)";
    }

    /** Channel初始化回调，这里直接回调成功
     * Channel init callback, which directly calls back success here
     * @param aFinishInitListener
     */
    @Override
    public void init(final OnFinishInitListener aFinishInitListener) {
        // Reports success (0) without touching Facebook; the Facebook SDK is started only when
        // fetchDeferredAppLinkData is requested.
        aFinishInitListener.finishInit(0);
    }

    @Override
    public String getLoginUid() {
        // There is no login on this channel, so uid and session are always null.
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }
    // 不支持登录
    @Override
    public void login() {
    }
    // 不支持登出
    @Override
    public void logout() {
    }

    @Override
    public void checkOrder(final OrderInfo aOrderInfo) {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void openManager() {
    }

    // Limited Data Use 设置，由 ENABLE_LDU 控制（默认开启）
    private void setLDU(){
        // The ENABLE_LDU property defaults to 1, and any nonzero value turns LDU on; for example,
        // 2 enables it and only 0 disables it.
        int ldu = SdkMgr.getInst().getPropInt("ENABLE_LDU",1);
        boolean bool = ldu != 0;
        if(bool){
            UniSdkUtils.i(TAG,"ENABLE_LDU："+bool);
            // Country and state of 0 leave the location to be determined on the Facebook side.
            FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        }else{
            //处理服务端下发ENABLE_LDU=0的情况
            UniSdkUtils.i(TAG,"ENABLE_LDU："+bool);
            // An empty options array clears Limited Data Use.
            FacebookSdk.setDataProcessingOptions(new String[] {  });
        }
    }
     /** Facebook GDPR接口 rover cmp授权更新CallBack，根据授权情况开关Facebook自动事件上报
     * Facebook GDPR rover cmp consent update callback, toggles Facebook auto app event logging.
     * @param jsonObj
    */
    private void cmpOnUpdateConsent(JSONObject jsonObj) {
        // optBoolean yields false when the key is absent, so a request without notInEEA is treated
        // as inside the EEA and goes on to the vendor check.
        boolean notInEEA = jsonObj.optBoolean("notInEEA");
        UniSdkUtils.d(TAG, "calling cmpOnUpdateConsent...");
        //在EEA之外，一律打开
        if (notInEEA) {
            UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(true)...");
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            return;
        }
        //EEA之内，要判断vendor，
        String vendorListStr = SdkMgr.getInst().getPropStr("NT_CMP_CONSENT_VENDOR_LIST");
        // The list is split on runs of characters other than letters, digits and underscore, and
        // whole tokens are compared. For example, "s1, s7;s9" gives [s1, s7, s9] and enables
        // logging, while "s77" does not match. A missing or empty list disables logging.
        if ((!TextUtils.isEmpty(vendorListStr)) && Arrays.asList(vendorListStr.split("[^A-Za-z0-9_]+")).contains("s7")) {
            UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(true)...");
            FacebookSdk.setAutoLogAppEventsEnabled(true);
        } else {
            // 其它情况,全部关闭;
            UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(false)...");
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        }
    }

    @Override
    public void extendFunc(final String inParam) {
        UniSdkUtils.i(TAG, "extendFunc: " + inParam);
        // Starts empty, so if inParam fails to parse, the error reply carries only respCode and
        // respMsg.
        JSONObject retJsonObj = new JSONObject();
        // Stays "" when parsing fails, which suppresses the error reply in the catch block.
        String channel = "";
        try {
            JSONObject jsonObj = new JSONObject(inParam);
            retJsonObj = jsonObj;
            String methodId = jsonObj.optString("methodId");
            channel = jsonObj.optString("channel");
            // 若channel不为空，字段且值为facebook，或 channel为空字段，但是存在过度名单里(cmpOnUpdateConsent)，进入此判断，否则return
            if ((TextUtils.isEmpty(channel) && !sNoChnlMethodWLSet.contains(methodId))
                || (!TextUtils.isEmpty(channel) && !CHANNEL.equals(channel))){
                UniSdkUtils.e(TAG,"not for this?");
                return;
            }

            // Consent updates never send a reply.
            if(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT.equals(methodId)) {
                cmpOnUpdateConsent(jsonObj);
                return;
            }

            if(METHOD_FETCH_DEFERRED_APPLINK_DATA.equals(methodId)){
                // LDU options are set before fullyInitialize, so they are already in place when
                // the SDK starts.
                setLDU();
                FacebookSdk.setAutoInitEnabled(true);
                FacebookSdk.fullyInitialize();
                // The callback mutates this same request object, so the reply echoes every
                // original field along with the result fields.
                final JSONObject rlt = jsonObj;
                AppLinkData.fetchDeferredAppLinkData(myCtx,
                        new AppLinkData.CompletionHandler() {
                            @Override
                            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                                try {
                                    // respCode is 0 even when no link is found; code 199 (no data)
                                    // versus 200 (data present) tells the two cases apart.
                                    rlt.putOpt("respCode", 0);
                                    rlt.putOpt("respMsg", "succ");
                                    if (appLinkData == null) {
                                        rlt.putOpt("code", 199);
                                        rlt.putOpt("errMsg", "appLinkData is null");
                                    } else {
                                        rlt.putOpt("code", 200);
                                        Uri targetUri = appLinkData.getTargetUri();
                                        // A null target URI, link data or argument bundle is
                                        // reported as an empty string rather than left out.
                                        rlt.putOpt("targetUri", targetUri==null? "" :targetUri.toString());
                                        JSONObject pdata = appLinkData.getAppLinkData();
                                        rlt.putOpt("appLinkData", pdata==null? "" : pdata.toString());
                                        Bundle argumentBundle = appLinkData.getArgumentBundle();
                                        rlt.putOpt("argumentBundle",
                                                argumentBundle==null? "" : bundle2jsonstr(argumentBundle));
                                        String promotionCode = appLinkData.getPromotionCode();
                                        // putOpt skips null values, so promotionCode and ref are
                                        // absent from the reply when Facebook returns none.
                                        rlt.putOpt("promotionCode",promotionCode);
                                        String ref = appLinkData.getRef();
                                        rlt.putOpt("ref", ref);
                                        boolean isAutoAppLink = appLinkData.isAutoAppLink();
                                        rlt.putOpt("isAutoAppLink",isAutoAppLink);
                                    }
                                    // The reply is sent only if every put succeeded; after a
                                    // JSONException the caller receives nothing.
                                    extendFuncCall(rlt.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                return;
            }
            // Reaching this point requires a non-empty channel, because the only method allowed
            // without one returns earlier; unknown methodIds are answered with respCode 1.
            if (!TextUtils.isEmpty(channel)) {
                retJsonObj.put("respCode", 1);
                retJsonObj.put("respMsg", "methodId not exist");
                extendFuncCall(retJsonObj.toString());
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            // Errors are reported back only when the channel field was read before the failure,
            // using respCode 10000.
            if (!TextUtils.isEmpty(channel)) {
                try {
                    retJsonObj.put("respCode", 10000);
                    retJsonObj.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(retJsonObj.toString());
                } catch (JSONException e1) {
                }
            }
        }

    }

    /**
     * Converts each Bundle entry with JSONObject.wrap, which turns arrays, collections and maps
     * into JSON types. Any entry whose put fails is dropped silently, so the result may hold fewer
     * keys than the bundle.
     */
    private String bundle2jsonstr(Bundle bundle){
        JSONObject jo = new JSONObject();
        for(String key: bundle.keySet()){
            try {
                jo.put(key,JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
            }
        }
        return jo.toString();
    }

}
