/*
 * Adds the VK login type through the VK SDK. setLoginType initializes the SDK once, using the
 * integer resource com_vk_sdk_AppId and the string resource com_vk_sdk_ApiVersion, and the
 * initialized flag gates interactive login. The requested scopes are the session state's VK scopes
 * plus offline. notifyVkLoginResult reports the current token's user id and access token, along
 * with those requested scopes the token actually holds. checkAuth and syncAuth require the token's
 * user id to match an expected uid and the token to hold every requested scope, and both log out
 * of VK on a uid mismatch. syncAuth opens ApiLoginActivity when the stored token falls short.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.ui.ApiLoginActivity;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VkProvider extends AbstractThirdApi {

    /**
     * Created on the first interactive login and then kept; onActivityResult forwards results only
     * once it exists.
     */
    private VKCallback vkCallback;

    /**
     * Set only after VKSdk.customInitialize runs and never reset, so setLoginType initializes the
     * SDK at most once per instance.
     */
    private boolean initialized = false;

    /**
     * Returns the configured VK scopes with offline appended; when no scopes are configured, the
     * result is just offline.
     */
    private static List<String> getRequestedPermissions() {
        List<String> result = SdkContext.getSessionState().getScopes(com.netease.mpay.oversea.login.model.LoginType.VK);
        if (result == null) {
            result = new ArrayList<String>();
        }
        result.add(VKScope.OFFLINE);
        return result;
    }

    private void notifyVkLoginResult() {
        VKAccessToken vkAccessToken = VKAccessToken.currentToken();
        if (VKSdk.isLoggedIn() && !TextUtils.isEmpty(vkAccessToken.accessToken)) {
            try {
                LogUtil2.Logger.log("vk login success {uid:" + vkAccessToken.userId + ", email:" + vkAccessToken.email);
            } catch (Exception e) {
            }

            // Starts from every requested scope and drops each one the token lacks, so the
            // reported set holds the requested scopes that were actually granted.
            Set<String> permissions = new HashSet<String>(getRequestedPermissions());

            if (VKSdk.isLoggedIn()) {
                for (String permission : getRequestedPermissions()) {
                    LogUtil2.Logger.log("permission:" + permission);
                    if (vkAccessToken == null || !vkAccessToken.hasScope(permission)) {
                        permissions.remove(permission);
                    }
                }
            }
            // uid is the VK user id written as a decimal string.
            callback.onSuccess(String.valueOf(vkAccessToken.userId), vkAccessToken.accessToken, permissions);
        } else {
            callback.onFailed(-3, "Token is null");
        }
    }

    @Override
    public boolean isAvailable(Activity activity) {
        return PlatformSupport.isVkInstalled((Context) activity);
    }

    @Override
    public com.netease.mpay.oversea.login.model.LoginType getChannel() {
        return com.netease.mpay.oversea.login.model.LoginType.VK;
    }


    @Override
    public synchronized AbstractThirdApi setLoginType(Activity activity, LoginType type) {
        // With a null activity or an SDK already set up, initialization is skipped and the call
        // only passes through to the base implementation.
        if (activity == null || initialized) {
            return super.setLoginType(activity, type);
        }
        Context context = activity.getApplicationContext();
        if (context != null && PlatformSupport.isVkAvailable()) {
            // A missing or unreadable app id resource yields 0, which leaves the SDK uninitialized
            // and initialized false.
            int appId = getIntResource(context, "com_vk_sdk_AppId");
            if (appId == 0) {
                return super.setLoginType(activity, type);
            }

            // The API version falls back to 5.21 when the resource is absent or empty.
            String apiVersion = getStringResource(context, "com_vk_sdk_ApiVersion", "5.21");
            VKSdk.customInitialize(context, appId, apiVersion);
            initialized = true;
        }

        return super.setLoginType(activity, type);
    }

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        // Initialization is retried lazily here; if it still has not happened, the login reports
        // -4 instead of calling into the SDK.
        if (!initialized) {
            setLoginType(activity, loginType);
        }
        if (!initialized) {
            callback.onFailed(-4, null);
            return;
        }
        if (existentOnly) {
            notifyVkLoginResult();
        } else {
            if (vkCallback == null) {
                vkCallback = new VKCallback<VKAccessToken>() {
                    @Override
                    public void onResult(VKAccessToken res) {
                        notifyVkLoginResult();
                    }

                    @Override
                    public void onError(VKError error) {
                        callback.onFailed(error.errorCode, error.errorMessage);
                    }
                };
            }

            // The scope list is copied into the array VKSdk.login expects; for example, configured
            // [EMAIL] becomes {EMAIL, OFFLINE}.
            List<String> scopeList = getRequestedPermissions();
            String[] scope = new String[scopeList.size()];

            scopeList.toArray(scope);

            VKSdk.login(activity, scope);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the SDK does not recognize the result as its own, it is reported as failure -1.
        if (vkCallback != null && !VKSdk.onActivityResult(requestCode, resultCode, data, vkCallback)) {
            callback.onFailed(-1, null);
        }
    }

    private static Integer getIntResource(Context context, String resIdName) {
        // getIdentifier gives 0 for an unknown name, the lookup then throws, and the catch turns
        // that into 0.
        int resId = context.getResources().getIdentifier(resIdName, "integer", context.getPackageName());
        try {
            return context.getResources().getInteger(resId);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String getStringResource(Context context, String resIdName, String defaultStr) {
        int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());
        // Both a missing resource and an empty string return defaultStr.
        try {
            String strRes = context.getString(resId);
            if (TextUtils.isEmpty(strRes)) {
                strRes = defaultStr;
            }
            return strRes;
        } catch (Exception e) {
            return defaultStr;
        }
    }

    @Override
    public void startSilentLogin(Activity activity) {
        // Makes sure the SDK is initialized, then reports whatever token is current without
        // showing any login screen.
        setLoginType(activity, loginType);

        notifyVkLoginResult();
    }

    @Override
    public void runOnActivity(Activity activity, Runnable runnable) {
        // Logs out of VK when the SDK is set up, then runs the task directly on the calling
        // thread.
        if (initialized) {
            VKSdk.logout();
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void checkAuth(Activity activity, String expectedUid, CheckApiAuthCallback callback) {
        setLoginType(activity, loginType);

        // A valid auth needs a logged-in session, a uid accepted by containsAuthId and every
        // requested scope. Only a uid mismatch logs out; a missing scope just makes the auth
        // invalid.
        boolean valid = VKSdk.isLoggedIn();
        if (valid) {
            VKAccessToken vkAccessToken = VKAccessToken.currentToken();
            valid = !TextUtils.isEmpty(expectedUid) && ThirdPartyAuthManager.containsAuthId(expectedUid, String.valueOf(vkAccessToken.userId));
            if (valid) {
                for (String permission : getRequestedPermissions()) {
                    LogUtil2.Logger.log("permission:" + permission);
                    if (!vkAccessToken.hasScope(permission)) {
                        valid = false;
                        break;
                    }
                }
            } else {
                VKSdk.logout();
            }
        }

        if (callback != null) {
            // 300 reports a valid auth and 301 an invalid one.
            callback.isAuthValid(valid ? 300 : 301, valid);
        }
    }

    @Override
    public void syncAuth(Activity activity, final String expectedUids, final SyncApiAuthCallback syncCallback) {
        if (activity == null || activity.isFinishing()) {
            if (syncCallback != null) {
                syncCallback.onFailure(204);
            }
            return;
        }

        setLoginType(activity, loginType);

        // Wraps the caller's callback. An empty uid or token gives 204, and a mismatched uid gives
        // 203, each after logging out. Every failure logs out of VK before it is passed on.
        final SyncApiAuthCallback vkCallback = new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String uid, String accessToken, Set<String> grantedPermissions) {
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(accessToken)) {
                    VKSdk.logout();
                    onFailure(204);
                } else if (expectedUids == null || !ThirdPartyAuthManager.containsAuthId(expectedUids, uid)) {
                    VKSdk.logout();
                    onFailure(203);
                } else if (syncCallback != null) {
                    syncCallback.onSuccess(uid, accessToken, grantedPermissions);
                }
            }

            @Override
            public void onFailure(int error) {
                VKSdk.logout();
                if (syncCallback != null) {
                    syncCallback.onFailure(error);
                }
            }
        };

        // Checked after the wrapper exists, so an empty expected uid also logs out of VK before
        // 205 is reported.
        if (TextUtils.isEmpty(expectedUids)) {
            vkCallback.onFailure(205);
            return;
        }

        VKAccessToken vkAccessToken = VKAccessToken.currentToken();
        // Starts true only when logged in; any requested scope missing from the token turns it
        // false, and a fresh login is then opened.
        boolean hasAllRequestedPermission = VKSdk.isLoggedIn();
        Set<String> permissions = new HashSet<String>(getRequestedPermissions());

        if (VKSdk.isLoggedIn()) {
            for (String permission : getRequestedPermissions()) {
                LogUtil2.Logger.log("permission:" + permission);
                if (vkAccessToken == null || !vkAccessToken.hasScope(permission)) {
                    hasAllRequestedPermission = false;
                    break;
                }
            }
        }
        if (hasAllRequestedPermission) {
            // Passes the full requested set unfiltered, since every scope in it was just confirmed
            // on the token.
            vkCallback.onSuccess(String.valueOf(vkAccessToken.userId), vkAccessToken.accessToken, permissions);
        } else {
            ApiLoginActivity.start(activity, com.netease.mpay.oversea.login.model.LoginType.VK.getCode(), new TransmissionData.ApiLoginData(vkCallback));
        }
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String accessToken) {
        ArrayList<RequestParam> result = new ArrayList<RequestParam>();
        if (accessToken != null) {
            result.add(new KeyValueParam("access_token", accessToken));
            // email is sent only when EMAIL is a requested scope and the current logged-in token
            // carries a non-empty email.
            if (getRequestedPermissions().contains(VKScope.EMAIL)) {
                VKAccessToken vkAccessToken = VKAccessToken.currentToken();
                if (VKSdk.isLoggedIn() && !TextUtils.isEmpty(vkAccessToken.email)) {
                    result.add(new KeyValueParam("email", vkAccessToken.email));
                }
            }
        }
        return result;
    }
}
