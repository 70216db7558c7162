/*
 * Sends a user's email to the server through UpdateEmailRequest in two ways. submitFeedback runs
 * the request synchronously on the calling thread. It first checks the arguments and the stored
 * login and device record, then turns every outcome into an MpayFeedbackResult code. The class is
 * also a BaseRequestTask: its doRequest sends the same request using the fields set by the
 * constructor and the device supplied by the request callback. A loading dialog is attached when
 * the task is constructed.
 */
package com.netease.mpay.oversea.profile;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayFeedbackResult;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.platform.LoginException;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.profile.api.UpdateEmailRequest;
import com.netease.mpay.oversea.widget.LoadingDialog2;

public class FeedbackTask extends BaseRequestTask<Void> {

    String token;
    String email;
    String userId;

    public FeedbackTask(Activity activity, String gameId, String loginId, String token, String email, ApiCallback<Void> callback) {
        super(activity, gameId, null, callback);
        setLoadingDialog(LoadingDialog2.getInstance().create(activity));

        userId = loginId;
        this.token = token;
        this.email = email;

    }

    /**
     * Returns a result code instead of throwing; the only message passed through is the server's,
     * and only on the generic error branch.
     */
    public static MpayFeedbackResult submitFeedback(final Activity activity, final String gameId, final String inLoginId, String email) {

        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(email)) {
            return new MpayFeedbackResult(MpayFeedbackResult.ERR_INVALID_PARAMS,"");
        }

        String loginId = inLoginId;

        if (TextUtils.isEmpty(loginId)) {
            return new MpayFeedbackResult(MpayFeedbackResult.ERR_REQUIRE_LOGIN,"");
        }
        AccountLoader loader = new AccountLoader(activity, gameId);
        LoginInfo loginInfo = loader.query().getLoginInfo();
        KeyValueRecord record = loader.records().getDevice();

        // The caller's id must equal the uid of the stored, valid login. For example, an id from a
        // previously logged-in account yields ERR_REQUIRE_LOGIN without any network call.
        if (record == null || TextUtils.isEmpty(record.deviceId) || loginInfo == null || !loginInfo.isValid() || !TextUtils.equals(loginId, loginInfo.uid)) {
            return new MpayFeedbackResult(MpayFeedbackResult.ERR_REQUIRE_LOGIN,"");
        }

        try {
            ApiClient apiClient = new ApiClient(activity, gameId, null);
            apiClient.execute(new UpdateEmailRequest(record.deviceId, loginInfo.uid, loginInfo.token, email));
            return new MpayFeedbackResult(MpayFeedbackResult.SUCCESS, "");
        } catch (ApiException2 e) {
            ErrorInfo info = e.getError();
            // Network errors are checked first, so a token failure that also carries a network
            // error is reported as ERR_NETWORK.
            if (info != null && info.isNetworkError()) {
                return new MpayFeedbackResult(MpayFeedbackResult.ERR_NETWORK,"");
            } else if (e instanceof LoginException && (LoginException.isTokenExpired(e.code) || LoginException.isTokenInvalid(e.code))) {
                return new MpayFeedbackResult(MpayFeedbackResult.ERR_LOGIN_FAILED,"");
            } else {
                return new MpayFeedbackResult(MpayFeedbackResult.ERR_SERVER_ERROR, info != null ? info.message : "");
            }
        }

    }
    @Override
    protected Void doRequest(Callback2 callback) throws ApiException2 {
        try {
            ApiClient<Void> apiClient = new ApiClient(activity, gameId, callback);
            UpdateEmailRequest updateEmailRequest = new UpdateEmailRequest(callback.getDevice().deviceId, userId, token, email);
            apiClient.execute(updateEmailRequest);
            return null;
        } catch (ApiException2 e) {
            // Rewrapping keeps only the ErrorInfo, so the caller sees a plain ApiException2
            // whatever subclass was thrown.
            throw new ApiException2(e.getError());
        }
    }
}
