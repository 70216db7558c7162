/*
 * Runs an email sign-up page. The user enters an email and a password, may have to tick an
 * agreement built from the session's terms and privacy links, and then submits. The submit handler
 * checks the input in a fixed order and saves the values to page storage and to the EmailRequest.
 * If the session is not cross-platform, it first asks the user to confirm. Then registerAccount
 * starts SendEmailCodeTask behind a loading dialog. On success it switches to the verify-email
 * page made by EmailDialogs; on error it passes the error to handleResult. Bind login types hide
 * the back button, and their code request is signed with the stored account's uid and token.
 */
package com.netease.mpay.oversea.login.email;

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
import com.netease.mpay.oversea.config.AgreementConfig;
import com.netease.mpay.oversea.config.TextLink;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.email.EmailDialogs;
import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.login.task.SendEmailCodeTask;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.VerifyWebPage;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.SafeSpan;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

/**
 * Every handler casts pageInfo to EmailRequest, so this page must be opened with an EmailRequest
 * as its page info, or the first such cast throws ClassCastException.
 */
public class EmailRegisterFragment extends BasePage {

    @Override
    public boolean onBackPressed() {
        // For bind types the press is left unhandled here by returning false, which matches the
        // hidden back button. Otherwise the session tracker is reset before going back, the same
        // as a tap on the back button.
        if (LoginType.isBindType(loginData.loginType)) {
            return false;
        }
        SdkContext.getSessionState().getTracker().reset();
        pageManager.goBack();
        return true;
    }

