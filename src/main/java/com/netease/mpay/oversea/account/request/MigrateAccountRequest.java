/*
 * Requests account migration with a migration ticket. Device id and ticket are sent as the
 * parameters, the reply is parsed with the shared user parser, and the platform from the supplied
 * login parameters is stamped on the result.
 */
package com.netease.mpay.oversea.account.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.platform.LoginParams;

/**
 * 使用迁移票据请求迁移账号
 */
public class MigrateAccountRequest extends ApiRequest<AccountInfo2> {
    protected String deviceId;
    protected String ticket;
    protected LoginParams session;

    public MigrateAccountRequest(String deviceId, String ticket, LoginParams session) {
        super(1, "/api/users/login/v2/pn/migrate_account");
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.session = session;
    }

    @Override
    protected AccountInfo2 parseResponse(Context context, JSONObject resp) throws JSONException {
        AccountInfo2 accountInfo = UserLoginRequest.parseUser(resp);
        // The login parameters must be non-null here, because their platform is written onto the
        // parsed account.
        accountInfo.setLoginType(session.platform);
        return accountInfo;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        // Both values are added even when null or empty; nothing here checks them.
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("ticket", ticket));
        return params;
    }
}
