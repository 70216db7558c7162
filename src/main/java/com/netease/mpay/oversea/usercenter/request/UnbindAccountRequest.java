/*
 * Asks the server to unbind one login type from a user, sending device id, token, user id and the
 * type's numeric code. It parses the user object that comes back into an UnbindAccountResult. That
 * result carries the account name, the remaining bound login types and the bound ids as JSON text,
 * and UnbindTask then uses it to rebuild the stored LoginInfo.
 */
package com.netease.mpay.oversea.usercenter.request;

import android.content.Context;

import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnbindAccountRequest extends ApiRequest<UnbindAccountResult> {
    private String userId;
    private String token;
    private int type;
    private String deviceId;

    public UnbindAccountRequest(String deviceId, String userId, String token, int type) {
        super(1, "/api/users/unbind");
        this.userId = userId;
        this.token = token;
        this.type = type;
        this.deviceId = deviceId;
    }

    @Override
    protected UnbindAccountResult parseResponse(Context context, JSONObject resp) throws JSONException {
        JSONObject user = getObject(resp, "user");
        JSONArray boundTypes = getArray(user, "bound_account_types");
        // UNKNOWN's extra codes are cleared before any code from this response is mapped through
        // fromCode.
        LoginType.UNKNOWN.clearExtraCodes();
        ArrayList<LoginType> loginTypes = new ArrayList<LoginType>();
        if (boundTypes != null) {
            for (int index = 0; index < boundTypes.length(); ++index) {
                int code = boundTypes.getInt(index);
                LoginType type = LoginType.fromCode(code);
                // Each unrecognised code removes the earlier UNKNOWN before appending a new one,
                // so the list keeps at most one UNKNOWN, placed after the last unknown code. For
                // example, codes known A, unknown X, known B, unknown Y step through [A], [A,U],
                // [A,U,B], [A,B] and end as [A,B,U].
                if (LoginType.UNKNOWN == type) {
                    loginTypes.remove(LoginType.UNKNOWN);
                    loginTypes.add(type);
                } else {
                    loginTypes.add(type);
                }
            }
        }

        // bound_account_ids is optional. When present it is kept as its JSON text, and when absent
        // as null.
        JSONObject boundIdsObj = optObject(user, "bound_account_ids");
        String ids = boundIdsObj != null ? boundIdsObj.toString() : null;

        return new UnbindAccountResult(getString(user, "account"), ids, loginTypes);
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("token", token));
        params.add(new KeyValueParam("user_id", userId));
        // The int code is sent as its decimal string.
        params.add(new KeyValueParam("type", "" + type));
        return params;
    }
}
