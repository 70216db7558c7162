/*
 * Asks the server whether the guest account on this device needs guidance by sending device_id and
 * account. The reply's needed flag comes back wrapped in a BooleanParam.
 */
package com.netease.mpay.oversea.account.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.account.model.BooleanParam;

public class GuestGuidanceRequest extends ApiRequest<BooleanParam> {

    String deviceId;
    String account;

    public GuestGuidanceRequest(String deviceId, String account) {
        super(0, "/api/users/migrate/client/guest_guidance");
        this.deviceId = deviceId;
        this.account = account;
    }

    @Override
    protected BooleanParam parseResponse(Context context, JSONObject data) {

        // How a missing needed key is treated is left to ApiRequest.getBoolean.
        boolean needed = ApiRequest.getBoolean(data, "needed");
        BooleanParam result = new BooleanParam(needed);
        return result;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<>();

        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("account", account));

        return params;
    }
}
