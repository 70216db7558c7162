/*
 * Requests a migrate code for a guest account. device_id, account and a hashed password are sent,
 * and the migrate_code string from the reply is returned inside a LoginResult2.
 */
package com.netease.mpay.oversea.account.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

public class GuestMigrateCodeRequest extends ApiRequest<LoginResult2> {

    String deviceId;
    String account;
    /**
     * Kept as given; only its MD5 hex form is ever put into the params.
     */
    String password;

    public GuestMigrateCodeRequest(String deviceId, String account, String password) {
        super(1, "/api/users/migrate/v2/guest_generate_code");
        this.deviceId = deviceId;
        this.account = account;
        this.password = password;
    }

    @Override
    protected LoginResult2 parseResponse(Context context, JSONObject data) {

        String migrateCode = ApiRequest.getString(data, "migrate_code");
        LoginResult2 result = new LoginResult2(migrateCode);
        return result;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<>();

        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("account", account));
        // The password bytes are taken in the platform default charset, hashed, and sent as hex
        // under passwd. A null password throws here, when params are built.
        String md5Password = ByteCodec.toHex(ByteCodec.md5(password.getBytes()));
        params.add(new KeyValueParam("passwd", md5Password));

        return params;
    }
}
