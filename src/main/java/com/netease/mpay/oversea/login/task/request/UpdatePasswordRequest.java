/*
 * Builds the parameters for the update-password endpoint: device_id, password and ticket, an
 * optional scene tag, then op_type. The ticket is the kind of value VerifyEmailRequest parses from
 * its response. Unlike the other two requests, this one never adds game_iso_code or user
 * credentials.
 */
package com.netease.mpay.oversea.login.task.request;

import android.content.Context;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.LoginType;

import java.util.ArrayList;

public class UpdatePasswordRequest extends ApiRequest<LoginResult2> {
    private String deviceId;
    private String ticket;
    private int opType;
    private String password;
    private LoginType scene;

    public UpdatePasswordRequest(String deviceId, String password, String ticket, int opType, LoginType scene) {
        super(1, "/api/users/login/v2/email/update_password");
        this.deviceId = deviceId;
        this.password = password;
        this.ticket = ticket;
        this.opType = opType;
        this.scene = scene;
    }


    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", this.deviceId));
        // The password and ticket are added as given, even if null or empty; no check is made
        // here.
        params.add(new KeyValueParam("password", this.password));
        params.add(new KeyValueParam("ticket", this.ticket));
        if(null != scene) {
            params.add(new KeyValueParam("scene", scene.tag));
        }
        params.add(new KeyValueParam("op_type", String.valueOf(this.opType)));
        return params;
    }

    /**
     * These return the same codes 1–3 that SendEmailCodeRequest uses. VerifyEmailTask also reads
     * them from this class.
     */
    public static int opTypeOne() {
        return 1;
    }

    public static int opTypeTwo() {
        return 2;
    }

    public static int opTypeThree() {
        return 3;
    }

}
