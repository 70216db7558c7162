/*
 * Records, for each login type, the name and level of the linked account. typeOrder keeps
 * insertion order, and currentUid holds the uid from the latest putType call. Lookups go through
 * typeMap and return null or false for types never added.
 */
package com.netease.mpay.oversea.account.model;

import com.netease.mpay.oversea.data.ApiResult;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginState extends ApiResult {
    public HashMap<LoginType, LoginEntry> typeMap = new HashMap<>();
    public ArrayList<LoginType> typeOrder = new ArrayList<>();
    public ArrayList<String> typeNames = new ArrayList<>();
    public String currentUid = "";
    public String errorMessage = "";
    public CodeMessage accountList = null;

    public static class CodeMessage {
        public String message;

        public CodeMessage(int code, String message) {
            this.message = message;
        }
    }

    public static class LoginEntry {
        public String name;
        public int level;

        public LoginEntry(String name, boolean isCertified, int level) {
            this.name = name;
            this.level = 0;
            this.level = level;
        }
    }

    /**
     * Adding a type again replaces its map entry but appends it to typeOrder once more, so
     * typeOrder can hold repeats. The uid always reflects the most recent call.
     */
    public void putType(LoginType type, String uid, LoginEntry entry) {
        typeMap.put(type, entry);
        typeOrder.add(type);
        currentUid = uid;
    }

    public boolean hasType(LoginType type) {
        return typeMap != null && typeMap.get(type) != null;
    }

    public String getAccountName(LoginType type) {
        LoginEntry entry = typeMap != null ? typeMap.get(type) : null;
        return entry != null ? entry.name : null;
    }

    /**
     * Only level 2 counts as verified. A missing NT_PASSPORT entry or any other level returns
     * false.
     */
    public boolean isPassportVerified() {
        LoginEntry entry = typeMap != null ? typeMap.get(LoginType.NT_PASSPORT) : null;
        return entry != null && entry.level == 2;
    }
}
