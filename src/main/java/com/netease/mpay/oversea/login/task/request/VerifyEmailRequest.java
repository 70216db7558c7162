/*
 * Builds the parameters for the email verify endpoint and turns its JSON response into a
 * LoginResult2 holding only a ticket. device_id, email, verify_code and op_type are always sent.
 * The password, scene, user credentials and game ISO code are each added only when their condition
 * holds.
 */
package com.netease.mpay.oversea.login.task.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.LoginType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailRequest extends ApiRequest<LoginResult2> {
    private String email;
    private String deviceId;
    private String password;
    private int opType;
    private String verifyCode;
    private String userId;
    private String token;
    private LoginType scene;

    public VerifyEmailRequest(String deviceId, String email, String password, int opType, String verifyCode ,String userId ,String token ,LoginType scene) {
        super(1, "/api/users/login/v2/email/verify");
        this.email = email;
        this.deviceId = deviceId;
        this.password = password;
        this.opType = opType;
        this.verifyCode = verifyCode;
        this.userId = userId;
        this.token = token;
        this.scene = scene;
    }

    @Override
    protected LoginResult2 parseResponse(Context context, JSONObject response) throws JSONException {
        String ticket = response.optString("ticket");
        return new LoginResult2(ticket);
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id",this.deviceId));
        params.add(new KeyValueParam("email",this.email));
        params.add(new KeyValueParam("verify_code",this.verifyCode));
        params.add(new KeyValueParam("op_type",String.valueOf(this.opType)));
        // For example, opType 3 with a stored password leaves the password out, and opType 1 with
        // an empty password sends no password key.
        if (opType == 1 && !TextUtils.isEmpty(password)) {
            params.add(new KeyValueParam("password",this.password));
        }
        // A null scene is omitted; otherwise its tag is sent.
        if(null != scene){
            params.add(new KeyValueParam("scene",this.scene.tag));
        }
        // user_id and token are added together, depending only on userId being non-empty.
        if(!TextUtils.isEmpty(userId)){
            params.add(new KeyValueParam("user_id",userId));
            params.add(new KeyValueParam("token",token));
        }
        // The ISO code is read from the global settings when the parameters are built and sent
        // only when non-empty.
        String game_iso_code = SdkContext.getSettings().gameIsoCode;
        if(!TextUtils.isEmpty(game_iso_code)){
            params.add(new KeyValueParam("game_iso_code",game_iso_code));
        }
        return params;
    }
}
