/*
 * Holds one saved login account as public fields and converts it between a LoginInfo, a JSON
 * object and a JSON string. fromLoginInfo creates an entry, updateFrom merges a later login for
 * the same uid, toJsonString gives the stored form, fromJson reads it back, and toLoginInfo turns
 * an entry into a LoginInfo again. The JSON field names live in CacheKeys and are shared by toJson
 * and the JSON constructor, which fills defaults for missing fields. The invalid flag records
 * whether an entry came from usable data.
 */
package com.netease.mpay.oversea.login.cache;

import android.text.TextUtils;

import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;

import org.json.JSONObject;

public class LoginCache {
    /**
     * Starts true; only fromLoginInfo, or a JSON entry with a non-empty sdkUid and a loginType,
     * clears it.
     */
    private boolean invalid = true;

    public long timestamp;
    public int loginType;
    public String sdkUid;
    public String sdkToken;
    public String account;
    public String roleName;
    public String serverName;
    public String nickName;
    public String bindIds;
    public int age;
    public int deviceStatus;
    public String hydraAccountId;
    /**
     * Equal to sdkUid after fromLoginInfo or a JSON parse; AccountHistory uses it as the map key.
     */
    public String accountKey;
    public boolean enable;

    /**
     * Used by fromLoginInfo before it fills the fields, and by fromJson as the blank fallback
     * whose accountKey stays null.
     */
    private LoginCache() {
        invalid = true;
    }

    /**
     * Returns null for a null LoginInfo or empty uid. Role and server start as "--", age comes
     * from ageStatus, and timestamp is the creation time in milliseconds.
     */
    public static LoginCache fromLoginInfo(LoginInfo loginInfo) {
        if(loginInfo == null || TextUtils.isEmpty(loginInfo.uid)) {
            return null;
        }
        LoginCache loginCache = new LoginCache();
        loginCache.loginType = loginInfo.loginType.getCode();
        loginCache.sdkUid = loginInfo.uid;
        loginCache.sdkToken = loginInfo.token;
        loginCache.nickName = loginInfo.nickname;
        loginCache.bindIds = loginInfo.bindIdList;
        loginCache.account = loginInfo.account;
        loginCache.accountKey = loginInfo.uid;
        loginCache.enable = loginInfo.quickLoginEnabled;
        loginCache.age = loginInfo.ageStatus;

        loginCache.hydraAccountId = loginInfo.hydra;
        loginCache.timestamp = System.currentTimeMillis();
        loginCache.invalid = false;
        loginCache.deviceStatus = loginInfo.deviceStatus;
        loginCache.setRoleAndServer(null, null);
        return loginCache;
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Gives an empty string when toJson fails.
     */
    public String toJsonString() {
        JSONObject jsonObject = toJson();
        if(jsonObject == null) {
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Returns null if any put throws; the names written must match those the JSON constructor
     * reads.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CacheKeys.loginTypeKey, this.loginType);
            jsonObject.put(CacheKeys.timestampKey, this.timestamp);
            jsonObject.put(CacheKeys.sdkUidKey, this.sdkUid);
            jsonObject.put(CacheKeys.sdkTokenKey, this.sdkToken);
            jsonObject.put(CacheKeys.accountKey, this.account);
            jsonObject.put(CacheKeys.roleNameKey, this.roleName);
            jsonObject.put(CacheKeys.serverNameKey, this.serverName);
            jsonObject.put(CacheKeys.enableKey, this.enable);
            jsonObject.put(CacheKeys.nickNameKey, this.nickName);
            jsonObject.put(CacheKeys.bindIdsKey, this.bindIds);
            jsonObject.put(CacheKeys.ageKey, this.age);
            jsonObject.put(CacheKeys.deviceStatusKey, deviceStatus);
            jsonObject.put(CacheKeys.hydraAccountIdKey, hydraAccountId);
            return jsonObject;
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Merges only when loginInfo carries this entry's uid; otherwise nothing changes. Age, role
     * and server are never touched here.
     */
    public void updateFrom(LoginInfo loginInfo) {
        if(loginInfo == null || TextUtils.isEmpty(loginInfo.uid)) {
            return;
        }
        if(loginInfo.uid.equals(this.sdkUid)) {
            loginType = loginInfo.loginType.getCode();
            if(!TextUtils.isEmpty(loginInfo.token)) {
                sdkToken = loginInfo.token;
            }
            // Checked after the token copy, so an invalid LoginInfo leaves the token null even if
            // it brought a new one.
            if(!loginInfo.isValid()) {
                sdkToken = null;
            }
            // bindIds, enable, hydra id and device status are overwritten even with empty values,
            // unlike account and nickname, which keep the old value.
            bindIds = loginInfo.bindIdList;
            if(!TextUtils.isEmpty(loginInfo.account)) {
                account = loginInfo.account;
            }
            if(!TextUtils.isEmpty(loginInfo.nickname)) {
                nickName = loginInfo.nickname;
            }
            enable = loginInfo.quickLoginEnabled;
            hydraAccountId = loginInfo.hydra;
            deviceStatus = loginInfo.deviceStatus;
            timestamp = System.currentTimeMillis();
        }
    }
    /**
     * Missing fields default to "--" for role and server, true for enable, 2 for age, 0 for device
     * status and -99 as a marker for loginType; optString without a fallback gives an empty
     * string.
     */
    private LoginCache(JSONObject jsonObject) {
        invalid = true;


        timestamp = jsonObject.optLong(CacheKeys.timestampKey);
        loginType = jsonObject.optInt(CacheKeys.loginTypeKey, -99);

        sdkUid = jsonObject.optString(CacheKeys.sdkUidKey);
        sdkToken = jsonObject.optString(CacheKeys.sdkTokenKey);

        roleName = jsonObject.optString(CacheKeys.roleNameKey,"--");
        serverName = jsonObject.optString(CacheKeys.serverNameKey, "--");
        nickName = jsonObject.optString(CacheKeys.nickNameKey);
        bindIds = jsonObject.optString(CacheKeys.bindIdsKey, "");
        account = jsonObject.optString(CacheKeys.accountKey, "");
        enable = jsonObject.optBoolean(CacheKeys.enableKey, true);
        age = jsonObject.optInt(CacheKeys.ageKey, 2);
        deviceStatus = jsonObject.optInt(CacheKeys.deviceStatusKey, 0);
        hydraAccountId = jsonObject.optString(CacheKeys.hydraAccountIdKey, "");

        //以sdkUid作为accountKey，sdkUid为空或缺少loginType时标记为无效
        accountKey = sdkUid;
        invalid = TextUtils.isEmpty(accountKey) || loginType == -99;
    }

    /**
     * Any parse failure, a null string included, returns a blank invalid entry, never null.
     */
    public static LoginCache fromJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            return new LoginCache(jsonObject);
        } catch (Exception e) {
            return new LoginCache();
        }
    }