    @Override
    public String getPageName() {
        return null;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LoginType loginType = loginData.loginType;
        View v = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_register, container, false);
        TextView back = v.findViewById(R.id.netease_mpay_oversea__back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                SdkContext.getSessionState().getTracker().reset();
                pageManager.goBack();
            }
        });
        // Bind flows get no back button, which keeps the view in line with onBackPressed; the
        // close button stays visible.
        if (LoginType.isBindType(loginData.loginType)) {
            back.setVisibility(View.GONE);
        }
        v.findViewById(R.id.netease_mpay_oversea__close).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                SdkContext.getSessionState().getTracker().reset();
                // Finishing with the request's redirect URL comes before the third-party onCancel
                // notice, so that callback runs after the page manager has finished.
                pageManager.finish(((EmailRequest) pageInfo).getRedirectUrl());
                ((EmailRequest) pageInfo).getThirdApi().onCancel();
            }
        });
        ((TextView) v.findViewById(R.id.netease_mpay_oversea__title)).setText(pageItem.text);
        final EditText accountEdit = v.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        // Restores the value the submit handler saved under "account", so a rebuilt view shows the
        // last email that passed validation.
        accountEdit.setText(getString("account"));
        editTexts.add(accountEdit);
        final ImageView accountDelete = v.findViewById(R.id.netease_mpay_oversea__email_delete);
        accountDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                accountEdit.setText("");
            }
        });
        // The listener is added after setText, so a prefilled field keeps its delete icon hidden
        // until the user first edits the text.
        accountDelete.setVisibility(View.GONE);

        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear icon only while the field has text; clearing it through the icon
                // hides it again through this same callback.
                if (s.length() > 0) {
                    accountDelete.setVisibility(View.VISIBLE);
                } else {
                    accountDelete.setVisibility(View.GONE);
                }
            }
        });
        final EditText passwordEdit = v.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text);
        // Reads the trimmed password the submit handler saved under "pwd", like the account field
        // above.
        passwordEdit.setText(getString("pwd"));
        editTexts.add(passwordEdit);
        final ImageView passwordDelete = v.findViewById(R.id.netease_mpay_oversea__password_delete);
        passwordDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                passwordEdit.setText("");
            }
        });
        passwordDelete.setVisibility(View.GONE);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    passwordDelete.setVisibility(View.VISIBLE);
                } else {
                    passwordDelete.setVisibility(View.GONE);
                }
            }
        });
        final ToggleButton passwordEye = v.findViewById(R.id.netease_mpay_oversea__password_eye);
        passwordEye.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means the password is shown as plain text, and unchecked masks it again.
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Moves the cursor back to the end after the display mode changes, so typing goes
                // on after the last character.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
        boolean showPolicy = true;
        TextLink termsLink = null;
        TextLink privacyLink = null;
        final ToggleButton policyCheck = v.findViewById(R.id.netease_mpay_oversea__policy_check);
        TextView policyText = v.findViewById(R.id.netease_mpay_oversea__policy_text);
        // The agreement comes from the login item that matches the request's callback; if it is
        // null, both links stay null and the policy row is hidden.
        AgreementConfig agreementConfig = SdkContext.getSessionState().getLoginItem(((EmailRequest) pageInfo).getCallback()).agreement;
        if (agreementConfig != null) {
            termsLink = agreementConfig.terms;
            privacyLink = agreementConfig.privacy;
        }
        // A link counts only when it is non-null and has non-empty text. Otherwise its text is "",
        // and that "" is also passed to the format string and the span list.
        final String termsText = termsLink != null && !TextUtils.isEmpty(termsLink.text) ? termsLink.text : "";
        final String privacyText = privacyLink != null && !TextUtils.isEmpty(privacyLink.text) ? privacyLink.text : "";
        // The row is hidden only when both texts are empty. Example: terms text "Terms" with empty
        // privacy text still shows the row, and still requires the box to be ticked.
        if (TextUtils.isEmpty(termsText) && TextUtils.isEmpty(privacyText)) {
            showPolicy = false;
            // INVISIBLE rather than GONE keeps the row's space in the layout, so the button below
            // does not move.
            policyText.setVisibility(View.INVISIBLE);
            policyCheck.setVisibility(View.INVISIBLE);
        } else {
            // The listener only plays a sound. The checked state is read later by the submit
            // handler, not stored here.
            policyCheck.setOnCheckedChangeListener((button, checked) -> onPolicyCheckedChanged(button, checked));
            String policyTextFormat = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__hydra_email_policy, termsText, privacyText);
            int highlightColor = activity.getResources().getColor(R.color.netease_mpay_oversea__login_email_privacy_highlight);
            try {
                // termsLink is reassigned above, so it is not effectively final. The anonymous
                // span can only capture this final copy.
                final TextLink termsLinkRef = termsLink;
                SafeSpan clickTerms = new SafeSpan() {
                    @Override
                    public void onSpanClick(View view) {
                        // A link with text but an empty URL still shows as highlighted, but
                        // tapping it does nothing.
                        if (termsLinkRef != null && !TextUtils.isEmpty(termsLinkRef.url)) {
                            VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(termsLinkRef.url, loginData.loginType, null));
                        }
                    }
                };
                final TextLink privacyLinkRef = privacyLink;
                SafeSpan clickPrivacy = new SafeSpan() {
                    @Override
                    public void onSpanClick(View view) {
                        if (privacyLinkRef != null && !TextUtils.isEmpty(privacyLinkRef.url)) {
                            VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(privacyLinkRef.url, loginData.loginType, null));
                        }
                    }
                };

                // The three arrays are parallel: index 0 pairs the terms text with its color and
                // clickTerms, and index 1 pairs the privacy text with clickPrivacy.
                int[] fgColors = {highlightColor, highlightColor};
                String[] spans = {termsText, privacyText};
                ClickableSpan[] clickableSpans = {
                        clickTerms,
                        clickPrivacy
                };
                SpannableString policySpannable = TextWidgetUtils.styleSpans(policyTextFormat, fgColors, spans, clickableSpans);
                policyText.setMovementMethod(LinkMovementMethod.getInstance());
                // A highlight color of 0 is fully transparent, so tapping a link does not flash a
                // background behind it.
                policyText.setHighlightColor(0);
                policyText.setText(policySpannable);
                // Tapping the policy text outside the links toggles the checkbox
                policyText.setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View view) {
                        policyCheck.setChecked(!policyCheck.isChecked());
                    }
                });
            } catch (Exception e) {
                // If styling throws, the unstyled formatted text is shown with no clickable links.
                // The text-tap toggle is also missing if the throw happens before its listener is
                // set.
                e.printStackTrace();
                policyText.setText(policyTextFormat);
            }
        }
        // Copied to a final local so the click listener below can capture the final value of
        // showPolicy.
        final boolean policyRequired = showPolicy;
        Button positive = v.findViewById(R.id.netease_mpay_oversea__positive_button);
        positive.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Both values are trimmed before checking and saving. Example: "  abc123  "
                // becomes "abc123", which is six characters and is accepted.
                String account = accountEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                // Only the first failed check shows a toast and stops the submit. The order is:
                // email present, password present, email format, ASCII-only password, length, then
                // the policy box.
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
                // The length limits are inclusive. Example: "abc12" (5) fails, a 16-character
                // password passes, and a 17-character one fails.
                if (password.length() < 6 || password.length() > 16) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                    return;
                }
                // The box is required only when the policy row is shown; with both link texts
                // empty, the submit skips this check.
                if (policyRequired && !policyCheck.isChecked()) {
                    showToast(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__hydra_email_policy_error, termsText, privacyText));
                    return;
                }
                // Saving happens before any confirmation, so cancelling the dialog still keeps the
                // values for a rebuilt view.
                putValue("account", account);
                putValue("pwd", password);
                ((EmailRequest) pageInfo).setAccountAndCredential(account, password);
                // True only for these three login types; any other type takes the plain
                // registration path in registerAccount.
                boolean isBind = (
                        loginData.loginType == LoginType.BIND_USER
                                || loginData.loginType == LoginType.API_BIND
                                || loginData.loginType == LoginType.QUICK_LOGIN_BIND);
                // Without cross-platform data the user has to confirm before registering
                if (!SdkContext.getSessionState().isCrossPlatform()) {
                    Alerter.Builder.nonCancelableTwoButtonDialog(activity,
                            PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__email_register_data_not_crossplatorm_hint),
                            PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming goes on with the values captured when the button
                                    // was tapped, even if the fields were edited while the dialog
                                    // was showing.
                                    submitRegister(account, password, isBind);
                                }
                            },
                            PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel),
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing, so the user stays on the page with the
                                // fields and the policy box unchanged.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    ).runPendingTask();
                } else {
                    submitRegister(account, password, isBind);
                }
            }
        });

        return v;
    }

    /**
     * The static handler ignores the button and the checked state, and plays the same sound on
     * both check and uncheck.
     */
    private static void onPolicyCheckedChanged(CompoundButton button, boolean checked) {
        PluginHelper.playSound2(1);
    }

    private void submitRegister(String account, String password, boolean isBind) {
        // Only forwards to registerAccount, so the confirmed and unconfirmed paths reach one
        // place.
        registerAccount(account, password, isBind);
    }

    private void registerAccount(final String account, String password, boolean isBind) {
        // Both branches send a code with the same account, login type and false flag. They differ
        // in how the task is configured and in which page-item field keys the verify page.
        if (isBind) {
            // Binding sends the code on behalf of the stored login account
            LoginInfo chosenLoginInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
            // With no stored login info, the method returns before any loading dialog is shown and
            // gives the user no message.
            if (chosenLoginInfo == null) {
                return;
            }
            // The loading dialog opens before the task starts, and each callback closes it first,
            // so it never outlives the request.
            LoadingDialog2.getInstance().show(activity);
            new SendEmailCodeTask(activity, account, loginData.loginType, false, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 response) {
                    LoadingDialog2.getInstance().dismiss();
                    // The bind path keys the verify page by pageItem.group, while the non-bind
                    // path uses pageItem.key.
                    PageItem emailBindPage = EmailDialogs.createVerifyEmailDialog(
                            activity,
                            pageItem.group,
                            ((EmailRequest) pageInfo).getRedirectUrl(),
                            new TransmissionData.LoginData(loginData.loginType, account, loginData.getCallback()),
                            (EmailRequest) pageInfo
                    );
                    pageManager.switchTo(emailBindPage);
                }

                @Override
                public void onError(int errorCode, ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    // Errors go to the inherited handleResult after the dialog is closed, and the
                    // user stays on this page.
                    handleResult(errorInfo);
                }
            }).configure(chosenLoginInfo.uid, chosenLoginInfo.token).execute();

        } else {
            LoadingDialog2.getInstance().show(activity);
            new SendEmailCodeTask(activity, account, loginData.loginType, false, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 response) {
                    LoadingDialog2.getInstance().dismiss();
                    // The LoginData carries the trimmed email and the original callback to the
                    // verify page; the password is not passed to it, as it is already on the
                    // EmailRequest.
                    PageItem emailLoginPage = EmailDialogs.createVerifyEmailDialog(
                            activity,
                            pageItem.key,
                            ((EmailRequest) pageInfo).getRedirectUrl(),
                            new TransmissionData.LoginData(loginData.loginType, account, loginData.getCallback()),
                            (EmailRequest) pageInfo
                    );
                    pageManager.switchTo(emailLoginPage);
                }

                @Override
                public void onError(int errorCode, ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(errorInfo);
                }
            }).withOpTypeOne().execute();
        }
    }
}
