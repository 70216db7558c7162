/*
 * Describes the request that sends a device id, user id, token and email to /api/users/info/email;
 * FeedbackTask executes it on both of its paths.
 */
package com.netease.mpay.oversea.profile.api;

import android.content.Context;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateEmailRequest extends ApiRequest<Void> {
    private String deviceId;
    private String userId;
    private String token;
    private String email;

    public UpdateEmailRequest(String deviceId, String userId, String token, String email) {
        super(1, "/api/users/info/email");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.email = email;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        // All four parameters are always added; only submitFeedback rejects an empty email before
        // building this request.
        ArrayList<RequestParam> requestParams = new ArrayList();
        requestParams.add(new KeyValueParam("device_id", this.deviceId));
        requestParams.add(new KeyValueParam("user_id", this.userId));
        requestParams.add(new KeyValueParam("token", this.token));
        requestParams.add(new KeyValueParam("email", this.email));
        return requestParams;
    }

    @Override
    protected Void parseResponse(Context context, JSONObject json) {
        return null;
    }
}
