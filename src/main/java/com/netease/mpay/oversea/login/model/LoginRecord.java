/*
 * Holds a remembered login (uid, account, token, type, minor and age status, and the quick-login
 * flag) and converts it to and from a ByteCipher-encoded string map with keys "1" to "7". Keys it
 * does not know are kept in extras and written back, so they round-trip unchanged. fromBytes
 * substitutes defaults for missing or bad fields rather than failing. It returns null only when
 * the cast fails or the map is null or empty.
 */
package com.netease.mpay.oversea.login.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ByteCipher;

import java.util.HashMap;

public class LoginRecord {
    public String uid;
    public String account;
    public String token;

    public LoginType type;
    public int minorStatus;
    public int ageStatus;
    public boolean quickLoginEnabled;

    public HashMap<String, String> extras;

    public LoginRecord(String uid, String account, String token, int minorStatus, int ageStatus, LoginType type, boolean quickLoginEnabled) {
        super();
        this.uid = uid;
        this.account = account;
        this.type = type;
        this.token = token;
        this.quickLoginEnabled = quickLoginEnabled;
        this.minorStatus = minorStatus;
        this.ageStatus = ageStatus;
        extras = new HashMap<String, String>();
    }

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (extras != null) {
            // Extras go in first so the known keys below overwrite any clash; type must be
            // non-null for getCode.
            map.putAll(extras);
        }

        map.put("4", uid);
        map.put("1", account);
        map.put("3", token);
        map.put("2", String.valueOf(type.getCode()));
        map.put("5", quickLoginEnabled ? "1" : "0");
        map.put("7", ageStatus + "");
        map.put("6", minorStatus + "");
        return ByteCipher.encode(map);
    }

    @SuppressWarnings("unchecked")
    public static LoginRecord fromBytes(byte[] bytes) {
        HashMap<String, String> map;

        try {
            map = (HashMap<String, String>) ByteCipher.decodeTyped((HashMap<String, Object>) ByteCipher.decode(bytes), String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }

        if (map == null || map.isEmpty()) {
            return null;
        }

        LoginRecord record;

        boolean quickLoginEnabled = false;
        String quickLoginEnabledStr = map.remove("5");
        // Quick login is on for any non-empty value except "0"; a missing key means off.
        if (!TextUtils.isEmpty(quickLoginEnabledStr) && !quickLoginEnabledStr.equals("0")) {
            quickLoginEnabled = true;
        }

        String typeStr = map.remove("2");
        String minorStatusStr = map.remove("6");
        String ageStatusStr = map.remove("7");

        // A missing or unparsable type stays UNKNOWN instead of rejecting the record; for example,
        // "x" keeps UNKNOWN.
        LoginType type = LoginType.UNKNOWN;
        if (!TextUtils.isEmpty(typeStr)) {
            try {
                int typeInt = Integer.parseInt(typeStr);
                type = LoginType.fromCode(typeInt);
            } catch (Exception e) {
            }
        }
        // The defaults 102 and 2 cover both missing and non-numeric values; for example, "abc"
        // gives a minor status of 102.
        int minorStatus = 102;
        if (!TextUtils.isEmpty(minorStatusStr)) {
            try {
                minorStatus = Integer.parseInt(minorStatusStr);
            } catch (Exception e) {
                minorStatus = 102;
            }

        }

        int ageStatus = 2;
        if (!TextUtils.isEmpty(ageStatusStr)) {
            try {
                ageStatus = Integer.parseInt(ageStatusStr);
            } catch (Exception e) {
                ageStatus = 2;
            }
        }

        // uid, account and token are null when their keys are absent, and the map entries still
        // left become extras.
        record = new LoginRecord(map.remove("4"), map.remove("1"), map.remove("3"), minorStatus, ageStatus, type, quickLoginEnabled);
        record.extras = map;

        return record;
    }
}
