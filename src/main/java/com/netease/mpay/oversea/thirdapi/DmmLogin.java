/*
 * Starts a DMM login in a separate screen and turns its activity result into exactly one callback
 * outcome. startLogin sets pending before launching, and onActivityResult acts only on request
 * code 0 while pending. It reports success with the token, -3 for an OK result without a token, -2
 * with the returned error text, or a cancel when no error text came back. Silent login is
 * startLogin with existentOnly set, and createParams2 sends only the token.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;
import java.util.HashSet;

public class DmmLogin extends AbstractThirdApi {

    private boolean pending = false;

    @Override
    public LoginType getChannel() {
        return LoginType.DMM;
    }

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        // A missing or finishing activity fails at once with -4, and pending stays false.
        if (activity == null || activity.isFinishing()) {
            callback.onFailed(-4, "");
            return;
        }
        pending = true;
        DMMLoginActivity.login(activity, existentOnly);
    }

    @Override
    public void startSilentLogin(Activity activity) {
        startLogin(activity, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no login started here, are ignored.
        if (requestCode != 0 || !pending) {
            return;
        }
        // Cleared before any callback, so a repeated result for the same request is ignored.
        pending = false;
        if (resultCode == Activity.RESULT_OK) {
            String token = DMMLoginActivity.getLoginToken(data);
            if (!TextUtils.isEmpty(token)) {
                callback.onSuccess(null, token, new HashSet<String>());
            } else {
                callback.onFailed(-3, "Token is null");
            }
        } else {
            String errorMsg = DMMLoginActivity.getErrorMsg(data);
            if (TextUtils.isEmpty(errorMsg)) {
                callback.onCancel();
            } else {
                callback.onFailed(-2, errorMsg);
            }
        }
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String token) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        if (token != null) {
            params.add(new KeyValueParam("token", token));
        }
        return params;
    }
}
