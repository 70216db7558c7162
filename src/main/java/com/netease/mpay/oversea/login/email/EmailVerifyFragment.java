/*
 * Shows where a code was sent, accepts the emailed code and verifies it, with a 60-second lock on
 * resending. createView works out three flags: password reset and register come from
 * pageItem.group, and bind comes from the login type. These flags choose the button label, whether
 * the address is masked, and which task variant runs. Resend goes through requestCode to
 * sendEmailCode, and submit goes through submitCode to verifyEmailCode. In reset mode the verified
 * result value is stored as the code in the shared EmailRequest and the page switches to the
 * new-password page. Otherwise the flow finishes and reports the email and stored credential
 * through getThirdApi().
 */
package com.netease.mpay.oversea.login.email;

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
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.email.EmailDialogs;
import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.login.task.SendEmailCodeTask;
import com.netease.mpay.oversea.login.task.VerifyEmailTask;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

public class EmailVerifyFragment extends BasePage {
    /**
     * Kept as a field so the timer callbacks can update it. It stays null until createView assigns
     * it, which is why every timer callback checks it.
     */
    private TextView resendView;
    /**
     * Holds only the most recently started timer, which is the one cancelCountdown stops.
     */
    private CountDownTimer countdownTimer;

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        pageManager.goBack();
        // A cancel is reported only when pageItem.group is empty. Pages with a group such as the
        // register or reset group just go back.
        if(TextUtils.isEmpty(pageItem.group)) {
            ((EmailRequest)pageInfo).getThirdApi().onCancel();
        }
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageItem.group must be non-null here, since equals is called on it. Only the exact
        // strings "hydra_email_password_reset" and "hydra_email_register" set these flags.
        final boolean isPasswordReset = pageItem.group.equals("hydra_email_password_reset");
        // Bind depends on the login type, not on the group, so it can be true alongside either
        // group flag. The button label checks it first.
        final boolean isBind = LoginType.isBindType(loginData.loginType);
        final boolean isRegister = pageItem.group.equals("hydra_email_register");


