/*
 * Sends a user's quick-login switch to the quick_login_update endpoint, together with the device
 * id, user id and token. The response's msg text is wrapped in a LoginResult2.
 * QuickLoginUpdateTask builds this request after it has taken the device id from its callback.
 */
package com.netease.mpay.oversea.usercenter.request;

import android.content.Context;

import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.LoginResult2;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuickLoginUpdateRequest extends ApiRequest<LoginResult2> {
    String deviceId;
    String userId;
    String token;
    boolean quickLoginEnabled;
    public QuickLoginUpdateRequest(String deviceId, String userId, String token, boolean quickLoginEnabled){
        // The first super argument is passed unchanged to ApiRequest together with the endpoint
        // path.
        super(1, "/api/games/user/quick_login_update");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.quickLoginEnabled = quickLoginEnabled;
    }
    @Override
    protected LoginResult2 parseResponse(Context context, JSONObject resp){
        // Only msg is read from the response, and it becomes the result's warning text.
        String warning = ApiRequest.getString(resp, "msg");
        LoginResult2 loginModel = new LoginResult2(warning);
        return loginModel;
    }
    @Override
    protected ArrayList<RequestParam> buildParams(Context context){
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("user_id", userId));
        params.add(new KeyValueParam("token", token));
        // The boolean is sent as "1" when enabled and "0" otherwise.
        params.add(new KeyValueParam("quick_login_enable", quickLoginEnabled ? "1":"0"));
        return params;
    }
}
