/*
 * Holds login preferences and a binding to a verified account id, and packs them into bytes
 * through ByteCipher and back. toBytes writes each flag as "1" or "0" under numeric string keys,
 * and fromBytes reads the same keys, keeping the field defaults for any key that is absent.
 */
package com.netease.mpay.oversea.login.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ByteCipher;

import java.util.HashMap;

public class LoginOptions {
    public boolean autoLogin = true;
    public boolean quickEnabled = false;
    /**
     * lockOnce can only move it from false to true; reset leaves it as is.
     */
    private boolean locked = false;

    public String boundAccountId;
    public boolean accountVerified = false;

    /**
     * True only when both ids are non-empty and equal and the binding was verified.
     */
    public boolean isBoundTo(String accountId) {
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(boundAccountId)) {
            return boundAccountId.equals(accountId) && accountVerified;
        } else {
            return false;
        }
    }

    public byte[] toBytes() {
        HashMap<String, String> data = new HashMap<>();
        data.put("1", autoLogin ? "1" : "0");
        data.put("2", quickEnabled ? "1" : "0");
        data.put("5", locked ? "1" : "0");
        // The binding keys are written only with a bound id, and fromBytes restores a binding only
        // when both are present.
        if (!TextUtils.isEmpty(boundAccountId)) {
            data.put("4", accountVerified ? "1" : "0");
            data.put("3", boundAccountId);
        }
        return ByteCipher.encode(data);
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * An empty accountId is ignored and the previous binding stays.
     */
    public void bindAccount(String accountId, boolean result) {
        if (TextUtils.isEmpty(accountId)) {
            return;
        }
        boundAccountId = accountId;
        accountVerified = result;
    }

    /**
     * Once locked, later calls do nothing: lockOnce(true) then lockOnce(false) leaves it locked.
     */
    public void lockOnce(boolean lock) {
        if (!locked) {
            locked = lock;
        }
    }

    public void reset() {
        boundAccountId = null;
        accountVerified = false;
    }

    /**
     * A decoded map of the wrong type gives default options, but a null or empty map gives null,
     * so callers must handle both.
     */
    public static LoginOptions fromBytes(byte[] bytes) {
        HashMap<String, String> options = null;
        try {
            options = ByteCipher.decodeTyped((HashMap) ByteCipher.decode(bytes), String.class, String.class);
        } catch (ClassCastException e) {
            return new LoginOptions();
        }

        if (options == null || options.isEmpty()) {
            return null;
        }

        String autoLogin = options.remove("1");
        String quickEnabled = options.remove("2");
        String boundAccountId = options.remove("3");
        String verified = options.remove("4");
        String locked = options.remove("5");


        LoginOptions loginOptions = new LoginOptions();
        if (!TextUtils.isEmpty(autoLogin)) {
            loginOptions.autoLogin = "1".equals(autoLogin);
        }
        if (!TextUtils.isEmpty(quickEnabled)) {
            loginOptions.quickEnabled = "1".equals(quickEnabled);
        }

        // A bound id without its verified flag is dropped, leaving no binding.
        if (!TextUtils.isEmpty(boundAccountId) && !TextUtils.isEmpty(verified)) {
            loginOptions.boundAccountId = boundAccountId;
            loginOptions.accountVerified = "1".equals(verified);
        }

        if (!TextUtils.isEmpty(locked)) {
            loginOptions.locked = "1".equals(locked);
        }
        return loginOptions;
    }
}
