/*
 * Builds the guest-login API call. It sends the device id plus the stored guest uid and session,
 * and turns the reply into an AccountInfo2 through the shared user parser.
 */
package com.netease.mpay.oversea.guest;

import android.content.Context;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.request.UserLoginRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.net.ApiRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestLoginRequest extends ApiRequest<AccountInfo2> {

    protected String deviceId;

    public GuestLoginRequest(String deviceId) {
        super(1, "/api/users/login/v2/channel_guest");
        this.deviceId = deviceId;
    }

    @Override
    protected AccountInfo2 parseResponse(Context context, JSONObject jsonResponse) throws JSONException {
        return UserLoginRequest.parseUser(jsonResponse);
    }

    /**
     * The account and session come from the GuestInfo singleton, so they are whatever was last
     * loaded or written there, such as "0" after a reset. The udid comes from SdkContext.
     */
    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        GuestInfo guestInfo = GuestInfo.getInstance(context);
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("account", guestInfo.uid));
        params.add(new KeyValueParam("session_id", guestInfo.session));
        params.add(new KeyValueParam("channel_type", "pn"));
        String udid = SdkContext.getInstance().getUdid();
        params.add(new KeyValueParam("udid", udid));
        params.add(new KeyValueParam("sdk_version", guestInfo.sdkVersion));
        return params;
    }
}
