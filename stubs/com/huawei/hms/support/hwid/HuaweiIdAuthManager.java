// Stands in for HMS Core's HuaweiIdAuthManager (not served). No HUAWEI ID is signed in: a sign-in's task is cancelled
// (status 2012) and a silent sign-in fails with 2002 (sign-in required). A test signs an ID in with
// signIn(unionId, idToken, scopeUris...); from then on both tasks succeed with that ID.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.util.HashSet;
import java.util.Set;

public final class HuaweiIdAuthManager {
    private static AuthHuaweiId signedIn;

    private HuaweiIdAuthManager() {
    }

    /** the test's own call: a HUAWEI ID signed in on this device (a null token signs out) */
    public static synchronized void signIn(String unionId, String idToken, String... scopeUris) {
        if (idToken == null) {
            signedIn = null;
            return;
        }
        Set<Scope> scopes = new HashSet<Scope>();
        for (String uri : scopeUris) {
            scopes.add(new Scope(uri));
        }
        signedIn = new AuthHuaweiId(unionId, idToken, scopes);
    }

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService(activity);
    }

    public static synchronized Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        if (signedIn == null) {
            return new Task<AuthHuaweiId>(null, new ApiException(2012, "sign in cancelled"), true);
        }
        return new Task<AuthHuaweiId>(signedIn, null, false);
    }

    public static synchronized Task<AuthHuaweiId> signedInTask() {
        if (signedIn == null) {
            return new Task<AuthHuaweiId>(null, new ApiException(2002, "sign in required"), false);
        }
        return new Task<AuthHuaweiId>(signedIn, null, false);
    }
}
