/*
 * Sends all the given bc credentials of a device in one request and turns the returned user list
 * into an AccountListParser. buildParams sends device_id plus a bc_data field holding a JSON array
 * of uid and session pairs. parseResponse reads the user_ls array from the reply. The mock switch
 * decides whether the server reply or a fixed sample is what gets parsed.
 */
package com.netease.mpay.oversea.account.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.account.model.AccountListParser;
import com.netease.mpay.oversea.boltrend.AccountCredential;
import com.netease.mpay.oversea.widget.LogUtil2;

public class BcSessionRequest extends ApiRequest<AccountListParser> {

    private String deviceId;
    /**
     * Each entry becomes one element of bc_data, in list order; the list is read only when params
     * are built.
     */
    private List<AccountCredential> sessions;

    public BcSessionRequest(String deviceId, List<AccountCredential> sessions) {
        super(1, "/api/users/login/v2/bc_session");
        this.deviceId = deviceId;
        this.sessions = sessions;
    }

    @Override
    protected AccountListParser parseResponse(Context context, JSONObject data) throws JSONException {
        // When the mock switch is on, the server reply is discarded and replaced by a fixed body
        // with one user entry, so the parsing below runs on that sample.
        if (isMockEnabled()) {
            data = new JSONObject("{\n" +
                    "    \"alert_type\": 0,\n" +
                    "    \"code\": 0,\n" +
                    "    \"msg\": \"ok\",\n" +
                    "    \"user_ls\": [\n" +
                    "        {\n" +
                    "            \"account\": \"bc|00000000000000000000000000000000-0000000000000000\",\n" +
                    "            \"age_status\": 2,\n" +
                    "            \"bound_account_ids\": {\n" +
                    "                \"1\": [\n" +
                    "                    \"bc|00000000000000000000000000000000\"\n" +
                    "                ]\n" +
                    "            },\n" +
                    "            \"bound_account_types\": [\n" +
                    "                1\n" +
                    "            ],\n" +
                    "            \"id\": \"100000000\",\n" +
                    "            \"login_token\": \"<LOGIN_TOKEN>\",\n" +
                    "            \"minor_status\": 102,\n" +
                    "            \"need_bind_email\": 0,\n" +
                    "            \"quick_login_enable\": true,\n" +
                    "            \"token\": \"<TOKEN>\"\n" +
                    "        }\n" +
                    "    ]\n" +
                    "}");
        }
        JSONArray accountsArray = ApiRequest.getArray(data, "user_ls");
        return new AccountListParser(accountsArray);
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> reqParams = new ArrayList<>();
        reqParams.add(new KeyValueParam("device_id", deviceId));

        // Two credentials give an array of two objects, each holding a bc_uid key and a bc_session
        // key.
        JSONArray sessionsJa = new JSONArray();
        // Any failure, including a null sessions list, is logged and swallowed. Elements already
        // put stay, so bc_data can be partial or the empty array "[]", and the request is still
        // built.
        try {
            for (AccountCredential credential : sessions) {
                JSONObject jo = new JSONObject();
                jo.put("bc_uid", credential.uid);
                jo.put("bc_session", credential.token);
                sessionsJa.put(jo);
            }
        } catch (Exception e) {
            LogUtil2.Logger.logError(e);
        }
        reqParams.add(new KeyValueParam("bc_data", sessionsJa.toString()));
        return reqParams;
    }

    @Override
    protected boolean isMockEnabled() {
        // Returning false keeps parseResponse working on the real server reply.
        return false;
    }
}
