/*
 * Holds a locally remembered account (uid, account name, type, minor status and age status) and
 * converts it to and from a ByteCipher-encoded string map keyed "0" to "4". Numbers are written as
 * decimal text. fromBytes fills in defaults for missing or bad status fields. It returns null when
 * decoding fails, when the map is empty, and for any account whose minor status is not 102.
 */
package com.netease.mpay.oversea.login.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ByteCipher;

import java.util.HashMap;

public final class LocalAccount {
    public String uid;
    public String account;
    public int type = 0;
    public int minorStatus = 102;
    public int ageStatus = 2;

    public LocalAccount(String uid, String account, int type, int minorStatus, int ageStatus) {
        super();
        this.uid = uid;
        this.account = account;
        this.type = type;
        this.minorStatus = minorStatus;
        this.ageStatus = ageStatus;
    }

    /**
     * Used only by fromBytes, which assigns every field itself.
     */
    private LocalAccount() {
    }

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("1", account);
        map.put("2", Integer.toString(type));
        map.put("0", uid);
        map.put("3", Integer.toString(minorStatus));
        map.put("4", Integer.toString(ageStatus));

        return ByteCipher.encode(map);
    }

    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("LocalAccount:{");
        sBuilder.append("account:");
        sBuilder.append(account);
        sBuilder.append(",");

        sBuilder.append("type:");
        sBuilder.append(type);
        sBuilder.append(",");

        sBuilder.append("minorStatus:");
        sBuilder.append(minorStatus);
        sBuilder.append(",");

        sBuilder.append("ageStatus:");
        sBuilder.append(ageStatus);
        sBuilder.append("}");
        // The text leaves out uid and ends with a newline.
        sBuilder.append("\n");
        return sBuilder.toString();
    }

    @SuppressWarnings("unchecked")
    public static LocalAccount fromBytes(byte[] bytes) {
        LocalAccount account;
        HashMap<String, String> map;

        try {
            map = (HashMap<String, String>) ByteCipher.decodeTyped((HashMap<String, Object>) ByteCipher.decode(bytes), String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }

        if (map == null || map.isEmpty()) {
            return null;
        }

        account = new LocalAccount();

        String typeStr = map.remove("2");
        // An empty type becomes 0, but non-numeric type text is not caught here, so the
        // NumberFormatException leaves fromBytes. The status fields below catch their parse errors
        // instead.
        account.type = !TextUtils.isEmpty(typeStr) ? Integer.parseInt(typeStr) : 0;

        // 这两个字段有可能是空的
        int minorStatus = 0;
        int ageStatus = 0;

        String ageStatusStr = map.remove("4");
        String minorStatusStr = map.remove("3");
        // A missing or unparsable minor status becomes 102, and the age status below becomes 2,
        // the same values as the field initializers.
        if (!TextUtils.isEmpty(minorStatusStr)) {
            try {
                minorStatus = Integer.parseInt(minorStatusStr);
            } catch (Exception e) {
                minorStatus = 102;
            }
        } else {
            minorStatus = 102;
        }

        if (TextUtils.isEmpty(ageStatusStr)) {
            ageStatus = 2;
        } else {
            try {
                ageStatus = Integer.parseInt(ageStatusStr);
            } catch (Exception e) {
                ageStatus = 2;
            }
        }

        account.account = map.remove("1");
        account.uid = map.remove("0");
        account.minorStatus = minorStatus;
        account.ageStatus = ageStatus;
        // Only accounts whose minor status is 102 are returned. For example, a stored "101" parses
        // successfully, but the method then returns null.
        if (minorStatus != 102) {
            return null;
        }

        return account;
    }
}
