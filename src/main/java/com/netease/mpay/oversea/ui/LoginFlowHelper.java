/*
 * Runs a follow-up check after a login before the caller's flow may continue. start stores the
 * context and listener, then goes straight to a guest warning when there is no token, or else asks
 * ProductTask whether verification is needed for this uid and token. When it is needed, a
 * VerifyDialog collects a code that AccountTask submits. Otherwise, and when that dialog is
 * closed, the login type and session flags decide between continuing and a guest warning. Outcomes
 * reach the caller through the listener's continue, cancel and error callbacks.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.BooleanParam;
import com.netease.mpay.oversea.login.task2.AccountTask;
import com.netease.mpay.oversea.login.task2.ProductTask;
import com.netease.mpay.oversea.widget.ConfirmInputDialog;
import com.netease.mpay.oversea.widget.ErrorDialog;
import com.netease.mpay.oversea.widget.VerifyDialog;

public class LoginFlowHelper {

    /**
     * start must run before any other method, because the dialog and task callbacks read these
     * fields.
     */
    private Activity activity;
    private String gameId;
    private LoginType loginType;
    private LoginFlowListener listener;
    private LoginInfo loginInfo;

    /**
     * onContinue lets the login proceed, onCancel stops it, and onError carries the error from a
     * failed check request.
     */
    public interface LoginFlowListener{

        void onContinue();
        void onCancel();
        void onError(ErrorInfo error);
    }

    private void notifyCancel() {
        listener.onCancel();
    }

    private void notifySuccess() {
        listener.onContinue();
    }

    private void showRealNameDialog() {
        // The same config object is passed to submitCode as its VerifyCallback, so the result of
        // each submission is reported back to this dialog.
        final VerifyDialog.VerifyConfig config = VerifyDialog.VerifyConfig.create();
        new VerifyDialog().setConfig(config).show(activity, new VerifyDialog.VerifyListener() {
            @Override
            public void onSubmit(String code) {
                submitCode(code, config);
            }

            @Override
            public void onCancel() {

                notifyCancel();
            }

            @Override
            public void onClose() {
                // Closing the dialog on a new-game login always asks for confirmation; other types
                // continue only with guest login enabled or LOGIN_BIND, which is narrower than
                // checkAccount because forced bind is not checked here.
                if(LoginType.START_NEW_GAME == loginType) {

                    showGuestWarning();
                }else {
                    if(SdkContext.getSessionState().isGuestLoginEnabled() || loginType == LoginType.LOGIN_BIND) {
                        notifySuccess();
                    }else {

                        showGuestWarning();
                    }
                }

            }
        });
    }

    private void showGuestWarning() {

        // Confirm continues the flow and cancel stops it; the tracking names tag the dialog and
        // its two buttons.
        new ConfirmInputDialog().setTrackingEvents("guest_warning","confirm","cancel")
                .setInputEvent("enter_confirm").showConfirmDialog(activity, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_switch_account_warnning),
                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifySuccess();
                             }
                 },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         notifyCancel();
                    }
                });
    }


    public void start(Activity activity, String gameId, LoginType loginType, LoginInfo loginInfo, LoginFlowListener listener) {
        // A missing or finishing activity returns without setting any field or calling the
        // listener.
        if (activity == null || activity.isFinishing()) return;
        this.activity = activity;
        this.loginType = loginType;
        this.gameId = gameId;
        this.listener = listener;
        this.loginInfo = loginInfo;

        // Without a token ProductTask has nothing to send, so the user goes straight to the guest
        // warning.
        if(loginInfo==null || TextUtils.isEmpty(loginInfo.token)) {
            showGuestWarning();
        }else {
            checkAccount();
        }

    }

    private void checkAccount() {

        new ProductTask(activity, gameId, loginInfo.uid, loginInfo.token, new ApiCallback<BooleanParam>() {
            @Override
            public void onSuccess(BooleanParam result) {
                // True means verification is required. On false, START_NEW_GAME warns; guest
                // login, forced bind or LOGIN_BIND continue; anything else warns. Example: a
                // LOGIN_BIND login with guest login off still continues.
                if(result.enabled) {
                    showRealNameDialog();
                }else {
                    if(LoginType.START_NEW_GAME == loginType) {

                        showGuestWarning();
                    }else if(SdkContext.getSessionState().isGuestLoginEnabled() || SdkContext.getSessionState().isForceBindRequired() || loginType == LoginType.LOGIN_BIND) {
                        notifySuccess();
                    }else {

                        showGuestWarning();
                    }
                }
            }

            @Override
            public void onError(int code, ErrorInfo error) {
                // A failed check goes to the listener's onError without showing any dialog.
                notifyFailure(error);
            }
        }).execute();
    }

    private void submitCode(String code, final VerifyDialog.VerifyCallback callback) {

        new AccountTask(activity, gameId, loginInfo.uid, loginInfo.token, code, new ApiCallback<LoginResult2>() {
            @Override
            public void onSuccess(LoginResult2 result) {
                // A null result or empty value counts as failure with a generic network message; a
                // non-empty value is shown in an ErrorDialog, and the verify dialog is told the
                // submission succeeded.
                if (result == null || TextUtils.isEmpty(result.value)) {
                    String message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_network_err_others);
                    if (callback != null) {
                        callback.onFailure(message);
                    }
                }else {
                    showMessage(result.value);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }

            @Override
            public void onError(int code, ErrorInfo error) {
                if (callback != null) {
                    // Uses the server's message when it is present, otherwise the generic network
                    // text.
                    String message = (error !=null && !TextUtils.isEmpty(error.message))
                            ? error.message
                            : PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_network_err_others);
                    callback.onFailure(message);
                }
            }
        }).execute();
    }

    private void showMessage(String message) {
        // The dialog also receives loginInfo, and its button is where a successful submission
        // finally calls onContinue.
        new ErrorDialog().show(activity, message, loginInfo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //continue flow
                notifySuccess();
            }
        });
    }

    private void notifyFailure(ErrorInfo error) {

        listener.onError(error);
    }
}
