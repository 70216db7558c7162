/*
 * Uploads a game role's id and info for a logged-in account as a silent request. The constructor
 * turns off the base task's toast, loading dialog, error dialog and retry, so all feedback goes
 * through the UploadListener. toastMessage starts as a warning text and switches to the uploaded
 * text only after the request returns. deliverResult then passes whichever text is current to the
 * listener on both success and error.
 */
package com.netease.mpay.oversea.profile;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.TaskResult;
import com.netease.mpay.oversea.profile.api.RoleQueryRequest;
import com.netease.mpay.oversea.profile.api.RoleResult;

public class RoleUploadTask extends BaseRequestTask<RoleResult> {

    private String roleInfo;
    private LoginInfo account;
    private String roleId;
    private String toastMessage;
    private UploadListener callback;

    public RoleUploadTask(Activity activity, String gameId, LoginInfo account, String roleId, String roleInfo, UploadListener callback) {
        // A null account leaves the base task without a uid; doRequest then fails inside its try
        // block, and this surfaces as an ApiException2 with an empty ErrorInfo.
        super(activity, gameId, null != account ? account.uid : null, null);
        showToast = false;
        this.roleInfo = roleInfo;
        this.callback = callback;
        this.account = account;
        this.roleId = roleId;
        this.toastMessage = PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__warnning);

        super.disableLoading();
        super.disableErrorDialog();
        super.disableRetry();
    }

    @Override
    protected RoleResult doRequest(Callback2 callback) throws ApiException2 {
        // These checks run before any network call: roleInfo may be empty but not null, while
        // roleId must be non-empty.
        if (this.roleInfo == null) {
            throw new ApiException2(new ErrorInfo(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__role_info_empty)));
        } else if (TextUtils.isEmpty(this.roleId)) {
            throw new ApiException2(new ErrorInfo(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__role_id_empty)));
        } else {
            try {
                RoleResult res = (RoleResult) (new ApiClient(this.activity, this.gameId, callback)).execute(new RoleQueryRequest(callback.getDevice().deviceId, this.account.uid, this.account.token, this.roleId, this.roleInfo));
                this.toastMessage = PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__role_uploaded);
                return res;
            } catch (ApiException2 e) {
                // Only the ErrorInfo survives here; any other exception, including a failed cast
                // of the result, becomes an ApiException2 with a blank ErrorInfo.
                throw new ApiException2(e.getError());
            } catch (Exception e) {
                throw new ApiException2(new ErrorInfo());
            }
        }
    }

    @Override
    protected void deliverResult(TaskResult<RoleResult> result, ApiCallback<RoleResult> apiCallback) {
        // The adapter handed to super takes the place of apiCallback, routing both outcomes to the
        // UploadListener together with the toastMessage current at delivery.
        super.deliverResult(result, new ApiCallback<RoleResult>() {
            @Override
            public void onSuccess(RoleResult roleQueryResult) {
                if (RoleUploadTask.this.callback != null) {
                    RoleUploadTask.this.callback.onSuccess2(roleQueryResult, RoleUploadTask.this.toastMessage);
                }

            }

            @Override
            public void onError(int mpayErrorCode, ErrorInfo errorInfo) {
                if (RoleUploadTask.this.callback != null) {
                    RoleUploadTask.this.callback.onError(mpayErrorCode, errorInfo.message, RoleUploadTask.this.toastMessage);
                }

            }
        });
    }

    public interface UploadListener {
        void onSuccess2(RoleResult result, String toastMessage);

        void onError(int mpayErrorCode, String message, String toastMessage);
    }
}
