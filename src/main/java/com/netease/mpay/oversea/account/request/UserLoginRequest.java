/*
 * Performs a platform login or bind and parses the returned user into an AccountInfo2. The API
 * path comes from the platform inside LoginParams unless a path is passed in. The constructor
 * copies client id, client secret, scene and origin user id from the same LoginParams. buildParams
 * turns those values into fields and picks the credential key names by scene and platform.
 * parseUser and parseUserString are static, so they also work on a reply without a request object.
 */
package com.netease.mpay.oversea.account.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.widget.LogUtil2;

public class UserLoginRequest extends ApiRequest<AccountInfo2> {

    private String deviceId;
    /**
     * Copied from loginData.clientSecret; sent only in bind scenes.
     */
    private String token;
    /**
     * Copied from loginData.clientId; sent only in bind scenes, alongside token.
     */
    private String userId;
    protected LoginParams loginData;
    private LoginType scene;
    private String originUserId;

    /**
     * Null data gives an empty path; otherwise the platform's apiPath is used.
     */
    public UserLoginRequest(String did, LoginParams data) {
        this(
                did,
                data,
                data != null ? data.platform.apiPath : "");
    }

    public UserLoginRequest(String did, LoginParams data, String url) {
        // A null or empty url becomes an empty path.
        super(1, TextUtils.isEmpty(url) ? "" : url);
        this.loginData = data;
        // With null data, every copied field stays null, including deviceId.
        if (data != null) {
            this.token = loginData.clientSecret;
            this.userId = loginData.clientId;
            this.scene = loginData.callback;
            this.deviceId = did;
            this.originUserId = loginData.redirectUri;
            LogUtil2.Logger.log("LoginQuest--> LoginData not null ");
        }
        LogUtil2.Logger.log("LoginQuest--> devid:" + this.deviceId);
    }

    /**
     * loginData must be non-null, because its platform is set on the parsed user.
     */
    @Override
    protected AccountInfo2 parseResponse(Context context, JSONObject data) throws JSONException {
        AccountInfo2 info2 = parseUser(data);
        info2.setLoginType(this.loginData.platform);
        return info2;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("device_id", deviceId));
        LogUtil2.Logger.log("LoginQuest--> devid:" + this.deviceId);

        if (loginData != null) {
            params.addAll(loginData.extraParams);
        }
        // Credentials are sent only in a bind scene with both id and token present. For the
        // NT_PASSPORT_UPDATE platform the keys are user_id and token; for any other platform they
        // are bind_user_id and bind_user_token. For example, a BIND_USER scene on any other
        // platform sends bind_user_id and bind_user_token.
        if (LoginType.isBindType(scene) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
            if (loginData != null && com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT_UPDATE == loginData.platform) {
                params.add(new KeyValueParam("user_id", userId));
                params.add(new KeyValueParam("token", token));
            } else {
                params.add(new KeyValueParam("bind_user_id", userId));
                params.add(new KeyValueParam("bind_user_token", token));
            }
        }
        // Scenes with an empty tag send no scene field.
        if (scene != null && !TextUtils.isEmpty(scene.tag)) {
            params.add(new KeyValueParam("scene", scene.tag));
        }

        if (!TextUtils.isEmpty(originUserId)) {
            params.add(new KeyValueParam("origin_user_id", originUserId));
        }

        String isoCode = SdkContext.getSettings().gameIsoCode;
        if (!TextUtils.isEmpty(isoCode)) {
            params.add(new KeyValueParam("game_iso_code", isoCode));
        }

        // Both values must be non-empty. state is sent as iso_code and scope as birthday, after
        // game_iso_code.
        if (loginData != null && !TextUtils.isEmpty(loginData.scope) && !TextUtils.isEmpty(loginData.state)) {
            params.add(new KeyValueParam("iso_code", loginData.state));
            params.add(new KeyValueParam("birthday", loginData.scope));
        }
        return params;
    }

    /**
     * Same field sources and defaults as the user parser in SkipBindRequest, but public, so other
     * code can call it.
     */
    public static AccountInfo2 parseUser(JSONObject jo) throws JSONException {
        JSONObject account = ApiRequest.getObject(jo, "user");
        JSONArray boundTypes = ApiRequest.getArray(account, "bound_account_types");
        ArrayList<com.netease.mpay.oversea.login.model.LoginType> types = new ArrayList<>();
        // Runs once per parse, before fromCode sees this reply's codes.
        com.netease.mpay.oversea.login.model.LoginType.UNKNOWN.clearExtraCodes();
        if (boundTypes != null) {
            for (int i = 0; i < boundTypes.length(); i++) {
                com.netease.mpay.oversea.login.model.LoginType t = com.netease.mpay.oversea.login.model.LoginType.fromCode(boundTypes.getInt(i));
                // Only one UNKNOWN survives. [a, x] with x unknown gives [A, U]. [x, a, y] with x
                // and y unknown goes [U], [U, A], [A, U].
                if (com.netease.mpay.oversea.login.model.LoginType.UNKNOWN == t) {
                    // UNKNOWN 只保留一项，放在末尾
                    types.remove(com.netease.mpay.oversea.login.model.LoginType.UNKNOWN);
                    types.add(t);
                } else {
                    types.add(t);
                }
            }
        }

        JSONObject boundAccounts = ApiRequest.optObject(account, "bound_account_ids");
        String boundAccountsString = null;
        if (boundAccounts != null) {
            boundAccountsString = boundAccounts.toString();
        }

        String bindNotice = jo.optString("confirm_message");
        // notify_guest_bind and unknown_bind_guide are merged below by taking the larger value;
        // both default to 0.
        int bindNoticeCount = account.optInt("notify_guest_bind", 0);
        int showBindGuide = account.optInt("unknown_bind_guide", 0);
        int minorStatus = account.optInt("minor_status", 0);
        // age_status defaults to 2 when absent, unlike the other counters, which default to 0.
        int ageStatus = account.optInt("age_status", 2);
        int needBindEmail = account.optInt("need_bind_email", 0);
        int deviceCheck = account.optInt("device_status", 0);
        String isoCode = account.optString("iso_code", "");
        String restoreTips = jo.optString("restore_tips");
        String secruityEmail = "";
        // A missing email and a JSON-null email both leave the field empty.
        if (!account.isNull("security_email")) {
            secruityEmail = account.optString("security_email", "");
        }

        AccountInfo2 user = new AccountInfo2(
                ApiRequest.getString(account, "id"),
                ApiRequest.getString(account, "account"),
                ApiRequest.getString(account, "login_token"),
                ApiRequest.getString(account, "token"),
                secruityEmail,
                bindNotice,
                boundAccountsString,
                Math.max(bindNoticeCount, showBindGuide),
                types,
                ApiRequest.getBoolean(account, "quick_login_enable"),
                minorStatus,
                isoCode,
                ageStatus,
                needBindEmail,
                deviceCheck
        ).setTag(restoreTips);
        return user;
    }

    /**
     * Returns null for empty text, and also, after logging, for text that fails to parse. The text
     * must hold a JSON object at its top level.
     */
    public static AccountInfo2 parseUserString(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONObject jo = (JSONObject) new JSONTokener(data).nextValue();
            return parseUser(jo);
        } catch (JSONException e) {
            LogUtil2.Logger.logError(e);
        }
        return null;
    }

}
