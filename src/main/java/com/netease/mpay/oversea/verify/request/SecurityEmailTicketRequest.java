/*
 * Builds the request for a security email ticket. The device id always goes out, token and user id
 * go out only when a token is present, and email goes out only when it is non-empty. The reply's
 * ticket string is wrapped in a LoginResult2.
 */
package com.netease.mpay.oversea.verify.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

public class SecurityEmailTicketRequest extends ApiRequest<LoginResult2> {
    private String deviceId;
    private String userId;
    private String token;
    private String email;

    public SecurityEmailTicketRequest(String email, String deviceId, String userId, String token) {
        super(1, "/api/users/security_email/ticket");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.email = email;
    }

    @Override
    protected LoginResult2 parseResponse(Context context, JSONObject json) throws JSONException {
        // A reply without a ticket key yields an empty string, not an exception.
        String ticket = json.optString("ticket");
        LoginResult2 ret = new LoginResult2(ticket);
        return ret;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", deviceId));

        // The user id rides along only with a non-empty token, so a null or empty token drops
        // both; for example token "" and userId "u1" send only device_id plus any email.
        if (!TextUtils.isEmpty(token)) {
            params.add(new KeyValueParam("token", token));
            params.add(new KeyValueParam("user_id", userId));
        }

        if (!TextUtils.isEmpty(email)) {
            params.add(new KeyValueParam("email", email));
        }

        return params;
    }
}
