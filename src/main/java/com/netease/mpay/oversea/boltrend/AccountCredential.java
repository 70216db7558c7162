/*
 * Pairs a uid with a token and treats the pair as usable only when both strings are non-empty.
 */
package com.netease.mpay.oversea.boltrend;

import android.text.TextUtils;

public class AccountCredential {
    public final String uid;
    public final String token;

    public AccountCredential(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(uid)
                && !TextUtils.isEmpty(token);
    }
}
