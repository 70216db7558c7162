/*
 * Reads each login channel's configured scopes from the session state. hasScope is false when the
 * list is missing or empty, or when the scope name is empty. hasEmailScope checks the GOOGLE list
 * for "email". getFacebookScopes falls back to a list holding only "public_profile".
 */
package com.netease.mpay.oversea.thirdapi;

import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScopeChecker {

    public static boolean hasScope(LoginType channel, String scope) {
        ArrayList<String> scopes = SdkContext.getSessionState().getScopes(channel);
        if (scopes == null || scopes.isEmpty() || TextUtils.isEmpty(scope)) {
            return false;
        }
        return scopes.contains(scope);
    }

    public static boolean hasEmailScope() {
        return hasScope(LoginType.GOOGLE, "email");
    }

    public static List<String> getFacebookScopes() {
        List<String> scopes = SdkContext.getSessionState().getScopes(LoginType.FACEBOOK);
        if (scopes == null || scopes.isEmpty()) {
            return Arrays.asList("public_profile");
        }
        return scopes;
    }
}
