/*
 * Runs a one-shot third-party sign-in for a caller that waits on a SyncApiAuthCallback. The static
 * start method packs the channel code and an ApiLoginData into an intent and launches the hosting
 * activity for a result. onCreate unpacks both, takes the callback out of the shared registry,
 * picks a provider with createApi and runs its login. It reports success or failure to the
 * callback and then finishes. onActivityResult forwards results to the chosen provider so that
 * provider's own sign-in flow can complete.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.link.PgsLinkPlatform;
import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;
import com.netease.mpay.oversea.thirdapi.FacebookProvider;
import com.netease.mpay.oversea.thirdapi.GoogleGamesLogin;
import com.netease.mpay.oversea.thirdapi.GoogleLogin;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.TwitterProvider;
import com.netease.mpay.oversea.thirdapi.VkProvider;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.Set;

public class ApiLoginActivity extends ActivityController {

    private AbstractThirdApi api;
    private int channelType;
    private TransmissionData.ApiLoginData loginData;
    private SyncApiAuthCallback callback;

    public ApiLoginActivity(Activity activity) {
        super(activity);
    }

    public static void start(Activity activity, int channelType, TransmissionData.ApiLoginData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The parcelable is wrapped in its own Bundle under "data", and onCreate reads it back
        // through the same two keys.
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("channel_type", channelType);
        ActivityLauncher.openIntentForResult(activity, 31, intent);
    }

    /**
     * Maps a LoginType code to a provider; 0 and any code not listed give null. For GOOGLE the
     * session state decides: the Google Games flag is checked before the V2 flag, and with neither
     * set the plain GoogleLogin is used.
     */
    public static AbstractThirdApi createApi(int channelType) {
        if (channelType == 0) {
            return null;
        }
        AbstractThirdApi api = null;
        if (channelType == LoginType.FACEBOOK.getCode()) {
            api = new FacebookProvider();
        } else if (channelType == LoginType.TWITTER.getCode()) {
            api = new TwitterProvider();
        } else if (channelType == LoginType.VK.getCode()) {
            api = new VkProvider();
        } else if (channelType == LoginType.GOOGLE.getCode()) {
            if (SdkContext.getSessionState().isGoogleGamesEnabled()) {
                api = new GoogleGamesLogin();
            } else if (SdkContext.getSessionState().isGoogleGamesV2Enabled()) {
                api = new PgsLinkPlatform();
            } else {
                api = new GoogleLogin();
            }
        }
        return api;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        final Intent intent = activity.getIntent();
        try {
            // Any exception here, such as a missing bundle extra, is only logged, and whatever was
            // read before it is kept. For example, if the bundle is absent, channelType stays 0
            // and callback stays null, so createApi returns null and the activity just finishes.
            loginData = (TransmissionData.ApiLoginData) intent.getBundleExtra("data").getParcelable("data");
            channelType = intent.getIntExtra("channel_type", 0);
            // takeCallback removes the entry from the static registry, so this controller becomes
            // the callback's only holder.
            callback = loginData.takeCallback();
        } catch (Exception e) {
            Logger.logException(e);
        }

        api = createApi(channelType);
        // With no provider, the caller gets code 205 and the activity finishes without attempting
        // a login.
        if (api == null) {
            if (callback != null) {
                callback.onFailure(205);
            }
            loadingHelper.finish();
            return;
        }

        // Both outcomes end with finish, so the activity closes however login ends. On failure the
        // LoginFailure details are not passed on; the caller only gets code 204.
        api.login(activity, false, new LoginCallback() {
            @Override
            public void onFailed(LoginFailure failure) {
                if (callback != null) {
                    callback.onFailure(204);
                }
                loadingHelper.finish();
            }

            @Override
            public void onSuccess(String id, String token, Set<String> permissions) {
                if (callback != null) {
                    callback.onSuccess(id, token, permissions);
                }
                loadingHelper.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // api is null when onCreate returned early, and asBase may return null, so both are
        // checked before forwarding the result.
        if (api != null && api.asBase() != null) {
            api.asBase().onActivityResult(requestCode, resultCode, data);
        }
    }
}
