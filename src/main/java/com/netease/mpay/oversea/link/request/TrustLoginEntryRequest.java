/*
 * Sends a device id, user id and token to the trust-login entry endpoint and expects a
 * LoginResult2 back. Only buildParams is overridden, so sending the request and parsing the reply
 * are inherited from ApiRequest.
 */
package com.netease.mpay.oversea.link.request;

import android.content.Context;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

import java.util.ArrayList;

public class TrustLoginEntryRequest extends ApiRequest<LoginResult2> {

    private String deviceId;
    private String userId;
    private String token;

    public TrustLoginEntryRequest(String deviceId, String userId, String token) {
        super(1, "/api/users/login_manage/trust_login_entry_point");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context applicationContext) {
        // One key-value pair is sent per field, in this order, and each field goes to
        // KeyValueParam exactly as stored.
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("user_id", userId));
        params.add(new KeyValueParam("token", token));
        return params;
    }
}
