/*
 * Signs in with a HUAWEI ID that requests an ID token. Interactive and silent login share
 * handleResult. Each call builds a new auth service, and the class keeps no state of its own. The
 * union ID becomes the uid, the ID token becomes the token, and the authorized scope URIs are
 * passed as the scope set.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HuaweiLogin extends AbstractThirdApi {

    @Override
    public LoginType getChannel() {
        return LoginType.HUAWEI;
    }

    @Override
    public void startLogin(Activity activity, boolean fromLogout) {
        // Same parameter setup as startSilentLogin; a change to the requested parameters must be
        // made in both.
        HuaweiIdAuthParamsHelper helper = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM);
        helper.setIdToken();
        HuaweiIdAuthParams authParams = helper.createParams();
        HuaweiIdAuthService service = HuaweiIdAuthManager.getService(activity, authParams);
        // The result comes back through onActivityResult under request code 8888.
        activity.startActivityForResult(service.getSignInIntent(), 8888);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored.
        if (requestCode == 8888) {
            Task<AuthHuaweiId> task = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            handleResult(task);
        }
    }

    @Override
    public void startSilentLogin(Activity activity) {

        HuaweiIdAuthParamsHelper helper = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM);
        helper.setIdToken();
        HuaweiIdAuthParams authParams = helper.createParams();
        HuaweiIdAuthService service = HuaweiIdAuthManager.getService(activity, authParams);
        // The silent result goes through handleResult, so it is reported the same way as an
        // interactive one.
        Task<AuthHuaweiId> task = service.silentSignIn();
        task.addOnCompleteListener(new OnCompleteListener<AuthHuaweiId>() {
            public void onComplete(Task<AuthHuaweiId> task) {
                handleResult(task);
            }
        });

    }

    /**
     * An empty ID token reports -3. A cancelled task logs the status code and reports onCancel.
     * Any other failure forwards the exception's status code and message. Both failure branches
     * read the task exception as an ApiException.
     */
    private void handleResult(Task<AuthHuaweiId> task) {
        if (task.isSuccessful()) {
            AuthHuaweiId result = task.getResult();
            String idToken = result.getIdToken();
            String unionId = result.getUnionId();
            if (TextUtils.isEmpty(idToken)) {
                callback.onFailed(-3, "Token is null");
            } else {
                HashSet<String> grantedScopes = new HashSet<>();
                // Only scope URIs are kept; an empty set yields an empty scope set.
                Set<com.huawei.hms.support.api.entity.auth.Scope> scopeSet = result.getAuthorizedScopes();
                for (com.huawei.hms.support.api.entity.auth.Scope item : scopeSet) {
                    grantedScopes.add(item.getScopeUri());
                }
                LogUtil2.Logger.log(String.format("HUAWEI Login Success: \nuid:%s", unionId));
                callback.onSuccess(unionId, idToken, grantedScopes);
            }
        } else {
            if (task.isCanceled()) {
                LogUtil2.Logger.log(String.format("HUAWEI Login failed: %d", ((ApiException) task.getException()).getStatusCode()));
                callback.onCancel();
            } else {
                int code = ((ApiException) task.getException()).getStatusCode();
                String message = ((ApiException) task.getException()).getStatusMessage();
                LogUtil2.Logger.log(String.format("HUAWEI Login failed: %d, message:%s", code, message));
                callback.onFailed(code, message);
            }
        }
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String token) {
        ArrayList<RequestParam> params = new ArrayList<>();

        if (token != null) {
            params.add(new KeyValueParam("id_token", token));
        }

        return params;
    }

}
