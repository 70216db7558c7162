/*
 * Asks the server which user ids are linked to a third-party login and returns them as a list of
 * strings. The constructor fixes the endpoint path and stores the device id, auth code and
 * platform. buildParams turns those three into request parameters, and parseResponse reads the
 * "accounts" array of the reply.
 */
package com.netease.mpay.oversea.link.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedAccountsRequest extends ApiRequest<ArrayList<String>> {

    private String authCode;
    private LoginType platform;
    private String deviceId;

    public LinkedAccountsRequest(String deviceId, String authCode, LoginType platform) {
        super(1, "/api/users/login/v2/user_link_account/query");
        this.platform = platform;
        this.deviceId = deviceId;
        this.authCode = authCode;
    }

    @Override
    protected ArrayList<String> parseResponse(Context context, JSONObject object) throws JSONException {
        // This method does not throw for bad content. If "accounts" is absent, optJSONArray
        // returns null, the length() call then fails, and the outer catch returns the list as it
        // stands, here empty.
        ArrayList<String> array = new ArrayList<>();
        try {
            JSONArray accountsArray = object.optJSONArray("accounts");
            for (int i = 0; i < accountsArray.length(); i++) {
                // The per-entry catch skips an entry that is not an object and still reads the
                // rest. Entries with an empty or absent user_id are dropped as well.
                try {
                    JSONObject account = accountsArray.getJSONObject(i);
                    String userId = account.optString("user_id");
                    if(!TextUtils.isEmpty(userId)) {
                        array.add(userId);
                    }
                } catch(Exception e) {
                    continue;
                }
            }
        } catch(Exception e) {
            // ignore
        }
        return array;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context applicationContext) {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("auth_code", authCode));
        // platform must be non-null here, and its numeric code is sent as a decimal string.
        params.add(new KeyValueParam("alias_type", String.valueOf(platform.getCode())));
        return params;
    }
}
