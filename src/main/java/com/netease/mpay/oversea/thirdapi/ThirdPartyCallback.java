/*
 * Receives a provider's login outcome: success with uid, token and permissions, or cancel, failure
 * or loading.
 */
package com.netease.mpay.oversea.thirdapi;

import java.util.Set;

public interface ThirdPartyCallback {
    void onSuccess(String thirdPartyUid, String accessToken, Set<String> grantedPermissions);

    void onCancel();

    void onFailed(int errorCode, String errorMessage);

    void onLoading();
}
