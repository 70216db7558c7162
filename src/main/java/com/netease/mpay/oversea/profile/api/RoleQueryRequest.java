/*
 * Builds the request that posts a device id, user id, token, role id and optional role info to
 * /api/users/roles. It parses the role field of the reply into a RoleResult.
 */
package com.netease.mpay.oversea.profile.api;

import android.content.Context;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RoleQueryRequest extends ApiRequest<RoleResult> {
    String deviceId;
    String userId;
    String token;
    String roleId;
    String roleInfo;

    public RoleQueryRequest(String deviceId, String userId, String token, String roleId, String roleInfo) {
        super(1, "/api/users/roles");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.roleId = roleId;
        this.roleInfo = roleInfo;
    }

    @Override
    protected RoleResult parseResponse(Context context, JSONObject json) throws JSONException {
        HashMap<String, String> res = new HashMap();
        // the "role" field carries a JSON object encoded as a string
        String temp = getString(json, "role");
        // If that string parses to anything other than a JSON object, the cast throws
        // ClassCastException rather than JSONException.
        JSONObject jsonRole = (JSONObject)(new JSONTokener(temp)).nextValue();
        Iterator it = jsonRole.keys();

        // Every key of the role object is copied into a string map through the base class's
        // optString helper.
        while (it.hasNext()) {
            String key = it.next().toString();
            String value = optString(jsonRole, key);
            res.put(key, value);
        }
        return new RoleResult(res);
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> requestParams = new ArrayList();
        requestParams.add(new KeyValueParam("device_id", this.deviceId));
        requestParams.add(new KeyValueParam("user_id", this.userId));
        requestParams.add(new KeyValueParam("token", this.token));
        requestParams.add(new KeyValueParam("role_id", this.roleId));
        // role_info is left out entirely when it is null, while the other four parameters are
        // always added, in this order.
        if (this.roleInfo != null) {
            requestParams.add(new KeyValueParam("role_info", this.roleInfo));
        }

        return requestParams;
    }
}
