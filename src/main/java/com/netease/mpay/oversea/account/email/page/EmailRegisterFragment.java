/*
 * Collects an email address and password, checks them locally, then requests an email verification
 * code and moves on to a verify-email page. createView wires up the inputs, a show/hide password
 * toggle, an optional terms/privacy checkbox and the register button. A valid submit stores the
 * account and password in the page values and in the EmailRequest page info. If the session is not
 * cross-platform, the user must confirm first; doRegister then runs SendEmailCodeTask behind a
 * loading dialog. Both back paths go through exitPage, which either steps back in the page stack
 * or finishes the flow and reports cancellation.
 */
package com.netease.mpay.oversea.account.email.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.email.EmailDialogs;
import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.login.task.SendEmailCodeTask;
import com.netease.mpay.oversea.config.AgreementConfig;
import com.netease.mpay.oversea.config.TextLink;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.VerifyWebPage;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageInfo;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.SafeSpan;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

public class EmailRegisterFragment extends BasePage {

    /**
     * Resets the session tracker, then goes back only when pageItem.group is non-empty and
     * pageInfo.group is an email key other than "loading". In every other case it finishes with
     * the request's redirect URL and calls onCancel on the request's third-party callback.
     */
    private void exitPage() {
        SdkContext.getSessionState().getTracker().reset();
        if (!TextUtils.isEmpty(pageItem.group) && !"loading".equals(pageInfo.group) && PageInfo.isEmailKey(pageInfo.group)) {
            pageManager.goBack();
        } else {
            // The page relies on pageInfo being an EmailRequest; any other type throws
            // ClassCastException on this cast and on the many like it below.
            pageManager.finish(((EmailRequest) pageInfo).getRedirectUrl());
            ((EmailRequest) pageInfo).getThirdApi().onCancel();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back event, so exitPage alone decides where the user goes.
        exitPage();
        return true;
    }

    /**
     * Passes all three arguments to doRegister unchanged; both the confirm dialog and the direct
     * path call through here.
     */
    private void registerAccount(final String account, final String password, final boolean isBind) {
        doRegister(account, password, isBind);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
// attachToRoot is false: the caller attaches the returned view, not the inflater.
final View rootView = layoutInflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_register, viewGroup, false);

        ImageView leftBtn = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        leftBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                exitPage();
            }
        });
        // A placeholder page item has no back arrow, so the user can leave only through
        // onBackPressed.
        leftBtn.setVisibility(pageItem.isPlaceholder() ? View.GONE : View.VISIBLE);
        TextView tvTitle = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        tvTitle.setText(pageItem.text);
        TextView tvMessage = rootView.findViewById(R.id.netease_mpay_oversea__message);
        // The message line is shown only for SECURITY_EMAIL_BIND. If stored login info exists with
        // an empty securityEmail, it keeps the layout's own text. If login info is missing or
        // already has a security email, the text becomes the two upgrade strings joined together.
        if (LoginType.SECURITY_EMAIL_BIND ==  loginData.loginType){
            AccountLoader accountLoader = new AccountLoader(activity, sessionKey);
            LoginInfo loginInfo = accountLoader.query().getLoginInfo();
            if (loginInfo != null && TextUtils.isEmpty(loginInfo.securityEmail)) {
                tvMessage.setVisibility(View.VISIBLE);
            }else{
                tvMessage.setVisibility(View.VISIBLE);
                String upgradeString = PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__security_email_upgrade);
                String upgradeString2 = PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__security_email_upgrade_set_pw);
                tvMessage.setText(upgradeString + upgradeString2);
            }

        }else{
            tvMessage.setVisibility(View.GONE);
        }
        //email
        final EditText editTextEmail = rootView.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        // Prefilled from the page value under "account", which the register click writes, so an
        // earlier submitted email is restored when the view is built again.
        editTextEmail.setText(getString("account"));
        editTexts.add(editTextEmail);
        final ImageView emailClear = rootView.findViewById(R.id.netease_mpay_oversea__email_delete);
        emailClear.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                editTextEmail.setText("");
            }
        });
        // The icon starts hidden, and the text is set before the watcher is added. A prefilled
        // email therefore shows no clear icon until the user next edits the field.
        emailClear.setVisibility(View.GONE);
        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon is visible only while the field holds at least one character;
                // clearing the field hides it again through this same watcher.
                if (editable.length() > 0) {
                    emailClear.setVisibility(View.VISIBLE);
                } else {
                    emailClear.setVisibility(View.GONE);
                }
            }
        });

        //password
        final EditText editTextPassword = rootView.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text);
        // Restored from the "pwd" page value the register click stores; as with the email, the
        // clear icon stays hidden until an edit.
        editTextPassword.setText(getString("pwd"));
        editTexts.add(editTextPassword);
        final ImageView passwordClear = rootView.findViewById(R.id.netease_mpay_oversea__password_delete);
        passwordClear.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                editTextPassword.setText("");
            }
        });
        passwordClear.setVisibility(View.GONE);
        editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    passwordClear.setVisibility(View.VISIBLE);
                } else {
                    passwordClear.setVisibility(View.GONE);
                }
            }
        });

        final ToggleButton passwordEye = rootView.findViewById(R.id.netease_mpay_oversea__password_eye);
        passwordEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int selectionStart = editTextPassword.getSelectionEnd();
                // Checked shows the password as plain text; unchecked masks it again.
                editTextPassword.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Puts the cursor at the end of the text after the transformation change.
                editTextPassword.setSelection(editTextPassword.getText().length());
            }
        });

        //policy
        ToggleButton tglPolicy = rootView.findViewById(R.id.netease_mpay_oversea__policy_check);
        TextView tvPolicy = rootView.findViewById(R.id.netease_mpay_oversea__policy_text);
        // Reads the agreement from the session's login item for this request's callback; either
        // link inside it may be absent.
        AgreementConfig agreement = SdkContext.getSessionState().getLoginItem(((EmailRequest) pageInfo).getCallback()).agreement;

        TextLink terms = agreement != null ? agreement.terms : null;
        TextLink privacy = agreement != null ? agreement.privacy : null;

        // A missing link or empty link text becomes "", so both strings are always non-null for
        // the formatted message and the span arrays.
        String strTerms = terms != null && !TextUtils.isEmpty(terms.text) ? terms.text : "";
        String strPrivacy = privacy != null && !TextUtils.isEmpty(privacy.text) ? privacy.text : "";

        // The policy row is active if at least one text is present. Example: terms text "Terms",
        // privacy missing gives strTerms "Terms", strPrivacy "" and enablePolicy true.
        boolean enablePolicy = !TextUtils.isEmpty(strTerms) || !TextUtils.isEmpty(strPrivacy);
        if (enablePolicy) {
            // Toggling only plays a sound; the checked state itself is read later by the register
            // click.
            tglPolicy.setOnCheckedChangeListener((btn, checked) -> {
                onPolicyToggled(btn, checked);
            });
            String policyContent = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__hydra_email_policy, strTerms, strPrivacy);
            int colorPrivacy = activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_email_privacy_highlight);
            // If building the styled text throws, the stack trace is printed and the plain policy
            // text is set on the toggle button instead of the text view.
            try {

                // Each span opens VerifyWebPage only when its link has a non-empty URL; tapping a
                // span without a URL does nothing.
                SafeSpan termsSpan = new SafeSpan() {
                    @Override
                    public void onSpanClick(View view) {
                        if (terms != null && !TextUtils.isEmpty(terms.url)) {
                            VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(terms.url, loginData.loginType, null));
                        }
                    }
                };
                SafeSpan privacySpan = new SafeSpan() {
                    @Override
                    public void onSpanClick(View view) {
                        if (privacy != null && !TextUtils.isEmpty(privacy.url)) {
                            VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(privacy.url, loginData.loginType, null));
                        }
                    }
                };
                // The three arrays are parallel: index 0 is the terms text, color and span, and
                // index 1 is privacy. Both texts use the same highlight color.
                SpannableString ss = TextWidgetUtils.styleSpans(policyContent, new int[]{colorPrivacy, colorPrivacy}, new String[]{strTerms, strPrivacy},
                        new ClickableSpan[]{termsSpan, privacySpan});
                // ClickableSpan receives taps in a TextView only with LinkMovementMethod set; the
                // transparent highlight removes the pressed background.
                tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                tvPolicy.setHighlightColor(android.graphics.Color.TRANSPARENT);
                tvPolicy.setText(ss);
                tvPolicy.setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View view) {
                        // Tapping the policy text flips the checkbox as well.
                        tglPolicy.setChecked(!tglPolicy.isChecked());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                tglPolicy.setText(policyContent);
            }
        } else {
            // INVISIBLE rather than GONE keeps the row's space in the layout while hiding it.
            tvPolicy.setVisibility(View.INVISIBLE);
            tglPolicy.setVisibility(View.INVISIBLE);
        }

        //register
        Button btnRegister = rootView.findViewById(R.id.netease_mpay_oversea__positive_button);
        btnRegister.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Both inputs are trimmed, so leading or trailing spaces in the password are
                // dropped before validation and before they are stored or sent.
                String account = editTextEmail.getText().toString().trim();
                String password = editTextPassword.getText().toString().trim();

                // Checks run in a fixed order and the first failure shows its toast and stops:
                // empty email, empty password, email format, non-ASCII password, then length.
                if (TextUtils.isEmpty(account)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail_setting_hint));
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__set_password));
                    return;
                }

                if (!NetworkUtil.isValidEmail(account)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
                    return;
                }

                if (!TextWidgetUtils.isAsciiOnly(password)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                    return;
                }

                // Valid length is 6 to 16 inclusive. "abc12" (5) is rejected; a 16-character
                // password passes; 17 characters fail.
                if (password.length() < 6 || password.length() > 16) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                    return;
                }

                //校验协议勾选
                if (enablePolicy && !tglPolicy.isChecked()) {
                    showToast(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__hydra_email_policy_error, strTerms, strPrivacy));
                    return;
                }
                // Values are stored before any network call, so they stay set even if the request
                // later fails.
                putValue("account", account);
                putValue("pwd", password);
                ((EmailRequest) pageInfo).setAccountAndCredential(account, password);
                // isBind is true only for BIND_USER, API_BIND and QUICK_LOGIN_BIND.
                final boolean isBind = (loginData.loginType == LoginType.BIND_USER) || (loginData.loginType == LoginType.API_BIND)|| (loginData.loginType == LoginType.QUICK_LOGIN_BIND);
                // Outside a cross-platform session, a dialog that cannot be dismissed asks for
                // confirmation. Confirm registers; cancel does nothing and leaves the form as it
                // is.
                if (!SdkContext.getSessionState().isCrossPlatform()) {
                    String confirmHintOne = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
                    String confirmHintTwo = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
                    String message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__email_register_data_not_crossplatorm_hint);
                    Alerter.Builder.nonCancelableTwoButtonDialog(activity, message, confirmHintOne, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            registerAccount(account, password, isBind);
                        }
                    }, confirmHintTwo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).runPendingTask();
                } else {
                    registerAccount(account, password, isBind);
                }

            }
        });

        return rootView;
    }

    /**
     * Static and ignores both arguments; every toggle, on or off, plays the same sound id 1.
     */
    private static void onPolicyToggled(CompoundButton buttonView, boolean isChecked) {
        PluginHelper.playSound2(1);
    }

    /**
     * Shows the loading dialog, then sends the verification code for the account. Each callback
     * dismisses the dialog before anything else. On success it switches to a verify-email page
     * built with this page's key, the redirect URL, new login data (login type, account, callback)
     * and the same EmailRequest. Errors go to handleResult.
     */
    private void doRegister(final String account, final String password, final boolean isBind) {
        LoadingDialog2.getInstance().show(activity);

        new SendEmailCodeTask(activity, account, loginData.loginType, false, new ApiCallback<LoginResult2>() {
            @Override
            public void onSuccess(LoginResult2 loginResult) {
                LoadingDialog2.getInstance().dismiss();
                PageItem pageItem = EmailDialogs.createVerifyEmailDialog(activity, EmailRegisterFragment.this.pageItem.key, ((EmailRequest) pageInfo).getRedirectUrl(), new TransmissionData.LoginData(loginData.loginType, account, loginData.getCallback()), ((EmailRequest) pageInfo));
                pageManager.switchTo(pageItem);
            }

            @Override
            public void onError(int statusCode, ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                handleResult(errorInfo);
            }
        }).withOpTypeOne().execute();
    }

    @Override
    public String getPageName() {
        // Returns null, so this page reports no name.
        return null;
    }
}