    /**
     * A stored code no constant carries, such as -99, resolves through LoginType.fromCode to
     * UNKNOWN and rebinds UNKNOWN's code to it.
     */
    public LoginInfo toLoginInfo() {
        return new LoginInfo.LoginInfoBuilder(this.sdkUid, this.sdkToken, null, this.account, LoginType.fromCode(this.loginType), this.bindIds,null, true)
                .setHydra(hydraAccountId)
                .setDeviceStatus(deviceStatus)
                .setNickname(nickName)
                .build();
    }

    /**
     * Names of the persisted JSON fields; changing one stops that field being read back from
     * entries already stored.
     */
    private static class CacheKeys {
        public static String  timestampKey = "timestamp";
        public static String loginTypeKey = "loginType";
        public static String sdkUidKey = "sdkUid";
        public static String sdkTokenKey = "sdkToken";
        public static String roleNameKey = "roleName";
        public static String serverNameKey = "serverName";
        public static String nickNameKey = "nickName";
        public static String bindIdsKey = "bindIds";
        public static String accountKey = "account";
        public static String enableKey = "enable";
        public static String ageKey = "age";
        public static String deviceStatusKey = "device_status";
        public static String hydraAccountIdKey = "hydra_account_id";


    }

    /**
     * Server comes before role in the arguments; a null or empty value becomes "--".
     */
    public void setRoleAndServer(String serverName, String roleName) {
        this.roleName = TextUtils.isEmpty(roleName) ? "--" : roleName;
        this.serverName = TextUtils.isEmpty(serverName) ? "--" : serverName;
    }
}
