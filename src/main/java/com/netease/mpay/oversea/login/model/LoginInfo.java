/*
 * Models the result of a login: identity, token, the chosen login type, the available types, a
 * bitmask of types already used (loginAccounts), and age, minor and device status. Instances come
 * either from LoginInfoBuilder or from fromBytes. The builder merges data from an earlier
 * LoginInfo with the same uid and then lets LoginTypeSelector pick a type. fromBytes reads a
 * ByteCipher-encoded string map written by toBytes, and keys it does not recognise survive the
 * round trip in extras. Several checks also read the shared session state from SdkContext, so
 * their answers depend on it as well as on the fields.
 */
package com.netease.mpay.oversea.login.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.ByteCipher;
import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInfo {

    public String uid;
    public String token;
    public String openId;
    public String nickname;
    public String isoCode = null;

    /**
     * loginType is the type in use; activeType is the one toBytes writes under key "7". The
     * constructor and applySelection always set both to the same value.
     */
    public LoginType loginType;

    public LoginType activeType;
    public ArrayList<LoginType> availableTypes;

    public String account;
    public String securityEmail = "";

    public String hydra = "";

    /**
     * Bitmask of login types already used for this uid, built from each type's flagMask through
     * LoginTypeSelector.addFlag and clearFlag.
     */
    public int loginAccounts;
    public String bindIdList;

    public boolean needRefresh = true;
    public int ageStatus = 2;
    public boolean hasLogout = false;

    public int minorStatus = 102;
    public boolean quickLoginEnabled = true;
    public int deviceStatus;

    /**
     * Map entries that fromBytes did not consume. toBytes writes them back first, so the known
     * keys override them.
     */
    private HashMap<String, String> extras;

    public boolean isValid() {
        // A LoginInfo saved while the device was not allowed had its token written as null, so it
        // fails this check after reloading.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
    }

    public boolean isReady() {
        // Reads the minor status from the shared session state, not from this object's minorStatus
        // field.
        return isValid() && SdkContext.getSessionState().getMinorStatus() == 101;
    }

    public boolean hasLoggedOut() {
        return hasLogout;
    }

    public boolean isAdult() {
        return ageStatus == 1;
    }

    public boolean isDeviceAllowed() {
        // Passes when deviceStatus is 0 or minorStatus is 101; when it fails, toBytes does not
        // write the token.
        return deviceStatus == 0 || minorStatus == 101;
    }

    public boolean hasMinorStatus() {
        return minorStatus != 102;
    }

    public void refreshType() {
        // Keeps the current loginType only if the session enables it and it appears in
        // availableTypes; a null or empty list accepts any type. Otherwise LoginTypeSelector picks
        // again.
        boolean useDefault = SdkContext.getSessionState().isLoginTypeEnabled(loginType);

        useDefault = useDefault && (availableTypes == null || availableTypes.isEmpty() || availableTypes.contains(loginType));

        LoginInfo.LoginTypeSelector.applySelection(LoginInfo.this, !useDefault);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("LoginInfo:\n");

        builder.append("uid:");
        builder.append(uid);
        builder.append("\n");

        builder.append("nikename:");
        builder.append(nickname);
        builder.append("\n");

        builder.append("type:");
        // loginType must be non-null here, or toString throws.
        builder.append(loginType.getCode());
        builder.append("\n");

        builder.append("token:");
        builder.append(token);
        builder.append("\n");

        builder.append("hydra:");
        builder.append(hydra);
        builder.append("\n");

        builder.append("login accounts:");
        builder.append(loginAccounts);
        builder.append("\n");

        builder.append("account:");
        builder.append(account);
        builder.append("\n");

        builder.append("securityEmail:");
        builder.append(securityEmail);
        builder.append("\n");

        builder.append("bindIDList:");
        builder.append(bindIdList);
        builder.append("\n");

        builder.append("needReFresh:");
        builder.append(needRefresh);
        builder.append("\n");

        builder.append("ageStatus:");
        builder.append(ageStatus);
        builder.append("\n");

        builder.append("minorStatus:");
        builder.append(minorStatus);
        builder.append("\n");

        builder.append("iso_code:");
        builder.append(isoCode);
        builder.append("\n");

        builder.append("deviceStatus:");
        builder.append(deviceStatus);
        builder.append("\n");

        builder.append("hasLogout:");
        builder.append(hasLogout);
        builder.append("\n");

        builder.append("quickLoginEnable:");
        builder.append(quickLoginEnabled);

        return builder.toString();
    }

    /**
     * Private, so only the builder and fromBytes create instances. A null or empty security email
     * becomes "", and extras starts empty.
     */
    private LoginInfo(String uid, String token, String openId, String account, String securityEmail, String hydra, LoginType type, String bindIdList, ArrayList<LoginType> availableTypes, int ageStatus, int minorStatus, int deviceStatus) {
        super();
        this.uid = uid;
        this.token = token;
        this.openId = openId;
        this.loginType = type;
        this.activeType = type;
        this.availableTypes = availableTypes;
        this.account = account;
        this.hydra = hydra;
        this.securityEmail = TextUtils.isEmpty(securityEmail) ? "" : securityEmail;
        this.bindIdList = bindIdList;
        this.extras = new HashMap<String, String>();
        this.ageStatus = ageStatus;
        this.minorStatus = minorStatus;
        this.deviceStatus = deviceStatus;
    }

    /**
     * Returns the JSON array stored under the decimal text of streamId; for example, streamId 3
     * with {"3":[1,2]} gives "[1,2]". Null input, a missing or non-array value, and malformed JSON
     * all give null.
     */
    public static String getJsonArray(int streamId, String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject root = new JSONObject(jsonString);
            JSONArray streams = root.optJSONArray(Integer.toString(streamId));
            if (streams == null) {
                return null;
            }
            return streams.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static LoginInfo fromBytes(byte[] bytes) {
        HashMap<String, String> map;
        try {
            map = (HashMap<String, String>) ByteCipher.decodeTyped((HashMap<String, Object>) ByteCipher.decode(bytes), String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }

        if (map.isEmpty()) {
            return null;
        }

        // Key "6" holds the available types as a nested encoded list of byte arrays, each holding
        // a decimal code as text. A failed cast leaves this null and the type list empty.
        ArrayList<byte[]> availables = null;

        try {
            String accountTypesStr = map.remove("6");
            if (accountTypesStr != null) {
                availables = (ArrayList<byte[]>) ByteCipher.decodeTyped((ArrayList<Object>) ByteCipher.decode(ByteCodec.decode(accountTypesStr)), byte[].class);
            }
        } catch (ClassCastException e) {
        }

        ArrayList<LoginType> availableTypes = new ArrayList<LoginType>();
        if (availables != null) {
            for (byte[] availableType : availables) {
                try {
                    // An entry whose text does not parse as a number, or which throws in fromCode,
                    // is skipped.
                    availableTypes.add(LoginType.fromCode(Integer.valueOf(new String(availableType))));
                } catch (Exception e) {
                    continue;
                }
            }
        }

        String needRefreshStr = map.remove("8");
        String typeStr = map.remove("7");
        String type2Str = map.remove("4");
        String loginAccountsStr = map.remove("10");
        String bindIdListStr = map.remove("11");
        String hasLogoutStr = map.remove("12");
        String nicknameStr = map.remove("13");
        String quickLoginEnabledStr = map.remove("14");
        String securityEmailStr = map.remove("15");
        String hydra = map.remove("18");

        // A missing key makes parseInt(null) throw, and the broad catch keeps the default: 2 for
        // age, 102 for minor and 0 for device.
        int ageStatus = 2;
        try {
            ageStatus = Integer.parseInt(map.remove("16"));
        } catch (Exception e) {
        }

        int minorStatus = 102;
        try {
            minorStatus = Integer.parseInt(map.remove("17"));
        } catch (Exception e) {
        }

        int deviceStatus = 0;
        try {
            deviceStatus = Integer.parseInt(map.remove("19"));
        } catch (Exception e) {
        }

        // Key "7" (the active type) wins, and key "4" is only a fallback; if neither is present,
        // the record is rejected.
        if (TextUtils.isEmpty(typeStr)) {
            typeStr = type2Str;
        }
        if (TextUtils.isEmpty(typeStr)) {
            return null;
        }

        // A non-numeric type or login-account count turns the whole result into null through the
        // NumberFormatException catch.
        LoginInfo localInfo;
        try {
            localInfo = new LoginInfo(map.remove("1"), map.remove("2"), map.remove("3"),
                    map.remove("5"), TextUtils.isEmpty(securityEmailStr) ? "" : securityEmailStr, !TextUtils.isEmpty(hydra) ? hydra : "", LoginType.fromCode(Integer.parseInt(typeStr)), bindIdListStr,
                    availableTypes, ageStatus, minorStatus, deviceStatus);

            // Keys still in the map were not consumed above and are kept as extras.
            localInfo.extras = map;

            // needRefresh is true when the value is missing or "1". hasLogout is true for any
            // non-empty value other than "0". quickLoginEnabled below is true only for exactly
            // "1", so a missing key 14 turns quick login off.
            localInfo.needRefresh = TextUtils.isEmpty(needRefreshStr) || needRefreshStr.equals("1");
            localInfo.hasLogout = !TextUtils.isEmpty(hasLogoutStr) && !hasLogoutStr.equals("0");

            if (!TextUtils.isEmpty(loginAccountsStr)) {
                localInfo.loginAccounts = Integer.parseInt(loginAccountsStr);
            }

            localInfo.nickname = nicknameStr;
            localInfo.quickLoginEnabled = !TextUtils.isEmpty(quickLoginEnabledStr) && quickLoginEnabledStr.equals("1");
            return localInfo;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (extras != null) {
            // Extras are copied first so the explicit keys below replace any extra with the same
            // name.
            map.putAll(extras);
        }

        map.put("1", uid);

        // The token is kept only when isDeviceAllowed() is true; otherwise key "2" is written as
        // null.
        map.put("2", isDeviceAllowed() ? token : null);

        map.put("3", openId);
        map.put("5", account);
        // activeType must be non-null; its code is what fromBytes reads back as the type.
        map.put("7", String.valueOf(activeType.getCode()));
        map.put("8", needRefresh ? "1" : "0");
        map.put("12", hasLogout ? "1" : "0");
        map.put("14", quickLoginEnabled ? "1" : "0");
        map.put("13", nickname);
        map.put("15", securityEmail);
        map.put("18", hydra);
        map.put("10", loginAccounts + "");
        map.put("16", ageStatus + "");
        map.put("17", minorStatus + "");
        map.put("19", deviceStatus + "");

        // bindIdList is left out when null, so fromBytes reads it back as null.
        if (bindIdList != null) {
            map.put("11", bindIdList);
        }

        ArrayList<byte[]> availables = new ArrayList<byte[]>();

        if (availableTypes != null) {
            for (LoginType availableType : availableTypes) {
                // Each type is saved as the bytes of its code's text, which is the format
                // fromBytes parses.
                availables.add(String.valueOf(availableType.getCode()).getBytes());
            }
        }

        if (loginType == LoginType.FACEBOOK && loginType == LoginType.GOOGLE && loginType == LoginType.GUEST) {
            map.put("4", String.valueOf(loginType.getCode()));
        } else {
            // Key "4" gets GUEST's code, replaced by the first FACEBOOK or GOOGLE entry in
            // availableTypes if there is one; fromBytes uses key "4" only when key "7" is empty.
            map.put("4", String.valueOf(LoginType.GUEST.getCode()));
            if (availableTypes != null)
                for (LoginType availableType : availableTypes) {
                    if (availableType == LoginType.FACEBOOK || availableType == LoginType.GOOGLE) {
                        map.put("4", String.valueOf(availableType.getCode()));
                        break;
                    }
                }
        }

        // The list is encoded, turned into a string by ByteCodec and nested under key "6",
        // mirroring the decoding in fromBytes.
        map.put("6", ByteCodec.encode(ByteCipher.encode(availables)));

        return ByteCipher.encode(map);
    }

    public static class LoginTypeSelector {

        /**
         * Among the session-enabled available types, prefers the first whose flagMask bits are all
         * set in loginAccounts, and otherwise the first enabled type. For example, with available
         * [A, B], both enabled, and loginAccounts equal to B's mask, A is taken first, then B's
         * flag matches and wins.
         */
        public static void applySelection(LoginInfo info, boolean shouldSelect) {
            if (null == info || !shouldSelect)
                return;

            LogUtil2.log("before:" + info.loginAccounts);

            LoginType match = LoginType.UNKNOWN;
            LoginType defaultMatch = null;
            for (LoginType type : info.availableTypes) {
                if (!SdkContext.getSessionState().isLoginTypeEnabled(type)) {
                    // The first disabled type is remembered as defaultMatch.
                    if (null == defaultMatch)
                        defaultMatch = type;
                    continue;
                }
                if (match == LoginType.UNKNOWN)
                    match = type;
                int flag = type.flagMask;
                if (flag != 0 && (info.loginAccounts & flag) == flag) {
                    match = type;
                    break;
                }
            }

            LogUtil2.log("after:" + info.loginAccounts);

            // If no available type is enabled, the first available type is used even though it is
            // disabled.
            if (match == LoginType.UNKNOWN && info.availableTypes != null && info.availableTypes.size() > 0) {
                match = info.availableTypes.get(0);
            }

            if (match == LoginType.UNKNOWN && null != defaultMatch && !TextUtils.isEmpty(info.token)) {
                match = defaultMatch;
            }

            // Both fields always end equal; an empty available list leaves both as UNKNOWN.
            info.loginType = match;
            info.activeType = info.loginType;
        }

        public static int clearFlag(int flags, LoginType clearType) {
            return updateFlags(flags, clearType, false);
        }

        public static int addFlag(int flags, LoginType addType) {
            return updateFlags(flags, addType, true);
        }

        /**
         * Only the type equal to modifyType changes the flags: its mask is ORed in to add, or
         * ANDed out with its complement to clear. For example, flags 0b0110 with a mask of 0b0010
         * cleared gives 0b0100, and a null modifyType leaves the flags unchanged.
         */
        private static int updateFlags(int flags, LoginType modifyType, boolean isAdd) {
            for (LoginType type : LoginType.values()) {
                if (modifyType == type) {
                    if (isAdd) {
                        flags |= type.flagMask;
                    } else {
                        flags &= ~type.flagMask;
                    }
                }
            }
            return flags;
        }
    }

    public static class LoginInfoBuilder {

        private LoginType type;

        private boolean shouldSelect;

        private LoginInfo originalInfo;
        private ArrayList<LoginType> availableTypes;

        private int ageStatus;
        private int minorStatus;
        private int deviceStatus;

        private LoginType forcedType;

        private String uid;
        private String token;
        private String openId;
        private String account;
        private String isoCode;

        private String nickname;
        private String securityEmail;
        private String hydra;
        private String bindIdList;

        private boolean quickLoginEnabled = true;

        /**
         * A null type becomes UNKNOWN and a null list becomes an empty list. Reselection is
         * requested when the given type is UNKNOWN and there is more than one available type, or
         * when the list is non-empty but lacks the type. quickLoginEnabled is unboxed, so it must
         * not be null.
         */
        public LoginInfoBuilder(String uid, String token, String openId, String account, LoginType type, String bindIdList, ArrayList<LoginType> availableTypes, Boolean quickLoginEnabled) {
            super();
            this.uid = uid;
            this.token = token;
            this.openId = openId;
            this.account = account;
            this.availableTypes = availableTypes == null ? new ArrayList<LoginType>() : availableTypes;
            this.bindIdList = bindIdList;
            this.type = type == null ? LoginType.UNKNOWN : type;

            this.ageStatus = 2;
            this.minorStatus = 102;

            shouldSelect = type == LoginType.UNKNOWN && this.availableTypes.size() > 1 || (!this.availableTypes.isEmpty() && !this.availableTypes.contains(this.type));

            this.quickLoginEnabled = quickLoginEnabled;
        }

        public LoginInfoBuilder setAgeStatus(int ageStatus) {
            this.ageStatus = ageStatus;
            return this;
        }

        public LoginInfoBuilder setDeviceStatus(int deviceStatus) {
            this.deviceStatus = deviceStatus;
            return this;
        }

        public LoginInfoBuilder setMinorStatus(int minorStatus) {
            this.minorStatus = minorStatus;
            return this;
        }

        public LoginInfoBuilder setSecurityEmail(String securityEmail) {
            this.securityEmail = TextUtils.isEmpty(securityEmail) ? "" : securityEmail;
            return this;
        }

        public LoginInfoBuilder applyLoginType(com.netease.mpay.oversea.platform.LoginType loginScene) {
            // Bind, API bind and inherit-login scenes always request reselection; other scenes
            // keep the earlier decision.
            if (com.netease.mpay.oversea.platform.LoginType.BIND_USER == loginScene || com.netease.mpay.oversea.platform.LoginType.API_BIND == loginScene || com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN == loginScene) {
                shouldSelect = true;
            }
            return this;
        }

        /**
         * 根据原始对象来设置内部条目
         */
        public LoginInfoBuilder setOriginalInfo(LoginInfo originalInfo) {
            this.originalInfo = originalInfo;
            return this;
        }

        public LoginInfoBuilder setIsoCode(String isoCode) {
            this.isoCode = isoCode;
            return this;
        }

        public LoginInfoBuilder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public LoginInfoBuilder setHydra(String hydra) {
            this.hydra = hydra;
            return this;
        }

        public LoginInfoBuilder setForcedType(LoginType forcedType) {
            this.forcedType = forcedType;
            return this;
        }

        private void applyOriginal(LoginInfo info) {
            if (null == info)
                return;

            // Earlier data is merged only when originalInfo has the same non-empty uid; otherwise
            // the bitmask starts with just the new type's flag.
            if (null == originalInfo || TextUtils.isEmpty(originalInfo.uid) || !originalInfo.uid.equals(info.uid)) {
                info.loginAccounts = LoginTypeSelector.addFlag(info.loginAccounts, info.loginType);
                return;
            }

            // Earlier extras are copied in before the forced-type handling, so a FACEBOOK forced
            // type clears them again straight away.
            info.extras.putAll(originalInfo.extras);
            if (null != forcedType) {
                if (LoginType.FACEBOOK == forcedType) {
                    // 移除掉 extras 中以前登陆的数据
                    if (info.extras != null) {
                        info.extras.clear();
                    }
                }

                // With a forced type, the earlier refresh flag is kept if the earlier type
                // differs, and the forced type's flag is removed from the earlier bitmask.
                if (originalInfo.loginType != forcedType) {
                    info.needRefresh = originalInfo.needRefresh;
                }
                info.loginAccounts = LoginTypeSelector.clearFlag(originalInfo.loginAccounts, forcedType);
                return;
            }

            info.loginAccounts = originalInfo.loginAccounts;
            // With the same uid and no forced type, a changed type adds its flag to the earlier
            // bitmask. An unchanged type keeps the bitmask and also takes the earlier nickname.
            if (originalInfo.loginType != info.loginType) {
                info.loginAccounts = LoginTypeSelector.addFlag(originalInfo.loginAccounts, info.loginType);
                return;
            }

            info.nickname = originalInfo.nickname;
        }

        public LoginInfo build() {
            LoginInfo info = new LoginInfo(uid, token, openId, account, securityEmail, hydra, type, bindIdList, availableTypes, ageStatus, minorStatus, deviceStatus);
            info.quickLoginEnabled = quickLoginEnabled;
            info.nickname = nickname;
            info.isoCode = isoCode;

            // applyOriginal must run first, because it sets loginAccounts, which applySelection
            // reads to pick the type.
            applyOriginal(info);

            LoginTypeSelector.applySelection(info, shouldSelect);

            return info;
        }
    }
}
