/*
 * Completes guest login by reporting success with null uid, token and scopes. Interactive login
 * may first show a permission request when the session state asks for one. Success is reported
 * whatever the user grants. Silent login always succeeds, and createParams2 returns null rather
 * than a list.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.ui.PermissionRequestActivity;

import java.util.ArrayList;

public class GuestLogin extends AbstractThirdApi{
    @Override
    public void startLogin(Activity activity, boolean fromLogout) {
        if (!SdkContext.getSessionState().shouldRequestPermission(activity)) {
            callback.onSuccess(null, null, null);
        } else {
            // The granted flag is ignored, so a refusal still leads to onSuccess.
            PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    callback.onSuccess(null, null, null);
                }
            });
        }
    }

    @Override
    public LoginType getChannel() {
        return LoginType.GUEST;
    }

    @Override
    public void startSilentLogin(Activity activity) {
        callback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String token) {
        return null;
    }
}
