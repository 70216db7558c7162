/*
 * Lets the user enter the email verification code that an earlier page asked the server to send,
 * and then acts on it according to the scenario. The screen shows the address, plain for the
 * register group and masked otherwise, and starts a 60-second countdown on the resend link as soon
 * as the view is built. Both resending and submitting branch the same way: BIND_RESET_PWD first,
 * then the "hydra_email_password_reset" group, then everything else. Reset flows store the
 * server's returned value as the code on the shared EmailRequest and open the new-password dialog.
 * Other flows either bind the email through LoginTask2 or finish and report success through the
 * request's third-party callback. The retryView and countDownTimer fields are shared by the
 * countdown methods and the click handlers.
 */
package com.netease.mpay.oversea.account.email.page;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.email.EmailDialogs;
import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.login.task.SendEmailCodeTask;
import com.netease.mpay.oversea.login.task.VerifyEmailTask;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;

public class EmailVerifyFragment extends BasePage {

    /**
     * Holds the resend link so that the timer callbacks can disable it, count down on it and
     * enable it again. It is null until createView runs, which is why those callbacks check it.
     */
    private TextView retryView;

    /**
     * Holds the most recently started timer so that cancelCountdown can stop it once verification
     * succeeds.
     */
    private CountDownTimer countDownTimer;

    /**
     * Binds the verified email to the account that is currently logged in by running a LoginTask2
     * with type NT_EMAIL and BIND_USER. The second argument is sent under the "password" key, and
     * submitVerifyCode passes the credential stored on the EmailRequest here, not the code that
     * was typed. This method never shows the loading dialog itself. It relies on the dialog that
     * submitVerifyCode left open and dismisses it in every callback.
     */
    private void bindEmailAccount(final String email, String code) {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("email", email));
        params.add(new KeyValueParam("password", code));

        // Unlike the other lookups in this class, which use the game id, the stored login here is
        // keyed by sessionKey. Its uid is passed twice, once next to the token and again as a
        // later parameter.
        AccountLoader accountLoader = new AccountLoader(activity, sessionKey);
        LoginInfo loginInfo = accountLoader.query().getLoginInfo();

