/*
 * Passport web channel with no local step: both login calls report success at once through the
 * inherited callback with null account, password and scopes, and it builds no request parameters.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;

public class PassportWebLogin extends AbstractThirdApi {

    @Override
    public void startLogin(Activity activity, boolean autoLogin) {
        callback.onSuccess(null, null, null);
    }
    @Override
    public ArrayList<RequestParam> createParams2(String code, String tokenId) {
        // Returns null rather than an empty list, so callers get no parameter list for this
        // channel.
        return null;
    }
    @Override
    public LoginType getChannel() {
        return LoginType.NT_PASSPORT_WEB;
    }
    @Override
    public void startSilentLogin(Activity activity) {
        callback.onSuccess(null, null, null);
    }

}
