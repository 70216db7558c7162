package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.core.AccountQuery;
import com.netease.mpay.oversea.net.RequestParams;

import java.util.ArrayList;

public class UnknownProvider extends AbstractThirdApi {

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        callback.onSuccess(null, null, null);
    }

    @Override
    public AccountQuery.LoginType getChannel() {
        return AccountQuery.LoginType.UNKNOWN;
    }

    @Override
    public void startSilentLogin(Activity activity) {
        callback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<RequestParams.RequestParam> createParams2(String uid, String accessToken) {
        return null;
    }
}
