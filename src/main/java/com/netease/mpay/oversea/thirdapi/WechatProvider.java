/*
 * Runs a WeChat login on Android. startLogin hands the request to the shared WechatAuthManager
 * singleton, which registers the app, tags the request with a freshly hashed random state and
 * sends it through the WeChat SDK. The result comes back through the AuthListener created for that
 * attempt. onCode, onError and the focus-based timeout each check and clear loginPending before
 * reporting, so a result that arrives after an earlier one has been reported is dropped.
 * createParams2 then turns the returned code into request parameters.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.net.AsyncJob;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

public class WechatProvider extends AbstractThirdApi {

    /**
     * True only after sendReq reported a successful send; cleared by whichever of onCode, onError
     * or the timeout reports first.
     */
    boolean loginPending = false;
    private Activity activity;

    /**
     * Returns whether the WeChat request was sent. If sendReq returns false, the callback gets -2
     * at once and the caller leaves loginPending false, so any later listener events are ignored.
     */
    private synchronized boolean startWechatLogin(Activity activity) {
        boolean started;
        if (!WechatAuthManager.getInstance().login(activity, PlatformSupport.getWechatKey((Context) activity), new AuthListener() {
            @Override
            public synchronized void onCode(String code) {
                // Drops a code that arrives after a timeout or error was already reported, or for
                // a request that never started.
                if (!loginPending) {
                    return;
                }
                loginPending = false;
                callback.onSuccess(null, code, new HashSet<String>());
            }

            @Override
            public synchronized void onError(int errorCode) {
                if (!loginPending) {
                    return;
                }
                loginPending = false;
                callback.onFailed(errorCode, null);
            }
        })) {
            callback.onFailed(-2, null);
            started = false;
        } else {
            started = true;
        }
        return started;
    }

    @Override
    public boolean isAvailable(Activity activity) {
        return PlatformSupport.isWechatInstalled((Context) activity);
    }

    @Override
    public LoginType getChannel() {
        return LoginType.WECHAT;
    }

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        this.activity = activity;
        // Must be assigned from the return value, because only startWechatLogin knows whether the
        // request actually left.
        loginPending = startWechatLogin(activity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil2.Logger.log("wechat:onWindowFocusChanged:" + hasFocus);
        //delay an error if onCode not triggered after wechat is focused again
        if (hasFocus && loginPending) {
            // The sleep runs off the UI thread through AsyncJob, while the final check runs on the
            // UI thread, where it can see whether onCode or onError already cleared the flag
            // during the five seconds.
            AsyncJob.execute(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(5 * 1000);
                    // activity is set only by startLogin or startSilentLogin; while it is null, no
                    // timeout is reported.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!loginPending) {
                                return;
                            }
                            loginPending = false;
                            callback.onFailed(-2, null);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void startSilentLogin(Activity activity) {
        // Only records the activity for the timeout path; no request is sent and loginPending is
        // left untouched.
        this.activity = activity;
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String accessToken) {
        ArrayList<RequestParam> result = new ArrayList<RequestParam>();
        // With a null token, only the account_type pair is sent, for example the single entry
        // account_type set to the WECHAT code.
        if (accessToken != null) {
            result.add(new KeyValueParam("code", accessToken));
        }

        result.add(new KeyValueParam("account_type", "" + LoginType.WECHAT.getCode()));
        return result;
    }

    /**
     * Singleton that keeps the listener of the latest login. Each login call replaces appId and
     * listener, so events reach only the most recent attempt's listener, and they are ignored
     * before any login has run.
     */
    public static class WechatAuthManager implements AuthListener {

        private String appId;
        private AuthListener listener;

        public static WechatAuthManager getInstance() {
            return InstanceHolder.instance;
        }

        private WechatAuthManager() {
        }

        public String getAppId() {
            return appId;
        }

        public boolean login(Activity activity, String appId, AuthListener listener) {
            LogUtil2.Logger.log("wechat:login");
            this.listener = listener;
            this.appId = appId;

            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
            api.registerApp(appId);

            LoginStateGenerator stateGenerator = new LoginStateGenerator(activity);
            String state = stateGenerator.generateState();
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = state;
            return api.sendReq(req);
        }

        @Override
        public void onCode(String code) {
            if (listener != null) {
                listener.onCode(code);
            }
        }

        @Override
        public void onError(int errorCode) {
            if (listener != null) {
                listener.onError(errorCode);
            }
        }

        private static class InstanceHolder {
            /**
             * Class initialization of the holder creates the single instance on the first
             * getInstance call.
             */
            static WechatAuthManager instance = new WechatAuthManager();
        }
    }

    public static class LoginStateGenerator {
        /**
         * Static, so verifyState on any generator instance compares against the state from the
         * latest generateState call, which overwrites the previous one.
         */
        private static String lastState;
        private final String packageName;

        public LoginStateGenerator(Context context) {
            this.packageName = context.getPackageName();
        }

        public String generateState() {
            // The state is the MD5 of the package name, a dot and a random long, encoded by
            // ByteCodec; for example, nonce 42 hashes the text "<package>.42".
            lastState = hashState(String.valueOf(new SecureRandom().nextLong()));
            return lastState;
        }

        public boolean verifyState(String state) {
            if (state == null) {
                return false;
            }

            // Returns false for null, and also before any state has been generated, because
            // lastState starts out null.
            return state.equals(lastState);
        }

        private String hashState(String nonce) {
            return ByteCodec.encode(ByteCodec.md5((packageName + "." + nonce).getBytes()));
        }
    }

    public interface AuthListener {
        void onCode(String code);

        void onError(int errorCode);
    }
}
