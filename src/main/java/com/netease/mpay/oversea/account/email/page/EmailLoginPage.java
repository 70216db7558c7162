/*
 * Shows the email sign-in form and turns a checked email and password into a login command posted
 * on requestHandle. The submit handler checks the fields in a fixed order. It then stores the pair
 * on the EmailRequest page info and posts a Command tagged NT_EMAIL. The outcome arrives later in
 * onEvent as an AccountEvent, which either toasts its message or opens the request's redirect key.
 * Both the title-bar arrow and the system back key run goBack, which navigates away and reports
 * failure code 10006 to the request's third-party API. The register and reset links swap in
 * dialogs built from the same EmailRequest.
 */
package com.netease.mpay.oversea.account.email.page;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.event.AccountEvent;
import com.netease.mpay.oversea.event.Command;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

public class EmailLoginPage extends BasePage {

    /**
     * Kept apart from the posting step; the submit handler reaches it only after every input check
     * has passed.
     */
    private void submitLogin(String email, String password) {
        postEmailLogin(email, password);
    }

    private void postEmailLogin(String email, String password) {
        // The command carries the email and the trimmed password; its result comes back
        // asynchronously as an AccountEvent handled in onEvent.
        requestHandle.post(new Command(email, password, LoginType.NT_EMAIL));
    }

    /**
     * Navigation starts before failure is reported. With an empty redirect key the page manager
     * switches to a loading page for loginData; otherwise it opens the key.
     */
    private void goBack() {
        String redirectUrl = ((EmailRequest) pageInfo).getRedirectUrl();
        if (TextUtils.isEmpty(redirectUrl)) {
            pageManager.switchTo(PageItem.createLoading(loginData));
        } else {
            pageManager.openByKey(redirectUrl);
        }
        // The error text is the connect-error template filled with the localized email account
        // name, and it goes to the request's third-party API with code 10006.
        String accountName = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_account);
        String errMsg = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, accountName);
        ((EmailRequest) pageInfo).getThirdApi().onFailed(10006, errMsg);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Panning keeps the layout fixed when the keyboard opens, and the keyboard stays hidden
        // until a field is tapped.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email, container, false);
        ImageView back = (ImageView) view.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                goBack();
            }
        });
        // A placeholder page item gets no back arrow, so the system back key is then the only way
        // to reach goBack.
        back.setVisibility(pageItem.isPlaceholder() ? View.GONE : View.VISIBLE);
        TextView title = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(pageItem.text);

        final EditText accountET = (EditText) view.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        editTexts.add(accountET);
        final ImageView accountIV = (ImageView) view.findViewById(R.id.netease_mpay_oversea__email_delete);
        accountIV.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                accountET.setText("");
            }
        });
        // The clear icon starts hidden; afterTextChanged shows it only while the field holds at
        // least one character, so clearing through the icon hides it again.
        accountIV.setVisibility(View.GONE);

        accountET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    accountIV.setVisibility(View.VISIBLE);
                } else {
                    accountIV.setVisibility(View.GONE);
                }
            }
        });

        final EditText pwdET = (EditText) view.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text);
        editTexts.add(pwdET);
        final ImageView passwordIV = (ImageView) view.findViewById(R.id.netease_mpay_oversea__password_delete);
        passwordIV.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pwdET.setText("");
            }
        });
        // Same rule as the email field: the icon is visible only while the password is non-empty.
        passwordIV.setVisibility(View.GONE);
        pwdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    passwordIV.setVisibility(View.VISIBLE);
                } else {
                    passwordIV.setVisibility(View.GONE);
                }
            }
        });
        ToggleButton pwdVisibilityTB = (ToggleButton) view.findViewById(R.id.netease_mpay_oversea__password_eye);
        pwdVisibilityTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text and unchecked masks it; the selection
                // is then moved so the cursor sits at the end of the password after the switch.
                pwdET.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                pwdET.setSelection(pwdET.getText().length());
            }
        });
        Button positive = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        positive.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Both values are trimmed, so surrounding spaces are never sent, and a password
                // made only of spaces counts as empty.
                String input = accountET.getText().toString().trim();
                String password = pwdET.getText().toString().trim();
                // The checks run in this order and the first one to fail shows a single toast and
                // stops: empty email, empty password, email format, non-ASCII password, then
                // length.
                if (TextUtils.isEmpty(input)) {
                    showToast(PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast(PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__login_email_password_tips));
                    return;
                }
                if (!NetworkUtil.isValidEmail(input)) {
                    showToast(PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__safe_mail_format_error));
                    return;
                }
                if(!TextWidgetUtils.isAsciiOnly(password)){
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                    return;
                }
                // Length is measured after trimming and must be 6 to 16 inclusive; for example
                // "abc12" (5) is rejected and "abc123" (6) passes.
                if(password.length()<6 || password.length()>16){
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                    return;
                }

                // The pair is stored on the request before the command is posted, so later pages
                // such as the result page can read the account and credential back from it.
                if (pageInfo instanceof EmailRequest) {
                    ((EmailRequest) pageInfo).setAccountAndCredential(input, password);
                    submitLogin(input, password);
                }
            }
        });

        TextView registerEmailTV = (TextView) view.findViewById(R.id.netease_mpay_oversea__hydra_email_register);
        registerEmailTV.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // When the session state asks for a passport upgrade, registration is blocked with
                // a non-cancelable notice instead of opening the register dialog.
                if(SdkContext.getSessionState().shouldUpgradePassport()){
                    String btn = com.netease.mpay.oversea.PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
                    String content = com.netease.mpay.oversea.PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__email_upgrade_passport_hint);
                    Alerter.Builder.nonCancelableDialog(activity, content, btn, null).runPendingTask();
                }else {
                    pageManager.switchTo(EmailDialogs.createRegisterEmailDialog(activity, loginData, (EmailRequest) pageInfo));
                }
            }
        });

        TextView resetPwdTV = (TextView) view.findViewById(R.id.netease_mpay_oversea__hydra_email_password_reset);
        resetPwdTV.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The reset dialog receives this page's key, redirect, callback, loginData and
                // third-party API, so it carries on the same request flow.
                pageManager.switchTo(EmailDialogs.createPasswordResetDialog(activity,
                        pageInfo.key,
                        ((EmailRequest) pageInfo).getRedirectUrl(),
                        ((EmailRequest) pageInfo).getCallback(),
                        loginData, ((EmailRequest) pageInfo).getThirdApi()));
            }
        });

        return view;
    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    @Override
    public boolean onEvent(Receiver receiver, Event event) {
        // Events that arrive while the page is not resumed are left unconsumed by returning false.
        if (!resumed) {
            return false;
        }
        if (event instanceof AccountEvent) {
            AccountEvent accountEvent = (AccountEvent) event;
            // An unflagged AccountEvent shows its info message and is consumed. A flagged one
            // opens the redirect key, and false is still returned.
            if (!accountEvent.isFlagged()) {
                showToast(accountEvent.getInfo().message);
                return true;
            }
            pageManager.openByKey(((EmailRequest) pageInfo).getRedirectUrl());
        }

        return false;
    }
}
