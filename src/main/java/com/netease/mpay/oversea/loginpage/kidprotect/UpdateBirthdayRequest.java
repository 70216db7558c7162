/*
 * Sends a user's birthday with user id, token, device id and an optional ISO code, then turns the
 * reply into an UpdateBirthdayResult. When the reply lacks fields, the values sent in the request
 * fill in.
 */
package com.netease.mpay.oversea.loginpage.kidprotect;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBirthdayRequest extends ApiRequest<UpdateBirthdayResult> {
    private String userId;
    private String token;
    private String birthday;
    private String isoCode;
    private String deviceId;

    public UpdateBirthdayRequest(String userId, String token, String birthdayPwd, String code, String deviceId) {
        super(1, "/api/kid_protect/update_birthday");
        this.userId = userId;
        this.token = token;
        // The birthdayPwd argument is what is sent as the birthday parameter.
        this.birthday = birthdayPwd;
        this.isoCode = code;
        this.deviceId = deviceId;
    }

    @Override
    protected UpdateBirthdayResult parseResponse(Context context, JSONObject jsonObject) throws JSONException {
        JSONObject uinfo = jsonObject.optJSONObject("user");
        if (uinfo != null) {
            String userid = uinfo.optString("id");
            // A reply user without minor_status gets 300, and one without iso_code gets the code
            // that was sent.
            int minorStatus = uinfo.optInt("minor_status", 300);
            String iso = uinfo.optString("iso_code", isoCode);
            return new UpdateBirthdayResult(userid, minorStatus, iso);
        }
        // Without a user object, the result echoes the request's user id and ISO code with status
        // 300.
        return new UpdateBirthdayResult(userId, 300, isoCode);
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("user_id", userId));
        params.add(new KeyValueParam("token", token));
        // The ISO code is optional and left out when empty; every other parameter is always sent.
        if (!TextUtils.isEmpty(isoCode)) {
            params.add(new KeyValueParam("iso_code", isoCode));
        }
        params.add(new KeyValueParam("birthday", birthday));
        return params;
    }
}
