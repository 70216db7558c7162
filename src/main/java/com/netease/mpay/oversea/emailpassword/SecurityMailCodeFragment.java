/*
 * Runs the code-entry step of the security email flows: it sends a six-digit code to the user's
 * email or passport account, lets the user resend it, and checks what the user typed. createView
 * loads the stored login info and picks hint text by pageItem.mode. It then wires the input,
 * resend and submit views. On submit, the code is routed to one of three verify methods, chosen by
 * mode and by whether the account offers NT_PASSPORT. A success goes through
 * SecurityMailItems.nextStep and handleVerifyResult. Most errors end the flow through
 * loadingDialog.finishWithResult. pageItem.busy is shared by the send callbacks, the countdown and
 * createView, so a rebuilt view resumes the resend countdown.
 */
package com.netease.mpay.oversea.emailpassword;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.event.FlagEvent;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.verify.request.RestoreSecurityEmailResult;
import com.netease.mpay.oversea.verify.request.TokenResult;
import com.netease.mpay.oversea.verify.task.RestoreSecurityEmailTask;
import com.netease.mpay.oversea.verify.task.SendLoginCodeTask;
import com.netease.mpay.oversea.verify.task.SendSecurityEmailCodeTask;
import com.netease.mpay.oversea.verify.task.VerifyLoginTask;
import com.netease.mpay.oversea.verify.task.VerifySecurityEmailTask;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 账号安全中心验证输入邮件验证码/通行证验证码Fragment
 */
public class SecurityMailCodeFragment extends BasePage {

    /**
     * Field for the verification code; createView also adds it to the inherited editTexts list.
     */
    private EditText codeInput;
    /**
     * Holds the timer from the latest startCountDown call, so cancelCountDown can stop it when the
     * page is left.
     */
    private CountDownTimer countDownTimer;
    /**
     * Resend link; it is disabled and shows the remaining seconds while the countdown runs.
     */
    private TextView resendView;
    /**
     * Stored login info, read in createView and re-read after a successful verify. Each task takes
     * its uid and token from here, or empty strings when it is null.
     */
    private LoginInfo accountInfo;
    /**
     * Address shown on the page, set per mode in createView; verifyBackupEmailCode also packs it
     * into the session JSON for the next step.
     */
    private String email;

    //校验网易通行证验证码
    private void verifyPassportCode(String code) {
        // The shared loading dialog is dismissed by each callback below, and by the default branch
        // when no request is sent.
        LoadingDialog2.getInstance().show(activity);

        // Built with the account's uid and token and the flow's login type. The request itself is
        // fired later by the mode switch, so the same handler serves both the plain and migrate
        // variants.
        VerifyLoginTask task = new VerifyLoginTask(activity, SdkContext.getInstance().getGameId(), accountInfo != null ? accountInfo.uid : "", accountInfo != null ? accountInfo.token : "", new BaseLoginHandler<TokenResult>(activity, SdkContext.getInstance().getGameId(), loginData.loginType) {

            @Override
            public void onSuccess(TokenResult resp) {
                LoadingDialog2.getInstance().dismiss();
                // Re-reads the stored login info once the code is accepted, so later requests and
                // checks on this page use the current uid, token and available types.
                accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
                // nextStep computes the following page from the current item and the flow data; a
                // null result means there is no page to open, which handleVerifyResult handles.
                PageItem nextPageItem = SecurityMailItems.nextStep(pageItem, loginData);
                handleVerifyResult(nextPageItem);
            }

            @Override
            public void onError(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                // Once the activity is finishing, the result is dropped rather than delivered to a
                // closing screen.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // A general error ends the whole flow: a LogoutResult carrying the error is handed
                // to the flow's callback.
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }

            @Override
            public void onLoginSuccess(String sessionId, AccountInfo2 accountInfo) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The returned account is tagged with the model LoginType GUEST before being
                // reported as a login success under the flow's platform login type.
                accountInfo.loginType = LoginType.GUEST;
                loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, sessionId, accountInfo), loginData.getCallback());
            }

