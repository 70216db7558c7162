/*
 * Signs in with TikTok by sending an authorization request through the TikTok open SDK and passing
 * on the returned auth code. startLogin hands the client key and a callback to the TikTokLogin
 * singleton, which stores them with a freshly generated state and starts authorization with
 * TikTokEntryActivity as the entry point. That activity later checks the response against the
 * stored state and calls onToken or onError, which forward to the stored callback. The code is
 * sent to the server as the "code" parameter.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.authorize.model.Authorization;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;

public class TikTokApi extends AbstractThirdApi {
    @Override
    public void startLogin(Activity activity,boolean auto) {
        String clientKey = PlatformSupport.getTiktokClientKey(activity);
        TikTokLogin.getInstance().authorize((Activity) activity, clientKey, new TikTokCallback() {
            @Override
            public void onToken(String token) {
                // The value is the TikTok auth code, not an access token. User id and scopes are
                // passed as null.
                callback.onSuccess(null,token,null);
            }

            @Override
            public void onError(int errorCode) {
                callback.onFailed(errorCode,null);
            }
        });
    }

    @Override
    public void startSilentLogin(Activity activity) {

    }

    @Override
    public boolean isAvailable(Activity activity) {
        // Availability depends only on whether the TikTok app is installed.
        return PlatformSupport.isTiktokInstalled(activity);
    }

    @Override
    public LoginType getChannel() {
        return LoginType.TIKTOK;
    }

    @Override
    public ArrayList<RequestParam>  createParams2(String uid,String token) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        if (token != null) {
            params.add(new KeyValueParam("code",token));
        }
        return params;
    }

    public interface TikTokCallback {
        public void onToken(String token);

        public void onError(int errorCode);
    }

    /**
     * Holds the callback and state of the latest attempt only; a new authorize replaces both, so a
     * response to an earlier request is checked against the newer state.
     */
    public static class TikTokLogin implements TikTokCallback {
        private TikTokLogin() {}

        /**
         * Holder-class idiom: INSTANCE is created when getInstance first loads Holder, and class
         * initialisation makes that creation thread-safe.
         */
        private static class Holder {
            static TikTokLogin INSTANCE = new TikTokLogin();
        }

        public static TikTokLogin getInstance() {
            return Holder.INSTANCE;
        }

        private String appId;
        /**
         * Package-private so TikTokEntryActivity can compare it with the state in the response.
         */
        String state;
        private TikTokCallback callback;

        /**
         * Re-initialises the SDK factory with the given key on every call and returns whether the
         * SDK accepted the request; startLogin ignores that result.
         */
        public boolean authorize(Activity app, String appId, TikTokCallback callback) {
            Logger.log("tiktok:login");
            this.callback = callback;
            this.appId = appId;
            TikTokOpenConfig config = new TikTokOpenConfig(appId);
            TikTokOpenApiFactory.init(config);
            TikTokOpenApi tiktokOpenApi = TikTokOpenApiFactory.create(app);
            Authorization.Request request = new Authorization.Request();
            request.scope = "user.info.basic";
            // Names the activity the SDK opens to deliver the response.
            request.callerLocalEntry = TikTokEntryActivity.class.getName();
            StateBuilder builder = new StateBuilder(app);
            // Stored before the request is sent, so the entry activity can check the response
            // against it.
            request.state = state = builder.generateState();
            return tiktokOpenApi.authorize(request);
        }


        @Override
        public void onToken(String code) {
            // The callback is null before the first authorize, so results arriving earlier are
            // dropped.
            if (callback != null) {
                callback.onToken(code);
            }
        }

        @Override
        public void onError(int errorCode) {
            if (callback != null) {
                callback.onError(errorCode);
            }
        }

    }
    // Builds the request state from the package name and a random number.
    public static class StateBuilder {
        private final String packageName;
        public StateBuilder( Context context){
            packageName = context.getPackageName();
        }
        /**
         * Each call draws a new random long, joins it to the package name with a dot (for example
         * "pkg.123"), hashes that with MD5 and encodes the digest with ByteCodec.
         */
        public String generateState(){
            return encode(String.valueOf(new SecureRandom().nextLong()));
        }
        private String encode(String nonce){
            byte[] data = ByteCodec.md5((packageName + "." + nonce).getBytes());
            return ByteCodec.encode(data);
        }

    }
}
