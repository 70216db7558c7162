/*
 * Describes the call that sends a login verification code. The numeric op type is stored as text
 * at construction. buildParams emits the device id, the optional token and user id pair, the op
 * type and an optional email, and parseResponse keeps only the reply's msg inside a LoginResult2.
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

public class SendLoginCodeRequest extends ApiRequest<LoginResult2> {
    private String deviceId;
    private String opType;
    private String userId;
    private String token;
    private String email;

    public SendLoginCodeRequest(int opType, String email, String deviceId, String userId, String token) {
        super(1, "/api/users/login/v2/nt_passport/send_code");
        this.deviceId = deviceId;
        // String concatenation turns the int into its decimal text, e.g. 2 becomes "2", which is
        // later sent as op_type.
        this.opType = "" + opType;
        this.userId = userId;
        this.token = token;
        this.email = email;
    }

    @Override
    protected LoginResult2 parseResponse(Context context, JSONObject json) throws JSONException {
        String msg = json.optString("msg");
        LoginResult2 ret = new LoginResult2(msg);
        return ret;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", deviceId));

        // Token and user_id are added together or not at all, decided by the token alone; a
        // non-empty token with a null userId still adds user_id.
        if (!TextUtils.isEmpty(token)) {
            params.add(new KeyValueParam("token", token));
            params.add(new KeyValueParam("user_id", userId));
        }
        params.add(new KeyValueParam("op_type", opType));
        if (!TextUtils.isEmpty(email)) {
            params.add(new KeyValueParam("email", email));
        }

        return params;
    }
}
