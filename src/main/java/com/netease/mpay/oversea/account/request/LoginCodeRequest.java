/*
 * Generates a login code for one account type. The request carries device_id, the app package name
 * and the type's numeric code. The reply's login_code and login_url come back together as a
 * StringPair, with the code first.
 */
package com.netease.mpay.oversea.account.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.account.model.StringPair;

public class LoginCodeRequest extends ApiRequest<StringPair> {

    String deviceId;
    LoginType accountType;

    public LoginCodeRequest(String deviceId, LoginType accountType) {
        super(1, "/api/users/login/v2/login_code/generate");
        this.deviceId = deviceId;
        this.accountType = accountType;
    }

    @Override
    protected StringPair parseResponse(Context context, JSONObject data) {

        String loginCode = ApiRequest.getString(data, "login_code");
        String loginUrl = ApiRequest.getString(data, "login_url");

        StringPair bundle = new StringPair(loginCode, loginUrl);
        return bundle;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<>();

        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("package_name", context.getPackageName()));
        // accountType must be non-null. Its code becomes text by string concatenation, so a code
        // of 3 is sent as "3".
        params.add(new KeyValueParam("account_type", "" + accountType.getCode()));

        return params;
    }
}
