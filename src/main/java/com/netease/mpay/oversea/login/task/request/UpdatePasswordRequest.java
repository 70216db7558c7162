package com.netease.mpay.oversea.login.task.request;

import android.content.Context;

import com.netease.mpay.oversea.net.api.ApiRequest;
import com.netease.mpay.oversea.net.api.ApiResult;
import com.netease.mpay.oversea.net.param.KeyValueParam;
import com.netease.mpay.oversea.net.param.RequestParam;
import com.netease.mpay.oversea.platform.LoginScene;

import java.util.ArrayList;

public class UpdatePasswordRequest extends ApiRequest<ApiResult> {
    private String deviceId;
    private String ticket;
    private int opType;
    private String password;
    private LoginScene scene;

    public UpdatePasswordRequest(String deviceId, String password, String ticket, int opType, LoginScene scene) {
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
        params.add(new KeyValueParam("password", this.password));
        params.add(new KeyValueParam("ticket", this.ticket));
        if(null != scene) {
            params.add(new KeyValueParam("scene", scene.tag));
        }
        params.add(new KeyValueParam("op_type", String.valueOf(this.opType)));
        return params;
    }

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
