/*
 * Fetches the current user's details and turns the reply into a LoginState. buildParams sends the
 * device id, user id and token, plus alias fields when withAlias was given a linked account.
 * parseResponse reads the "user" object: the security email, the link account status, and each
 * bound account keyed by a numeric login type code. Each bound account is recorded with its
 * nickname, email verification flag and passport type, and its id strings are also gathered.
 */
package com.netease.mpay.oversea.account.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.link.LinkAccountInfo;
import com.netease.mpay.oversea.login.model.LoginType;

public class UserInfoRequest extends ApiRequest<LoginState> {

    String deviceId;
    String userId;
    String token;

    boolean aliasEnabled = false;
    int aliasType;
    String authCode;
    String playerId;

    public UserInfoRequest(String deviceId, String userId, String token) {
        super(0, "/api/games/user/info");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    /**
     * Returns the same instance for chaining; a null account only clears the flag and keeps any
     * earlier alias values, which then stop being sent.
     */
    public UserInfoRequest withAlias(LinkAccountInfo linkAccount) {
        if (linkAccount != null) {
            aliasEnabled = true;
            authCode = linkAccount.authCode;
            aliasType = linkAccount.platform.getCode();
            playerId = linkAccount.playerId;
        } else {
            aliasEnabled = false;
        }
        return this;
    }

    @Override
    protected LoginState parseResponse(Context context, JSONObject resp) throws JSONException {
        JSONObject user = resp.optJSONObject("user");
        JSONObject boundAccounts = user != null ? user.optJSONObject("bound_accounts") : null;
        JSONObject boundAccountIds = new JSONObject();

        LoginState credential = new LoginState();
        // The security email goes into errorMessage; a missing or JSON null value becomes ""
        // instead of the text "null".
        if (user != null && !user.isNull("security_email")) {
            credential.errorMessage = user.optString("security_email", "");
        } else {
            credential.errorMessage  = "";
        }
        JSONObject linkAccountInfo = user != null ? user.optJSONObject("link_account_info") : null;
        if (linkAccountInfo != null) {
            // A link account block without a status is recorded as status -1.
            int status = linkAccountInfo.optInt("status", -1);
            String msg = linkAccountInfo.optString("msg");
            credential.accountList = new LoginState.CodeMessage(status, msg);
        }
        if (boundAccounts != null) {
            Iterator<String> keys = boundAccounts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                int code;
                try {
                    // Keys that are not integers, such as "abc", are skipped along with their
                    // account data.
                    code = Integer.parseInt(key);
                } catch (Throwable e) {
                    continue;
                }
                JSONObject accountInfo = boundAccounts.optJSONObject(key);
                final String nickname = accountInfo != null ? accountInfo.optString("nickname") : null;
                // Any non-zero email_verified counts as verified; a missing value counts as not
                // verified.
                boolean emailVerified = accountInfo != null && accountInfo.optInt("email_verified", 0) != 0;
                int passportType = accountInfo != null ? accountInfo.optInt("passport_type", 0) : 0;
                JSONArray accountIds = accountInfo != null ? accountInfo.optJSONArray("ids") : null;
                if (accountIds != null) {
                    // boundAccountIds grows across the loop: if key "1" is read before key "3",
                    // the first putType call gets {"1":[...]} and the second gets both entries.
                    // The key order is whatever the JSON object's iterator gives.
                    boundAccountIds.put(key, accountIds);
                    for (int i = 0; i < accountIds.length(); i++) {
                        // Ids from every bound account are added to the same typeNames list.
                        credential.typeNames.add(accountIds.getString(i));
                    }
                }
                    // Called for every numeric key, even one with no account object or no ids, in
                    // which case defaults are used for the entry.
                    credential.putType(LoginType.fromCode(code), boundAccountIds.toString(), new LoginState.LoginEntry(
                            nickname, emailVerified, passportType));
            }
        }
        return credential;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("user_id", userId));
        params.add(new KeyValueParam("token", token));

        // The alias parameters are sent only after withAlias was given a non-null linked account.
        if (aliasEnabled) {
            params.add(new KeyValueParam("alias_type", String.valueOf(aliasType)));
            params.add(new KeyValueParam("auth_code", authCode));
            params.add(new KeyValueParam("player_id", playerId));
        }
        return params;
    }

}
