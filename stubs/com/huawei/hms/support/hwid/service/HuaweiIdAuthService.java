// Stands in for HMS Core's HuaweiIdAuthService (not served).
package com.huawei.hms.support.hwid.service;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiIdAuthService {
    private static final String ACTION_SIGN_IN = "com.huawei.hms.account.signIn";
    private final Context context;

    public HuaweiIdAuthService(Context context) {
        this.context = context;
    }

    /** the HUAWEI ID sign-in screen; HMS Core is not on the device, so nothing answers it */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
    }

    public Task<AuthHuaweiId> silentSignIn() {
        return HuaweiIdAuthManager.signedInTask();
    }
}
