/*
 * Serves the UNKNOWN login type. Both login entry points report success at once with null uid,
 * token and permissions. createParams2 returns null rather than a list, so callers that build
 * request parameters from it must handle null.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

import java.util.ArrayList;

public class UnknownProvider extends AbstractThirdApi {

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        callback.onSuccess(null, null, null);
    }

    @Override
    public LoginType getChannel() {
        return LoginType.UNKNOWN;
    }

    @Override
    public void startSilentLogin(Activity activity) {
        callback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String accessToken) {
        return null;
    }
}
