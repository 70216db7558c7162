/*
 * Builds the parameters for the send-code endpoint. device_id, email and op_type are always sent.
 * scene, game_iso_code and user_id with token are added only when present. The static opType
 * methods return the codes 1, 2 and 3 that the tasks pick between.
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

public class SendEmailCodeRequest extends ApiRequest<LoginResult2> {
    private String email;
    private String deviceId;
    private int opType;
    private String userId;
    private String token;
    private LoginType scene;

    public SendEmailCodeRequest(String deviceId, String account, int opType, String userId, String token, LoginType scene) {
        super(1, "/api/users/login/v2/email/send_code");
        this.email = account;
        this.deviceId = deviceId;
        this.opType = opType;
        this.userId = userId;
        this.token = token;
        this.scene = scene;
    }


    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", this.deviceId));
        params.add(new KeyValueParam("email", this.email));
        params.add(new KeyValueParam("op_type", String.valueOf(this.opType)));
        // A null scene is omitted; otherwise its tag is sent.
        if(null != scene) {
            params.add(new KeyValueParam("scene", scene.tag));
        }
        // The ISO code is read from the global settings each time the parameters are built, not
        // when the request is constructed.
        String game_iso_code = SdkContext.getSettings().gameIsoCode;
        if(!TextUtils.isEmpty(game_iso_code)){
            params.add(new KeyValueParam("game_iso_code",game_iso_code));
        }
        // The token is added together with user_id and depends only on userId, so it is sent even
        // if token itself is null.
        if(!TextUtils.isEmpty(userId)){
            params.add(new KeyValueParam("user_id",userId));
            params.add(new KeyValueParam("token",token));
        }
        return params;
    }

    /**
     * These return fixed codes, so callers need not write the raw numbers.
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