        View fragmentView = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_verify, container, false);
        TextView back = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                pageManager.goBack();
            }
        });
        back.setVisibility(View.VISIBLE);
        TextView cancel = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__close);
        cancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pageManager.finish(((EmailRequest)pageInfo).getRedirectUrl());
                ((EmailRequest)pageInfo).getThirdApi().onCancel();
            }
        });

        TextView tv = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__title);
        tv.setText(pageItem.text);
        //展示邮箱信息
        TextView emailInfo = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__hydra_email_verify_message);

        // The address was stored in the EmailRequest by the page that asked for the code.
        final String email = ((EmailRequest)pageInfo).getAccount();
        // Register mode shows the full address; every other mode shows NetworkUtil.maskEmail's
        // form of it.
        final String maskedEmail = isRegister ? email : NetworkUtil.maskEmail(email);
        String emailText = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__safe_mail_send_code_tips, maskedEmail);
        int color = activity.getResources().getColor(R.color.netease_mpay_oversea__login_popup_text_highlight);
        // colorSpans highlights the address inside the formatted tip. If it throws for any reason,
        // the plain formatted text is shown instead, so the message is never left blank.
        try {
            emailInfo.setText(TextWidgetUtils.colorSpans(emailText, new int[]{color}, new String[]{maskedEmail}));
        } catch (Exception e) {
            e.printStackTrace();
            emailInfo.setText(emailText);
        }


        final EditText codeInput = (EditText) fragmentView.findViewById(R.id.netease_mpay_oversea__hydra_email_code);
        editTexts.add(codeInput);
        final ImageView deleteButton = (ImageView) fragmentView.findViewById(R.id.netease_mpay_oversea__email_delete);
        deleteButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                codeInput.setText("");
            }
        });
        // The clear icon starts hidden; the watcher shows it while the code field has text and
        // hides it again when the field is emptied.
        deleteButton.setVisibility(View.GONE);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0){
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });

        // Stored in the field before startCountdown runs below, so the first countdown can disable
        // it. Since createView always starts a countdown, the page opens with resend locked for 60
        // seconds.
        this.resendView = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__code_retry);
        this.resendView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                requestCode(isPasswordReset, email);
            }
        });
        startCountdown();

        Button submitButton = (Button) fragmentView.findViewById(R.id.netease_mpay_oversea__positive_button);
        // Label priority is bind, then password reset, then the default login label.
        if(isBind) {
            submitButton.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_verify_bind));
        } else if (isPasswordReset){
            submitButton.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__verify_email));
        } else {
            submitButton.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_verify_login));
        }

        submitButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                String code = codeInput.getText().toString().trim();
                // The trimmed code is only checked for length. Empty or longer than 16 characters
                // shows a format toast: "123456" passes, while a 17-character string is rejected.
                // Content is not checked here and is left to the server.
                if (TextUtils.isEmpty(code) || code.length() > 16) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_code_format_error));
                } else {
                    submitCode(email, code, isBind, isPasswordReset);
                }
            }
        });
        return fragmentView;
    }

    private void requestCode(boolean isPasswordReset, String email) {
        sendEmailCode(isPasswordReset, email);
    }

    private void sendEmailCode(boolean isPasswordReset, String email) {
        // Reset mode resends with flag true and withOpTypeTwo; other modes use false and
        // withOpTypeOne. Only success restarts the 60-second lock, so after an error the resend
        // link stays as onFinish left it.
        if(isPasswordReset) {
            LoadingDialog2.getInstance().show(activity);
            new SendEmailCodeTask(activity, email, loginData.loginType, true, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    startCountdown();
                }

                @Override
                public void onError(int status, ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(errorInfo);
                }
            }).withOpTypeTwo().execute();
        } else {
            LoadingDialog2.getInstance().show(activity);
            new SendEmailCodeTask(activity, email, loginData.loginType, false, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    startCountdown();
                }

                @Override
                public void onError(int status, ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(errorInfo);
                }
            }).withOpTypeOne().execute();
        }
    }

    private void submitCode(final String email, String code, boolean isBind, boolean isPasswordReset) {
        verifyEmailCode(email, code, isPasswordReset);
    }

    private void verifyEmailCode(final String email, String code, boolean isPasswordReset) {
        // Reset mode verifies with withOpTypeTwo and no password. The other modes attach the
        // request's credential through setPassword.
        if(isPasswordReset) {
            LoadingDialog2.getInstance().show(activity);
            new VerifyEmailTask(activity, email, code, loginData.loginType, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    cancelCountdown();
                    ((EmailRequest)pageInfo).setCode(result.value);
                    PageItem newPasswordDialog = EmailDialogs.createNewPasswordDialog(activity, pageItem.key, ((EmailRequest)pageInfo).getRedirectUrl(),
                            loginData, ((EmailRequest)pageInfo));
                    pageManager.switchTo(newPasswordDialog);
                }

                @Override
                public void onError(int status, ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(errorInfo);
                }
            }).withOpTypeTwo().execute();
        } else {
            LoadingDialog2.getInstance().show(activity);
            // Read once before the request starts, so the same value goes to setPassword and to
            // the success callback. After EmailPasswordFragment it is null, since that page stores
            // a null credential.
            final String credential = ((EmailRequest)pageInfo).getCredential();
            new VerifyEmailTask(activity, email, code, loginData.loginType, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    cancelCountdown();
                    // Finishes the flow with the redirect URL before reporting success, the same
                    // order the close button uses for a cancel.
                    pageManager.finish(((EmailRequest)pageInfo).getRedirectUrl());
                    ((EmailRequest)pageInfo).getThirdApi().onSuccess(email, credential, null);
                }

                @Override
                public void onError(int status, ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(errorInfo);
                }
            }).setPassword(credential).execute();
        }
    }

    /**
     * Disables resend, then starts a 60000 ms timer that ticks every 1000 ms. The previous timer
     * object in countdownTimer is replaced, not cancelled.
     */
    private void startCountdown() {
        if(resendView != null) {
            resendView.setEnabled(false);
        }
        countdownTimer = new CountDownTimer(60000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 42500 ms left shows "42s".
                String text = (millisUntilFinished/1000) + "s";
                if(resendView != null) {
                    resendView.setTextColor(activity.getResources().getColor(R.color.netease_mpay_oversea__login_email_inputbox_countdown));
                    resendView.setText(text);
                }

            }

            @Override
            public void onFinish() {
                // Once the minute has passed, this clears pageItem.busy, re-enables the resend
                // link and puts back its normal colour and text.
                if(resendView != null) {
                    pageItem.busy = false;
                    resendView.setEnabled(true);
                    resendView.setTextColor(activity.getResources().getColor(R.color.netease_mpay_oversea__login_popup_edit));
                    resendView.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__resend));
                }
            }
        }.start();
    }

    /**
     * Called only after a successful verification. It stops any further ticks or finish callbacks
     * and clears pageItem.busy; it does nothing if no timer was ever started.
     */
    private void cancelCountdown() {
        if(countdownTimer != null) {
            countdownTimer.cancel();
            pageItem.busy = false;
        }
    }
}
