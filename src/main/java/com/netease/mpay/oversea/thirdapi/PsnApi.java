/*
 * Channel for PSN that reports success at once on both login paths, with null uid, token and
 * scopes. It returns null instead of a parameter list from createParams2.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.RequestParam;

import java.util.ArrayList;

public class PsnApi extends AbstractThirdApi {

    @Override
    public void startLogin(Activity activity,boolean auto) {
        callback.onSuccess(null,null,null);
    }

    @Override
    public void startSilentLogin(Activity activity) {
        callback.onSuccess(null,null,null);
    }

    @Override
    public LoginType getChannel() {
        return LoginType.PSN;
    }

    @Override
    public ArrayList<RequestParam>  createParams2(String psnId,String psnToken) {
        return null;
    }
}