        new LoginTask2(
                activity, sessionKey,
                LoginParams.create(
                        com.netease.mpay.oversea.login.model.LoginType.NT_EMAIL, null,
                        loginInfo.uid, loginInfo.token, loginInfo.uid,
                        true, LoginType.BIND_USER, params
                ), false,
                new PageCallback() {
                    @Override
                    public void onDataLoaded(String dataName, AccountInfo2 data, boolean needReset) {
                        LoadingDialog2.getInstance().dismiss();
                        // The session state is flagged as account-changed before the result dialog
                        // opens, so later code can tell that the bound account differs.
                        SdkContext.getSessionState().setAccountChanged(true);
                        pageManager.switchTo(
                                EmailDialogs.createEmailResultDialog(
                                        activity, ((EmailRequest) pageInfo).getRedirectUrl(),
                                        ((EmailRequest) pageInfo).getRedirectUrl(),
                                        loginData,
                                        ((EmailRequest) pageInfo)));
                    }

                    @Override
                    public void onItemRemoved(ErrorInfo error) {
                        // All three failure callbacks behave the same way: they close the loading
                        // dialog and hand the ErrorInfo to handleResult.
                        LoadingDialog2.getInstance().dismiss();
                        handleResult(error);
                    }

                    @Override
                    public void onItemUpdated(int count, ErrorInfo error) {
                        LoadingDialog2.getInstance().dismiss();
                        handleResult(error);
                    }

                    @Override
                    public void onItemChanged(ErrorInfo error) {
                        LoadingDialog2.getInstance().dismiss();
                        handleResult(error);
                    }
                }).execute();
    }

    /**
     * Asks the server for a fresh code for the resend link. BIND_RESET_PWD is checked first, so
     * that type uses stored credentials even when the page group is the reset group. Each
     * successful send restarts the countdown, so the link stays disabled for another 60 seconds.
     */
    private void sendVerifyCode(final String email) {
        if (LoginType.BIND_RESET_PWD == loginData.loginType) {
            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            LoginInfo loginInfo = accountLoader.query().getLoginInfo();
            // With no stored login the method returns before the dialog is shown. The resend link
            // stays enabled, because the countdown is restarted only on success.
            if (loginInfo == null) {
                return;
            }

            LoadingDialog2.getInstance().show(activity);
            new SendEmailCodeTask(activity, email, loginData.loginType, true, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    startCountdown();
                }

                @Override
                public void onError(int code, ErrorInfo error) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(error);
                }
            }).configure(loginInfo.uid, loginInfo.token).execute();
        } else if (pageItem.group.equals("hydra_email_password_reset")) {  // 忘记密码时，发送校验邮箱的验证码
            LoadingDialog2.getInstance().show(activity);
            new SendEmailCodeTask(activity, email, loginData.loginType, true, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    startCountdown();
                }

                @Override
                public void onError(int code, ErrorInfo error) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(error);
                }
            }).withOpTypeTwo().execute();
        } else {
            LoadingDialog2.getInstance().show(activity);
            //非绑定邮箱、忘记密码场景 发送登录或者注册验证码
            final SendEmailCodeTask sendEmailCodeTask = new SendEmailCodeTask(activity, email, loginData.loginType, false, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    startCountdown();
                }

                @Override
                public void onError(int code, ErrorInfo error) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(error);
                }
            });
            // Login and register codes are sent with the flag set to false, unlike the two
            // branches above, and they use the op-type-one variant.
            sendEmailCodeTask.withOpTypeOne().execute();
        }
    }

    /**
     * This is a plain delegate, so the resend link follows exactly the branching in
     * sendVerifyCode.
     */
    private void resendVerifyCode(final String account) {
        sendVerifyCode(account);
    }

    /**
     * Disables the resend link and starts a timer that runs for 60,000 ms and ticks every 1,000
     * ms. Each tick writes the remaining whole seconds onto the link, and the finish callback
     * turns it back into an enabled "resend" link.
     */
    private void startCountdown() {
        if (null != retryView) {
            retryView.setEnabled(false);
        }
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long time) {
                // Integer division drops the fraction. For example, a tick with 59,400 ms left
                // shows "59s", and one with 999 ms left shows "0s".
                String countingTime = time / 1000 + "s";
                if (retryView != null) {
                    retryView.setTextColor(activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_inputbox_countdown));
                    retryView.setText(countingTime);
                }
            }

            @Override
            public void onFinish() {
                if (retryView != null) {
                    // The page's busy flag is cleared only when the link still exists, together
                    // with enabling the link again.
                    pageItem.busy = false;
                    retryView.setEnabled(true);
                    retryView.setTextColor(activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_inputbox_send));
                    retryView.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__resend));
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Stops the timer after a successful verification so that no ticks write to the link after the
     * page has been switched. The busy flag is cleared here only if a timer was ever started.
     */
    private void cancelCountdown() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
            pageItem.busy = false;
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs the login type and the page group, the two values that decide which branch every
        // method in this class takes.
        Logger.log("EmailVerifyCode:[scene]=" + loginData.loginType.name() + ",parent:" + pageItem.group);
        // These three flags are computed once and captured by the continue-button handler. isReset
        // and isRegister depend only on the page group, while isBind depends on the login type, so
        // a page can be both bind and reset.
        boolean isBind = LoginType.isBindType(loginData.loginType);
        boolean isReset = pageItem.group.equals("hydra_email_password_reset");
        boolean isRegister = pageItem.group.equals("hydra_email_register");
        View pageContentView = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_verify, container, false);

        ImageView ivBack = (ImageView) pageContentView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        ivBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pageManager.goBack();
            }
        });
        ivBack.setVisibility(pageItem.isPlaceholder() ? View.GONE : View.VISIBLE);
        TextView tvTitle = (TextView) pageContentView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        // Bind types and BIND_VERIFY_EMAIL get the email-account title, and every other type gets
        // the verify-email title.
        if (LoginType.isBindType(loginData.loginType) || LoginType.BIND_VERIFY_EMAIL == loginData.loginType) {   //绑定邮箱，修改绑定邮箱
            tvTitle.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_account));
        } else {
            tvTitle.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__verify_email_title));
        }
        TextView tvMsg = (TextView) pageContentView.findViewById(R.id.netease_mpay_oversea__hydra_email_verify_message);
        final String account = ((EmailRequest) pageInfo).getAccount();
        String displayAccount;

        // Only the register flow shows the full address. All other flows pass it through maskEmail
        // before it appears in the message.
        if (isRegister) {
            displayAccount = account;
        } else {
            displayAccount = NetworkUtil.maskEmail(account);
        }

        final String verifyCodeTips = PluginHelper.getFormattedString(activity,
                R.string.netease_mpay_oversea__safe_mail_send_code_tips,
                displayAccount);
        int phoneHighlight = activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_security_email_highlight);
        // The displayed address inside the formatted tip is colored with the highlight color. If
        // building the spans throws, the plain formatted text is shown instead, so the message is
        // never left empty.
        try {
            tvMsg.setText(TextWidgetUtils.colorSpans(
                    verifyCodeTips,
                    new int[]{phoneHighlight},
                    new String[]{displayAccount})
            );
        } catch (Exception e) {
            e.printStackTrace();
            tvMsg.setText(verifyCodeTips);
        }

        final EditText etAuthCode = (EditText) pageContentView.findViewById(R.id.netease_mpay_oversea__hydra_email_code);
        editTexts.add(etAuthCode);
        final ImageView ivDelete = (ImageView) pageContentView.findViewById(R.id.netease_mpay_oversea__email_delete);
        ivDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                etAuthCode.setText("");
            }
        });
        // The clear icon starts hidden and is shown by the watcher below only while the code field
        // is not empty.
        ivDelete.setVisibility(View.GONE);
        etAuthCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.GONE);
                }
            }
        });

        retryView = (TextView) pageContentView.findViewById(R.id.netease_mpay_oversea__code_retry);
        // The link starts disabled because the code is taken to have just been sent. The
        // startCountdown call below enables it again when the 60 seconds run out.
        retryView.setEnabled(false);
        retryView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                resendVerifyCode(account);
            }
        });

        // The countdown starts without any request from this page, since the earlier page already
        // sent the first code. Only the resend link triggers sendVerifyCode.
        startCountdown();

        final Button btnContinue = (Button) pageContentView.findViewById(R.id.netease_mpay_oversea__positive_button);
        // The label follows the same priority as the flags: bind wins over reset, and anything
        // else gets the login label.
        if (isBind) {
            btnContinue.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_verify_bind));
        } else if (isReset) {
            btnContinue.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__verify_email));
        } else {
            btnContinue.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_verify_login));
        }
        btnContinue.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                String code = etAuthCode.getText().toString().trim();
                // The code is trimmed and must hold between 1 and 16 characters. For example,
                // "123456" is submitted, while an empty field or a 17-character string only shows
                // the format-error toast.
                if (TextUtils.isEmpty(code) || code.length() > 16) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_code_format_error));

                } else {
                    submitVerifyCode(isReset, account, code, isBind);
                }
            }
        });

        return pageContentView;
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled here and always delegated to pageManager, so it never closes the host
        // directly.
        pageManager.goBack();
        return true;
    }

    /**
     * Verifies the typed code with VerifyEmailTask, configured in one of three ways.
     * BIND_RESET_PWD sends the stored uid and token. The reset group uses the op-type-two variant.
     * Every other flow attaches the credential stored on the EmailRequest. The first two flows
     * continue to the new-password dialog, and the third either binds or finishes.
     */
    private void submitVerifyCode(final boolean isReset, final String account, String code, final boolean isBind) {
        // This type is tested before isReset, so a BIND_RESET_PWD page in the reset group still
        // takes this branch. If no stored login exists, the method returns before showing the
        // dialog.
        if (loginData.loginType == LoginType.BIND_RESET_PWD) {
            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            LoginInfo loginInfo = accountLoader.query().getLoginInfo();
            if (loginInfo == null) {
                return;
            }
            LoadingDialog2.getInstance().show(activity);
            new VerifyEmailTask(activity, account, code, loginData.loginType, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    // The timer is cancelled before leaving the page. The value returned by the
                    // server is stored as the code on the shared EmailRequest, so the new-password
                    // dialog can read it from there.
                    cancelCountdown();
                    ((EmailRequest) pageInfo).setCode(result.value);
                    pageManager.switchTo(
                            EmailDialogs.createNewPasswordDialog(activity,
                                    pageItem.key,
                                    ((EmailRequest) pageInfo).getRedirectUrl(),
                                    loginData,
                                    ((EmailRequest) pageInfo)
                            )
                    );
                }

                @Override
                public void onError(int code, ErrorInfo error) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(error);
                }
            }).setUserCredentials(loginInfo.uid, loginInfo.token).execute();
        } else if (isReset) {
            // This is the reset-group path for flows that are not BIND_RESET_PWD. On success it
            // does the same as the branch above.
            LoadingDialog2.getInstance().show(activity);
            new VerifyEmailTask(
                    activity, account, code, loginData.loginType, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    cancelCountdown();
                    ((EmailRequest) pageInfo).setCode(result.value);

                    pageManager.switchTo(
                            EmailDialogs.createNewPasswordDialog(activity, pageItem.key,
                                    ((EmailRequest) pageInfo).getRedirectUrl(),
                                    loginData,
                                    ((EmailRequest) pageInfo)
                            )
                    );
                }

                @Override
                public void onError(int code, ErrorInfo error) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(error);
                }
            }).withOpTypeTwo().execute();
        } else {
            LoadingDialog2.getInstance().show(activity);
            // The stored credential is read once, before the request, and then used for both the
            // verify request and the later bind or success callback.
            final String password = ((EmailRequest) pageInfo).getCredential();
            new VerifyEmailTask(activity, account, code,
                    loginData.loginType, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    // When binding, the loading dialog is deliberately left open, because
                    // bindEmailAccount dismisses it in its own callbacks.
                    if (isBind) {
                        bindEmailAccount(account, password);
                    } else {
                        LoadingDialog2.getInstance().dismiss();
                        // The page is finished with the redirect URL before the third-party
                        // callback receives the account and the stored credential. The order is
                        // finish first, then notify.
                        pageManager.finish(((EmailRequest) pageInfo).getRedirectUrl());
                        ((EmailRequest) pageInfo).getThirdApi().onSuccess(account, password, null);
                    }
                }

                @Override
                public void onError(int code, ErrorInfo error) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(error);
                }
            }).setPassword(password).execute();
        }
    }

    @Override
    public String getPageName() {
        return null;
    }
}
