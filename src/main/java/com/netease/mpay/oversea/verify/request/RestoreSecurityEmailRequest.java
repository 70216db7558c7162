/*
 * Describes one call to the security email restore endpoint. The constructor fixes the path and
 * stores the email, verify code and device id. buildParams turns these into key-value parameters,
 * and parseResponse maps the reply into a RestoreSecurityEmailResult.
 */
package com.netease.mpay.oversea.verify.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

public class RestoreSecurityEmailRequest extends ApiRequest<RestoreSecurityEmailResult> {
    private String deviceId;
    private String email;
    private String verifyCode;

    public RestoreSecurityEmailRequest(String email, String verifyCode, String deviceId) {
        super(1, "/api/users/security_email/restore");
        this.deviceId = deviceId;
        this.email = email;
        this.verifyCode = verifyCode;
    }

    @Override
    protected RestoreSecurityEmailResult parseResponse(Context context, JSONObject json) throws JSONException {
        String userId = json.optString("user_id");
        String sdkToken = json.optString("sdk_token");
        String msg = json.optString("msg");
        String ticket = json.optString("ticket");
        RestoreSecurityEmailResult ret = new RestoreSecurityEmailResult(userId, sdkToken, msg, ticket);
        return ret;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        // All three parameters are added unconditionally, even when a value is null or empty,
        // unlike the code-sending requests that check before adding.
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("email", email));
        params.add(new KeyValueParam("verify_code", verifyCode));
        return params;
    }
}
