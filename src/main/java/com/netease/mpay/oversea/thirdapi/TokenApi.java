/*
 * Implements the TOKEN channel, which logs in with the account already stored for the current
 * game. Both start methods load the stored LoginInfo into session and report success at once with
 * null values. createParams2 then sends the saved uid and token, plus the account type code unless
 * it is UNKNOWN. Until a start method has loaded a session, it returns an empty list.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

import java.util.ArrayList;

public class TokenApi extends AbstractThirdApi {
    protected LoginInfo session;

    @Override
    public void startLogin(Activity activity,boolean auto) {
        // Reloads the stored account on each login, so the parameters reflect the latest saved
        // session.
        session = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        callback.onSuccess(null,null,null);
    }

    @Override
    public void startSilentLogin(Activity activity) {
        session = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        callback.onSuccess(null,null,null);
    }


    @Override
    public LoginType getChannel() {
        return LoginType.TOKEN;
    }
    @Override
    public ArrayList<RequestParam>  createParams2(String uid,String token) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        if (session == null) {
            return params;
        }
        params.add(new KeyValueParam("user_id", session.uid));
        params.add(new KeyValueParam("token", session.token));
        if(session.loginType!= LoginType.UNKNOWN) {
            // The account type is sent as the decimal text of its code.
            params.add(new KeyValueParam("account_type", ""+ session.loginType.getCode()));
        }
        return params;
    }
}