            @Override
            public void onErrorCode(int nCode, ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // A coded error does not end the flow. It shows the configured alert with an empty
                // confirm action, so the user stays here and can correct the code.
                Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                    }
                }).runPendingTask();
            }

            @Override
            public void onFailure(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }
        });

        // Only modes 143 and 144 have a passport verify request; any other mode sends nothing and
        // just removes the dialog shown above.
        switch (pageItem.mode) {
            case 143:
            case 144:
                // The fully qualified platform LoginType is a different type from the imported
                // model LoginType. BIND_FOR_MIGRATE selects the migrate endpoint, and every other
                // flow type uses plain verify.
                if (com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE == loginData.loginType) {
                    task.verifyForMigrate(loginData.sessionId, code)
                            .execute();
                } else {
                    task.verify(loginData.sessionId, code)
                            .execute();
                }
                break;
            default:
                LoadingDialog2.getInstance().dismiss();
                break;
        }
    }

    //校验找回流程的邮箱验证码
    private void verifyBackupEmailCode(String code) {
        // Used only for mode 122. It sends the typed code with loginData.sessionId and, unlike the
        // other verify methods, shows no loading dialog first.
        new RestoreSecurityEmailTask(
                activity,
                SdkContext.getInstance().getGameId(),
                code,
                loginData.sessionId,
                new BaseLoginHandler<RestoreSecurityEmailResult>(
                        activity,
                        SdkContext.getInstance().getGameId(),
                        loginData.loginType
                ) {

                    @Override
                    public void onSuccess(RestoreSecurityEmailResult resp) {
                        // A null response returns at once: nothing is shown and the page does not
                        // advance.
                        if (resp == null) {
                            return;
                        }
                        // With no ticket, the response carries a user id and sdk token. A
                        // non-cancelable dialog shows resp.msg, and its confirm button logs in
                        // with those values through loginByToken.
                        if (TextUtils.isEmpty(resp.ticket)) {
                            Alerter.Builder.nonCancelableDialog(activity,
                                    resp.msg,
                                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            loginByToken(resp.userId, resp.sdkToken);
                                        }
                                    }
                            ).runPendingTask();
                        } else {
                            // With a ticket, the ticket, message and address are packed as JSON
                            // keys "ticket", "msg" and "email". The JSON string replaces
                            // loginData.sessionId, so the next page receives all three through the
                            // session id.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("ticket", resp.ticket);
                                json.put("msg", resp.msg);
                                json.put("email", email);
                                loginData.sessionId = json.toString();
                            } catch (Exception e) {
                                // If building the JSON throws, the method returns quietly and the
                                // page stays where it is.
                                return;
                            }

                            // Advances only after sessionId has been rewritten, because nextStep
                            // and the next page read loginData.
                            PageItem nextPageItem = SecurityMailItems.nextStep(pageItem, loginData);
                            handleVerifyResult(nextPageItem);
                        }
                    }

                    @Override
                    public void onError(ErrorInfo error) {
                        // The failure callbacks follow the same pattern as the other verify
                        // methods: general errors and failures end the flow with a LogoutResult,
                        // and coded errors show an alert and keep the page open.
                        LoadingDialog2.getInstance().dismiss();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
                    }

                    @Override
                    public void onLoginSuccess(String sessionId, AccountInfo2 accountInfo) {
                        LoadingDialog2.getInstance().dismiss();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // A direct login success is reported as in the other verify methods, with
                        // the account tagged GUEST.
                        accountInfo.loginType = LoginType.GUEST;
                        loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, sessionId, accountInfo), loginData.getCallback());
                    }

                    @Override
                    public void onErrorCode(int nCode, ErrorInfo error) {
                        LoadingDialog2.getInstance().dismiss();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                            }
                        }).runPendingTask();
                    }

                    @Override
                    public void onFailure(ErrorInfo error) {
                        LoadingDialog2.getInstance().dismiss();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
                    }
                }
        ).execute();
    }

    //邮箱验证码验证请求
    private void verifyEmailCode(String code) {
        LoadingDialog2.getInstance().show(activity);

        // Same handler shape as verifyPassportCode, but the request goes to the email verify
        // endpoints.
        VerifySecurityEmailTask task = new VerifySecurityEmailTask(activity, SdkContext.getInstance().getGameId(), accountInfo != null ? accountInfo.uid : "", accountInfo != null ? accountInfo.token : "", new BaseLoginHandler<TokenResult>(activity, SdkContext.getInstance().getGameId(), loginData.loginType) {
            @Override
            public void onSuccess(TokenResult resp) {
                LoadingDialog2.getInstance().dismiss();
                // Reloads login info after acceptance so later checks on this page see the updated
                // stored account.
                accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
                PageItem nextPageItem = SecurityMailItems.nextStep(pageItem, loginData);
                handleVerifyResult(nextPageItem);
            }

            @Override
            public void onError(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Ends the flow with the error as a LogoutResult, as in the other handlers.
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }

            @Override
            public void onLoginSuccess(String sessionId, AccountInfo2 accountInfo) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                accountInfo.loginType = LoginType.GUEST;
                loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, sessionId, accountInfo), loginData.getCallback());
            }

            @Override
            public void onErrorCode(int nCode, ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Keeps the user on the page with an alert whose confirm does nothing.
                Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                    }
                }).runPendingTask();
            }

            @Override
            public void onFailure(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }
        });
        // The mode picks the endpoint. Modes 102 and 114 send the session id with the code, while
        // 112 and 132 send the code alone. Modes 143 and 144 split on BIND_FOR_MIGRATE, and any
        // other mode sends nothing.
        switch (pageItem.mode) {
            case 102:
                task.verifySetBackupEmail(loginData.sessionId, code)
                        .execute();
                break;
            case 112:
                task.verifyBackupEmail(code)
                        .execute();
                break;
            case 114:
                task.verifyModifyBackupEmail(loginData.sessionId, code)
                        .execute();
                break;
            case 132:
                task.verifyUnbindBackupEmail(code)
                        .execute();
                break;
            // Mode 143 calls the new-email verify, in its migrate form or its plain form.
            case 143:
                if (com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE == loginData.loginType) {
                    task.verifyNewEmailForMigrate(loginData.sessionId, code)
                            .execute();
                } else {
                    task.verifyNewEmail(loginData.sessionId, code)
                            .execute();
                }
                break;
            // Mode 144 calls the current-email verify, in its migrate form or its plain form.
            case 144:
                if (com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE == loginData.loginType) {
                    task.verifyCurrentEmailForMigrate(loginData.sessionId, code)
                            .execute();
                } else {
                    task.verifyCurrentEmail(loginData.sessionId, code)
                            .execute();
                }
                break;
            default:
                // Any mode without a case, such as 122 or 142, ends here with no request and the
                // dialog dismissed.
                LoadingDialog2.getInstance().dismiss();
                break;
        }
    }

    //请求发送网易通行证验证码
    private void sendPassportCode() {
        // Passport counterpart of sendEmailCode. It is used when the stored account lists
        // NT_PASSPORT among its available types.
        LoadingDialog2.getInstance().show(activity);
        SendLoginCodeTask task = new SendLoginCodeTask(activity, SdkContext.getInstance().getGameId(), accountInfo != null ? accountInfo.uid : "", accountInfo != null ? accountInfo.token : "", new BaseLoginHandler<LoginResult2>(activity, SdkContext.getInstance().getGameId(), loginData.loginType) {

            @Override
            public void onSuccess(LoginResult2 resp) {
                LoadingDialog2.getInstance().dismiss();
                // Marks the page busy after a successful send, so createView restarts the
                // countdown if the view is rebuilt.
                pageItem.busy = true;
            }

            @Override
            public void onError(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }

            @Override
            public void onLoginSuccess(String sessionId, AccountInfo2 accountInfo) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                accountInfo.loginType = LoginType.GUEST;
                // A login success during a send is reported under the platform type
                // SWITCH_ACCOUNT, not under the flow's own login type.
                loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT, sessionId, accountInfo), loginData.getCallback());
            }

            @Override
            public void onFailure(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }

            @Override
            public void onErrorCode(int nCode, ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                // A coded send error only shows a toast with the error message; the page and the
                // running countdown are left as they are.
                Alerter.Builder.toast(activity, error.message).runPendingTask();
            }
        });
        // Only modes 143 and 144 send a passport code: sendForMigrate for BIND_FOR_MIGRATE flows,
        // sendForUnbind for the rest.
        switch (pageItem.mode) {
            case 143:
            case 144:
                if (com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE == loginData.loginType) {
                    task.sendForMigrate(loginData.sessionId)
                            .execute();
                } else {
                    task.sendForUnbind(loginData.sessionId)
                            .execute();
                }
                break;
            default:
                LoadingDialog2.getInstance().dismiss();
                break;
        }
    }

    //请求发送邮箱验证码
    private void sendEmailCode() {
        LoadingDialog2.getInstance().show(activity);

        // Same handler as sendPassportCode, but the request goes to the email send endpoints.
        SendSecurityEmailCodeTask task = new SendSecurityEmailCodeTask(activity, SdkContext.getInstance().getGameId(), accountInfo != null ? accountInfo.uid : "", accountInfo != null ? accountInfo.token : "", new BaseLoginHandler<LoginResult2>(activity, SdkContext.getInstance().getGameId(), loginData.loginType) {

            @Override
            public void onSuccess(LoginResult2 resp) {
                LoadingDialog2.getInstance().dismiss();
                // Sets busy so a recreated view resumes the countdown; startCountDown and
                // cancelCountDown are the paths that clear it.
                pageItem.busy = true;
            }

            @Override
            public void onError(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }

            @Override
            public void onLoginSuccess(String sessionId, AccountInfo2 accountInfo) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                accountInfo.loginType = LoginType.GUEST;
                loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT, sessionId, accountInfo), loginData.getCallback());
            }

            @Override
            public void onFailure(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }

            @Override
            public void onErrorCode(int nCode, ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                Alerter.Builder.toast(activity, error.message).runPendingTask();
            }
        });
        // The mode maps to the send endpoint: 102 bind, 112 modify, 114 new email, 122 recover and
        // 132 unbind. Mode 142 and migrate-flow 144 both call sendForMigrateVerify. Every branch
        // passes loginData.sessionId.
        switch (pageItem.mode) {
            case 102:
                task.sendForBind(loginData.sessionId).execute();
                break;
            case 112:
                task.sendForModify(loginData.sessionId).execute();
                break;
            case 114:
                task.sendForNewEmail(loginData.sessionId).execute();
                break;
            case 122:
                task.sendForRecover(loginData.sessionId).execute();
                break;
            case 132:
                task.sendForUnbind(loginData.sessionId).execute();
                break;
            case 142:
                task.sendForMigrateVerify(loginData.sessionId).execute();
                break;
            case 143:
                // In mode 143, migrate flows use the migrate setup send and other flows use the
                // unbind setup send.
                if (com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE == loginData.loginType) {
                    task.sendForMigrateSetup(loginData.sessionId).execute();
                } else {
                    task.sendForUnbindSetup(loginData.sessionId).execute();
                }
                break;
            case 144:
                if (com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE == loginData.loginType) {
                    task.sendForMigrateVerify(loginData.sessionId).execute();
                } else {
                    task.sendForUnbindVerify(loginData.sessionId).execute();
                }
                break;
            default:
                // Unlisted modes send nothing and drop the loading dialog straight away.
                LoadingDialog2.getInstance().dismiss();
                break;
        }
    }

    /**
     * 启动重发倒计时，结束后恢复重发按钮
     */
    private void startCountDown() {
        if (resendView != null) {
            // Disabling the link first stops a second send while the countdown runs.
            resendView.setEnabled(false);
        }
        // Counts down 60000 ms in 1000 ms ticks. The label shows whole seconds by integer
        // division, so 45500 ms left shows "45s".
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                String remain = millisUntilFinished / 1000 + "s";
                if (resendView != null) {
                    // While counting, the link uses the countdown color and its text is replaced
                    // by the remaining seconds.
                    resendView.setTextColor(activity
                            .getResources().getColor(R.color.netease_mpay_oversea__usercenter_inputbox_countdown));
                    resendView.setText(remain);
                }
            }

            @Override
            public void onFinish() {
                if (resendView != null) {
                    // When the minute ends, busy is cleared and the link is re-enabled with the
                    // send color and the resend text. All of this happens only while resendView
                    // exists.
                    pageItem.busy = false;
                    resendView.setEnabled(true);
                    resendView.setTextColor(activity
                            .getResources().getColor(R.color.netease_mpay_oversea__usercenter_inputbox_send));
                    resendView.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__resend));
                }
            }
        };
        // A new timer object is created on each call and replaces the field's previous reference.
        countDownTimer.start();
    }

    /**
     * 取消定时器倒数
     */
    private void cancelCountDown() {
        // Acts only when a timer has been created. It clears busy so that a later rebuild of this
        // page does not restart the countdown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            pageItem.busy = false;
        }
    }

    /**
     * 登录
     */
    protected void loginByToken(String userId, String token) {
        // Called from the restore dialog in verifyBackupEmailCode. It sends user_id, token and the
        // supported account types as request parameters.
        List<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("user_id", userId));
        params.add(new KeyValueParam("token", token));
        params.add(new KeyValueParam("support_account_types", SdkContext.getSessionState().getSupportedAccountTypes(activity)));
        // The LoginParams use the model type TOKEN and the stored account's uid (null when there
        // is none), with the platform type LOGIN for the result.
        BaseRequestTask<AccountInfo2> loginTask = new LoginTask2(activity, SdkContext.getInstance().getGameId(), LoginParams.create(LoginType.TOKEN, null, null, null, accountInfo != null ? accountInfo.uid : null, true, com.netease.mpay.oversea.platform.LoginType.LOGIN, params), false, new PageCallback() {
            @Override
            public void onDataLoaded(final String sessionId, final AccountInfo2 accountInfo, boolean bProtectionOn) {
                // When the account carries non-empty extra text, it is shown in a scrollable
                // dialog first, and the flow finishes as a LOGIN success only on confirm. Empty
                // extra finishes at once.
                if (!TextUtils.isEmpty(accountInfo.extra)) {
                    Logger.log("Event:ApiStateImpl：onSuccess");
                    Alerter.Builder.scrollSpanDialog(activity, accountInfo.extra, null, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoadingDialog2.getInstance().dismiss();
                            loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(com.netease.mpay.oversea.platform.LoginType.LOGIN, sessionId, accountInfo), loginData.getCallback());
                        }
                    }).runPendingTask();
                } else {
                    LoadingDialog2.getInstance().dismiss();
                    loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(com.netease.mpay.oversea.platform.LoginType.LOGIN, sessionId, accountInfo), loginData.getCallback());
                }
            }

            @Override
            public void onItemUpdated(int nCode, ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                    }
                }).runPendingTask();
            }

            @Override
            public void onItemRemoved(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }

            @Override
            public void onItemChanged(ErrorInfo error) {
                LoadingDialog2.getInstance().dismiss();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
            }
        });
        loginTask.execute();
    }

    @Override
    public String getPageName() {
        // Returns null when no login info is stored. Known modes 102, 112, 114, 122 and 132 map to
        // fixed names; every other mode, such as 143 or 144, gets an empty string.
        if (accountInfo == null) {
            return null;
        }
        switch (pageItem.mode) {
            case 102:
                return "set_backup_email_verify";
            case 112:
                return "verify_backup_email_verify";
            case 114:
                return "modify_backup_email_verify";
            case 122:
                return "recover_verify";
            case 132:
                return "unbind_backup_email_verify";
            default:
                return "";
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the mode switch and isPassport below, which both read the stored
        // account.
        accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        View view = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_code_input, container, false);
        final ImageView backButton = (ImageView) view.findViewById(R.id.netease_mpay_oversea__title_bar_back);

        // The title-bar back button goes back a page, stops the countdown and logs a "return"
        // click.
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                pageManager.goBack();
                cancelCountDown();
                MCountTracker.getInstance().logViewClicked(backButton.getContext(), "return");
            }
        }.toClickListener());

        TextView title = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        // The title comes from pageInfo.text, which is provided to this page.
        title.setText(pageInfo.text);

        TextView tips = (TextView) view.findViewById(R.id.netease_mpay_oversea__tips);
        TextView mail = (TextView) view.findViewById(R.id.netease_mpay_oversea__safe_mail);

        // True only when login info exists and lists NT_PASSPORT. It selects passport hints here,
        // and the same test picks the passport send and verify routes in the click handlers.
        boolean isPassport = accountInfo != null && accountInfo.availableTypes.contains(LoginType.NT_PASSPORT);

        // Each mode sets email and the tip text. Modes with no case, such as 142, keep the
        // layout's text and leave email unchanged.
        switch (pageItem.mode) {
            case 144:
                // Mode 144 chooses among four hints. BIND_FOR_UNBIND flows get the unbind wording
                // and all other flows get the verify wording, each in a passport or email form.
                String content = com.netease.mpay.oversea.platform.LoginType.BIND_FOR_UNBIND == loginData.loginType ?
                        PluginHelper.getStringById(activity, isPassport ? R.string.netease_mpay_oversea__security_verify_unbind_verify_passport_hint : R.string.netease_mpay_oversea__security_verify_unbind_verify_email_hint) : PluginHelper.getStringById(activity, isPassport ? R.string.netease_mpay_oversea__security_verify_verify_passport_hint : R.string.netease_mpay_oversea__security_verify_verify_email_hint);
                // Prefers the account's security email and falls back to loginData.sessionId when
                // that is empty; the result is shown after the "current email" label.
                this.email = accountInfo != null ? accountInfo.securityEmail : null;
                if (TextUtils.isEmpty(email)) {
                    this.email = loginData.sessionId;
                }
                tips.setText(content);
                mail.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__security_verify_current_email) + " " + email);
                mail.setVisibility(View.VISIBLE);
                break;
            // Modes 132 and 111 share the unbind tip and format the account's security email into
            // the current-address string.
            case 132://解绑邮箱
                content = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail_unbind_code_tips);
                email = accountInfo.securityEmail;
                tips.setText(content);
                mail.setText(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__safe_mail_current, email));
                mail.setVisibility(View.VISIBLE);
                break;
            case 111:
                content = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail_unbind_code_tips);
                email = accountInfo.securityEmail;
                tips.setText(content);
                mail.setText(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__safe_mail_current, email));
                mail.setVisibility(View.VISIBLE);
                break;
            // Mode 122 reads the address from the session id and shows it masked by
            // NetworkUtil.maskEmail inside the highlighted tip.
            case 122:
                email = loginData.sessionId;
                showEmailHint(tips, mail, NetworkUtil.maskEmail(email));
                break;
            // Modes 102, 114 and 143 also take the address from the session id, but show it
            // unmasked.
            case 102:
            case 114:
            case 143:
                email = loginData.sessionId;
                showEmailHint(tips, mail, email);
                break;
            case 112:
                // Mode 112 uses the edit tip with the account's current security email.
                content = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail_edit_tips);
                email = accountInfo.securityEmail;
                tips.setText(content);
                mail.setText(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__safe_mail_current, email));
                mail.setVisibility(View.VISIBLE);
                break;
        }
        codeInput = (EditText) view.findViewById(R.id.netease_mpay_oversea__code_input);
        editTexts.add(codeInput);
        // Number-only keyboard; the six-digit rule is checked on submit, not here.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        final TextView deleteButton = (TextView) view.findViewById(R.id.netease_mpay_oversea__email_delete);
        // Only afterTextChanged does work: the clear button shows when the field has text and
        // hides when it is empty.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }
        });

        MCountTracker.getInstance().trackViewClicked2(codeInput, "enter_code");

        resendView = (TextView) view.findViewById(R.id.netease_mpay_oversea__code_retry);
        resendView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Clears the old code, then sends a new one by the same passport test used on
                // submit. The countdown starts right away, whatever the request returns.
                codeInput.setText("");
                if (accountInfo != null && accountInfo.availableTypes.contains(LoginType.NT_PASSPORT)) {
                    sendPassportCode();
                } else {
                    sendEmailCode();
                }
                startCountDown();
                MCountTracker.getInstance().logViewClicked(resendView.getContext(), "resend");
            }
        });

        // Hidden at first because the field starts empty; the watcher above shows it later.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                codeInput.setText("");
            }
        });

        final Button positiveButton = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        positiveButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The trimmed text is checked. Empty input toasts the field's hint, and a length
                // other than 6 shows the format error. For example, "12345" is rejected and "
                // 123456 " passes as "123456". The "next" click is logged in every case.
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    Alerter.Builder.toast(activity, codeInput.getHint().toString()).runPendingTask();
                } else if (code.length() != 6) {
                    Alerter.Builder.toast(activity, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_code_format_error)).runPendingTask();
                } else {
                    // Mode 122 always uses the backup-restore check. Every other mode uses the
                    // passport or email verify, by the same NT_PASSPORT test as resend.
                    switch (pageItem.mode) {
                        case 122:
                            verifyBackupEmailCode(code);
                            break;
                        default:
                            if (accountInfo != null && accountInfo.availableTypes.contains(LoginType.NT_PASSPORT)) {
                                verifyPassportCode(code);
                            } else {
                                verifyEmailCode(code);
                            }
                            break;
                    }
                }
                MCountTracker.getInstance().logViewClicked(positiveButton.getContext(), "next");
            }
        });
        // busy stays set after a successful send until the countdown finishes or is cancelled. A
        // rebuilt view then starts a fresh 60-second countdown and keeps resend disabled.
        if (pageItem.busy) {
            startCountDown();
        }
        return view;
    }

    @Override
    public boolean onBackPressed() {
        pageManager.goBack();
        cancelCountDown();
        return true;
    }

    /**
     * With a next page, it switches to that page and stops the countdown. With none, only mode 144
     * acts: it posts FlagEvent(true) on requestHandle and stops the timer. Other modes stay on
     * this page.
     */
    private void handleVerifyResult(PageItem nextPageItem) {
        if (nextPageItem == null) {
            if (pageItem.mode == 144) {
                requestHandle.post(new FlagEvent(true));
                cancelCountDown();
            }
            return;
        }
        pageManager.switchTo(nextPageItem);
        cancelCountDown();
    }

    /**
     * Formats the send-code tip around the address and colors the address's first occurrence with
     * SPAN_EXCLUSIVE_INCLUSIVE. For example, a 12-character address found at index 20 is colored
     * over 20 to 32. The separate mail view is hidden because the address now sits inside the tip.
     */
    private void showEmailHint(TextView tips, TextView mail, String email) {
        int color = activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_security_email_highlight);
        String result = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__safe_mail_send_code_tips, email);
        SpannableString string = new SpannableString(result);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        int start = result.indexOf(email);
        int end = start + email.length();
        string.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        Logger.log("tips:" + result);
        tips.setText(string);
        mail.setVisibility(View.GONE);
    }
}
