/*
 * Result callback for an API auth sync: onSuccess passes uid, token and account tags, and the
 * constants give failure codes 201 to 205 for onFailure.
 */
package com.netease.mpay.oversea;

import java.util.Set;

public interface SyncApiAuthCallback {

    int API_ACCOUNT_CHANGED = 203;
    int API_LOGIN_FAILED = 204;
    int API_NOT_BOUND = 202;
    int API_NOT_LOGIN = 201;
    int API_NOT_SUPPORT = 205;

    /*
    uid:用户身份唯一标识
     */
    void onSuccess(String uid, String token, Set<String> accountTags);

    void onFailure(int errorCode);

}
