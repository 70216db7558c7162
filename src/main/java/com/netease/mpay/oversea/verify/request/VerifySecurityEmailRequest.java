/*
 * Describes the call that checks a code sent to a security email. It has the same fields,
 * parameters and reply parsing as VerifyLoginRequest and differs only in the endpoint path.
 * VerifySecurityEmailTask later uses the token in the returned TokenResult to decide which token
 * to store.
 */
package com.netease.mpay.oversea.verify.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

public class VerifySecurityEmailRequest extends ApiRequest<TokenResult> {
    private String deviceId;
    private String opType;
    private String userId;
    private String token;
    private String email;
    private String verifyCode;

    public VerifySecurityEmailRequest(int opType, String email, String verifyCode, String deviceId, String userId, String token) {
        super(1, "/api/users/security_email/verify");
        this.deviceId = deviceId;
        this.opType = "" + opType;
        this.userId = userId;
        this.token = token;
        this.email = email;
        this.verifyCode = verifyCode;
    }

    @Override
    protected TokenResult parseResponse(Context context, JSONObject json) throws JSONException {
        String msg = json.optString("msg");
        int code = json.optInt("code");
        // Missing keys read as empty strings and a missing code as 0, so a reply with few fields
        // still produces a result.
        String security_email = json.optString("security_email");
        String token = json.optString("token");
        TokenResult ret = new TokenResult(code, msg, token, security_email);
        return ret;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", deviceId));

        // Token, user_id, op_type and email are unconditional; callers such as verifyBackupEmail
        // set an empty email, which is still added as a parameter.
        params.add(new KeyValueParam("token", token));
        params.add(new KeyValueParam("user_id", userId));
        params.add(new KeyValueParam("op_type", opType));
        params.add(new KeyValueParam("email", email));
        // Only the verify code is optional here; a null or empty code is omitted.
        if (!TextUtils.isEmpty(verifyCode)) {
            params.add(new KeyValueParam("verify_code", verifyCode));
        }

        return params;
    }
}
