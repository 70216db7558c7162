/*
 * Bridges a game's generic extension calls to the AppsFlyer SDK while acting as a secondary,
 * non-paying advertising channel with no login of its own. extendFunc parses a JSON request and
 * rejects it unless its channel is "appsflyer" or it is a whitelisted call that may omit the
 * channel. It then routes by methodId to OneLink generation, partner sharing filters, purchase
 * validation, or SdkAppsflyer._appsflyerInit with different flag sets. Asynchronous results come
 * back by adding fields to the request JSON and passing it to extendFuncCall. The
 * disableAccessDataCalled flag is shared by gameLoginSuccess and the disableAccessData method, so
 * that init path runs at most once per instance.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.netease.advertSdk.SdkAppsflyer;
import com.netease.advertSdk.Utils;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkAppsflyerAd extends SdkBase {

    private static final String TAG = "SdkAppsflyerAd";

    private static final String CHANNEL = "appsflyer";

    /**
     * Reported by getSDKVersion; getUniSDKVersion appends "(3)", giving "6.13.0(3)".
     */
    private static final String VER = "6.13.0";

    private static final String NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT = "cmpOnUpdateConsent"; // 三方 不传channel
    private static final String METHOD_GENERATE_ONELINK = "generateOneLink"; //生成 onelink 链接
    private static final String METHOD_SET_SHARING_FILTER = "setSharingFilterForPartners"; // 设置 partner 共享过滤
    private static final String METHOD_VALIDATE_LOG_PURCHASE = "validateAndLogInAppPurchase"; // 购买凭证上报
    private static final String METHOD_DISABLE_ACCESS_DATA = "disableAccessData"; //GP未成年 关闭收集数据

    private static final String METHOD_SET_CONSENT_DATA = "setConsentData";

    // 无需传 channel 即可调用的 methodId
    private static final Set<String> sNoChnlMethodWLSet = new HashSet<String>();

    static {
        // Only cmpOnUpdateConsent is added, so it is the single methodId that extendFunc accepts
        // with an empty channel.
        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
    }

    /**
     * Set after the first _appsflyerInit call from either gameLoginSuccess or the
     * disableAccessData method; it is never reset, so later calls on this instance skip that init.
     */
    private boolean disableAccessDataCalled = false;

    /**
     * Marks this as a second, non-paying advertising channel, which is why the login, order and
     * account methods below are empty or return null.
     */
    public SdkAppsflyerAd(Context context) {
        super(context);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_ADVERTISING_CHANNEL", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // Nothing is prepared here, so init reports success code 0 immediately.
        listener.finishInit(0);
    }

    @Override
    protected void gameLoginSuccess() {
        // Acts only when Utils.disableAccessData() returns true; otherwise a game login triggers
        // nothing here.
        if(!Utils.disableAccessData()){
            return;
        }
        if(disableAccessDataCalled){
            return;
        }
        // -1 is the fallback given to getPropInt; the value goes to _appsflyerInit with the same
        // flags the disableAccessData method uses.
        int minorStatus = SdkMgr.getInst().getPropInt("GP_MINOR_STATUS",-1);
        SdkAppsflyer._appsflyerInit(myCtx, true, minorStatus,false,null,false,null);
        disableAccessDataCalled = true;
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void openManager() {
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    protected String getUniSDKVersion() {
        return VER + "(3)";
    }

    @Override
    public void extendFunc(String arg) {
        UniSdkUtils.i(TAG,"extendFunc: " + arg);
        // Declared outside the try so the catch block can tell whether the request named a
        // channel; if parsing fails before it is assigned it stays empty and no error reply is
        // sent.
        String channel = "";
        try {
            final JSONObject jsonObject = new JSONObject(arg);

            String methodId = jsonObject.optString("methodId");
            channel  = jsonObject.optString("channel");

            // An empty channel is allowed only for whitelisted methodIds, and a non-empty one must
            // equal "appsflyer". For example {"methodId":"cmpOnUpdateConsent"} passes,
            // {"methodId":"generateOneLink"} is rejected, and any request with channel "other" is
            // rejected. Rejected requests get no reply.
            if ((channel.isEmpty() && !sNoChnlMethodWLSet.contains(methodId))
                    || (!channel.isEmpty() && !CHANNEL.equals(channel))){
                UniSdkUtils.e(TAG, "invalid channel");
                return;
            }

            if (METHOD_GENERATE_ONELINK.equals(methodId)){
                //======================== 生成 onelink 链接 ========================
                generateOneLink(jsonObject);
            }else if(METHOD_SET_SHARING_FILTER.equals(methodId)){
                //======================== 设置 partner 共享过滤 ========================
                final String partners = jsonObject.optString("partners");
                // A comma-separated list becomes an array, e.g. "a,b" gives ["a","b"];
                // String.split drops trailing empty pieces, so "a,b," gives the same. A value
                // without a comma, including an empty string, is passed as a single partner.
                if (partners.contains(",")){
                    final String[] split = partners.split(",");
                    AppsFlyerLib.getInstance().setSharingFilterForPartners(split);
                }else {
                    AppsFlyerLib.getInstance().setSharingFilterForPartners(partners);
                }
            }else if(METHOD_VALIDATE_LOG_PURCHASE.equals(methodId)){
                //======================== 内购凭证验证 ========================
                // 监听器要注册在 validateAndLogInAppPurchase 外面 ======
                AppsFlyerLib.getInstance().registerValidatorListener(this.myCtx, new AppsFlyerInAppPurchaseValidatorListener() {
                    @Override
                    public void onValidateInApp() {
                        UniSdkUtils.d(TAG,"Purchase validated successfully");
                        try {
                            // The result is written into the original request object, so the reply
                            // echoes every request field plus errCode 0 and an empty data object.
                            jsonObject.put("errCode", 0);
                            jsonObject.put("data", new JSONObject());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onValidateInAppFailure(String error) {
                        UniSdkUtils.d(TAG,"onValidateInAppFailure called: " + error);
                        try {
                            // Failure sends errCode -1 with the SDK's error text in errMsg, again
                            // on top of the request fields.
                            jsonObject.put("errCode", -1);
                            jsonObject.put("errMsg", error);
                            jsonObject.put("data", new JSONObject());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // =======================================
                final String publicKey = jsonObject.optString("publicKey");
                final String signature = jsonObject.optString("signature");
                final String originalJson = jsonObject.optString("originalJson");
                final String price = jsonObject.optString("price");
                final String currency = jsonObject.optString("currency");
                // additionalParameters is optional; it is converted to a map and then to a string
                // before being handed to the validator.
                final JSONObject additionalParams = jsonObject.optJSONObject("additionalParameters");
                // The listener registered above must already be in place, because the validation
                // result arrives only through it.
                AppsFlyerLib.getInstance().validateAndLogInAppPurchase(this.myCtx,
                        publicKey, signature, originalJson,
                        price, currency,
                        JsonUtils.obj2str(JsonUtils.jsonToMap(additionalParams)));
            }else if(METHOD_DISABLE_ACCESS_DATA.equals(methodId)){
                // Shares the once-only guard with gameLoginSuccess, but unlike that path it does
                // not check Utils.disableAccessData() first.
                if(disableAccessDataCalled){
                    return;
                }
                int minorStatus = SdkMgr.getInst().getPropInt("GP_MINOR_STATUS",-1);
                SdkAppsflyer._appsflyerInit(myCtx, true, minorStatus,false,null,false,null);
                disableAccessDataCalled = true;
            }
            else if(METHOD_SET_CONSENT_DATA.equals(methodId)){
                UniSdkUtils.d(TAG,"calling setConsentData...");
                // The request travels in the last argument pair here, while cmpOnUpdateConsent
                // below passes it in the earlier pair; both pass false and -1 where the
                // disableAccessData path passes true and the minor status.
                SdkAppsflyer._appsflyerInit(myCtx, false,-1,false,null,true,jsonObject);

            }else if(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT.equals(methodId)){
                UniSdkUtils.d(TAG,"calling cmpOnUpdateConsent...");
                SdkAppsflyer._appsflyerInit(myCtx, false,-1,true,jsonObject,false,null);
            }
            else{
                // An unknown methodId is answered with respCode 1 only when the request carried a
                // channel.
                if (!channel.isEmpty()) {
                    jsonObject.put("respCode", 1);
                    jsonObject.put("respMsg", "methodId not exist");
                    extendFuncCall(jsonObject.toString());
                }
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG,"extendFunc JSONException:" + e.getMessage());
            if (!channel.isEmpty()) {
                try {
                    // Re-parses the raw argument so the error reply carries only the request
                    // fields and nothing added before the failure; respCode 10000 marks an
                    // unexpected exception. If this parse also fails, nothing is sent.
                    JSONObject newJSONObject = new JSONObject(arg);
                    newJSONObject.put("respCode", 10000);
                    newJSONObject.put("respMsg", "unknow error:" + e.getMessage());

                    extendFuncCall(newJSONObject.toString());
                } catch (JSONException e1) {
                }
            }
        }
    }

    // 生成 onelink 链接 ↓ =================================
    private void generateOneLink(final JSONObject jsonObject){
        // Without a OneLink template id no link can be built, so the request ends here with only a
        // log line and no reply to the caller.
        final String onelinkTemplateId = jsonObject.optString("onelinkTemplateId");
        if (TextUtils.isEmpty(onelinkTemplateId)) {
            UniSdkUtils.e(TAG,"onelinkTemplateId is empty");
            return;
        }
        // Sets the template on the shared AppsFlyerLib instance before the generator is obtained
        // below.
        AppsFlyerLib.getInstance().setAppInviteOneLink(onelinkTemplateId);
        final LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(this.myCtx.getApplicationContext());
        JSONObject linkParams = jsonObject.optJSONObject("linkParams");
        if (linkParams != null) {
            for (Iterator<String> keys = linkParams.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // optString turns any value into text, so {"level":5} is added as level=5.
                final String value = linkParams.optString(key);
                linkGenerator.addParameter(key, value);
            }
        }
        final String campaign = jsonObject.optString("linkCampaign");
        if (!TextUtils.isEmpty(campaign)) {
            linkGenerator.setCampaign(campaign);
        }
        // linkChannel is the channel placed in the link itself and is separate from the "channel"
        // field used to route the request.
        final String channel = jsonObject.optString("linkChannel");
        if (!TextUtils.isEmpty(channel)) {
            linkGenerator.setChannel(channel);
        }
        LinkGenerator.ResponseListener listener = new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String s) {
                UniSdkUtils.d(TAG,"Share invite link: " + s);
                try {
                    // Success reply: respCode 0, onelinkCbCode 200 and the generated URL in
                    // onelink, all added to the original request.
                    jsonObject.putOpt("respCode", 0);
                    jsonObject.putOpt("respMsg", "succ");
                    jsonObject.putOpt("onelinkCbCode", 200);
                    jsonObject.putOpt("onelink", s);
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseError(String s) {
                UniSdkUtils.d(TAG,"onResponseError called");
                // s can be used to determined the error
                try {
                    // respCode, respMsg 能够拿到说明已经请求成功
                    jsonObject.putOpt("respCode", 0);
                    jsonObject.putOpt("respMsg", "succ");
                    // onelinkCbCode 199 是异常情况 200是正常调用
                    jsonObject.putOpt("onelinkCbCode", 199);
                    // The error text goes to onelinkErrMsg, so callers must check onelinkCbCode
                    // rather than respCode to detect a failed link.
                    jsonObject.putOpt("onelinkErrMsg", s);
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The result arrives asynchronously through the listener; generateOneLink itself returns
        // nothing to extendFunc.
        linkGenerator.generateLink(this.myCtx.getApplicationContext(), listener);
    }



}
