/*
 * Shows a passport sign-in form and sends its input on as a login command. createView inflates the
 * layout, and initViews picks a text title or a logo from the NT_PASSPORT flags before bindInputs
 * wires the fields. Submitting posts a Command with the account and the md5'd password to
 * requestHandle. The register and reset links switch to a web page built from the same login data.
 * Closing or going back routes through loginWithLastAccount and then reports code 10006 to the
 * third-party api. onEvent reacts to AccountEvent only while the page is resumed.
 */
package com.netease.mpay.oversea.channellogin;

import static com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT;
import static com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT_WEB;

import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config.AgreementConfig;
import com.netease.mpay.oversea.config.TextLink;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.event.AccountEvent;
import com.netease.mpay.oversea.event.Command;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.VerifyWebPage;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.SafeSpan;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

public class PassportLoginPage extends BasePage {
    /**
     * Builds a new PageItem under this page's key, carrying over loginType, sessionId and callback
     * in fresh login data whose channel is NT_PASSPORT_WEB with order 1; this page's third-party
     * api is passed along unchanged.
     */
    private void openRegister(){
        PageItem pageItem = LoginPageFactory.createPassportWebPage(this.pageItem.key,
                new TransmissionData.LoginData(
                        loginData.loginType,
                        loginData.sessionId,
                        loginData.getCallback()).setChannel(NT_PASSPORT_WEB.setOrder(1)),
                ((LoginPageInfo)pageInfo).getThirdApi()
        );
        // Adding the extra is best effort: any Throwable from the cast or withExtra is swallowed,
        // so the switch below still happens.
        try {
            LoginPageInfo loginPageInfo = (LoginPageInfo) pageItem.getInfo();
            // Only bind-with-ticket login types carry this page's group over to the web page as
            // its extra.
            if(LoginType.isBindWithTicketType(loginData.loginType)) {
                loginPageInfo.withExtra(pageInfo.group);
            }
        } catch (Throwable e) {
        }
        pageManager.switchTo(pageItem);
    }

    /**
     * Mirrors openRegister step for step; the only difference is channel order 2 instead of 1.
     */
    private void openPasswordReset(){
        PageItem pageItem = LoginPageFactory.createPassportWebPage(this.pageItem.key,
                new TransmissionData.LoginData(
                        loginData.loginType,
                        loginData.sessionId,
                        loginData.getCallback()).setChannel(NT_PASSPORT_WEB.setOrder(2)),
                ((LoginPageInfo)pageInfo).getThirdApi()
        );
        try {
            LoginPageInfo loginPageInfo = (LoginPageInfo) pageItem.getInfo();
            if(LoginType.isBindWithTicketType(loginData.loginType)) {
                loginPageInfo.withExtra(pageInfo.group);
            }
        } catch (Throwable e) {
        }
        pageManager.switchTo(pageItem);
    }

    /**
     * Every view here is looked up by id, and only the two input box wrappers are null-checked, so
     * the layout must supply each of these ids.
     */
    private void bindInputs(ViewGroup v){
        // Focus moves to the container and both fields drop it below, so neither field starts
        // focused.
        v.requestFocus();

        final LinearLayout emailLayout = v.findViewById(R.id.netease_mpay_oversea__passport_email);
        final EditText etEmail = v.findViewById(R.id.netease_mpay_oversea__passport_email_text);
        etEmail.clearFocus();
        // Each focus change swaps the email box between the pressed and normal drawables, looked
        // up by name each time.
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (emailLayout != null) {
                    emailLayout.setBackgroundResource(
                            hasFocus ? PluginHelper.getIdByName("netease_mpay_oversea__login_inputbox_pressed",
                                    "drawable") : PluginHelper.getIdByName("netease_mpay_oversea__login_inputbox",
                                    "drawable"));
                }
            }
        });
        editTexts.add(etEmail);

        final ImageView emailDelete = v.findViewById(R.id.netease_mpay_oversea__email_delete);
        emailDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                etEmail.setText("");
            }
        });
        // Starts hidden because the field starts empty; the watcher below keeps it in step with
        // the length, e.g. typing one character shows it and clearing the text, even through this
        // button, hides it again.
        emailDelete.setVisibility(View.GONE);

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    emailDelete.setVisibility(View.VISIBLE);
                } else {
                    emailDelete.setVisibility(View.GONE);
                }
            }
        });

        final LinearLayout passwordLayout = v.findViewById(R.id.netease_mpay_oversea__passport_password);
        final EditText etPassword = v.findViewById(R.id.netease_mpay_oversea__passport_password_text);
        etPassword.clearFocus();
        // Same pressed/normal background swap as the email box, applied to the password box.
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (passwordLayout != null) {
                    passwordLayout.setBackgroundResource(
                            hasFocus ? PluginHelper.getIdByName("netease_mpay_oversea__login_inputbox_pressed",
                                    "drawable") : PluginHelper.getIdByName("netease_mpay_oversea__login_inputbox",
                                    "drawable"));
                }
            }
        });
        editTexts.add(etPassword);

        final ImageView passwordDelete = v.findViewById(R.id.netease_mpay_oversea__password_delete);
        passwordDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                etPassword.setText("");
            }
        });
        // Hidden until the watcher below sees at least one character, exactly as for the email
        // field.
        passwordDelete.setVisibility(View.GONE);

        etPassword.addTextChangedListener(new TextWatcher() {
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

        ToggleButton passwordEye = v.findViewById(R.id.netease_mpay_oversea__password_eye);
        // Checked shows the password as plain text; unchecked masks it again.
        passwordEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etPassword.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Changing the transformation moves the cursor, so it is put back at the end of
                // the text.
                etPassword.setSelection(etPassword.getText().length());
            }
        });

        Button positiveButton = v.findViewById(R.id.netease_mpay_oversea__positive_button);
        // The first matching flag wins, so if both flags were true the first drawable would be
        // used; with neither set the default passport drawable applies.
        if (NT_PASSPORT.isLongyiPassport()) {
            positiveButton.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_longe_btn));
        } else if(NT_PASSPORT.isEnyiPassport()){
            positiveButton.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_envoy_btn));
        }else{
            positiveButton.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_passport_btn));
        }
        positiveButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Both values are trimmed, so a password of only spaces counts as empty and
                // surrounding spaces are never sent.
                String account = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString().trim();

                // Checks run in order; the first one that fails shows a toast and returns without
                // posting anything.
                if (TextUtils.isEmpty(account)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__passport_account_error));
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__passport_pwd_error));
                    return;
                }

                // A password with any character outside ASCII stops here, and the toast uses the
                // account error text.
                if(!TextWidgetUtils.isAsciiOnly(password)){
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__passport_account_error));
                    return;
                }

                // The raw password does not leave this page; the Command carries the trimmed
                // account, TextWidgetUtils.md5 of the trimmed password, and NT_PASSPORT.
                requestHandle.post(new Command(
                        account,
                        TextWidgetUtils.md5(password),
                        NT_PASSPORT
                ));
            }
        });

        TextView tvRegister = v.findViewById(R.id.netease_mpay_oversea__passport_register);
        tvRegister.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openRegister();
            }
        });

        TextView tvPasswordReset = v.findViewById(R.id.netease_mpay_oversea__passport_password_reset);
        tvPasswordReset.setOnClickListener(new SafeClickListener(){
            @Override
            public void onSafeClick(View v) {
                openPasswordReset();
            }
        });

        // The policy title comes from the session's NT_PASSPORT login item; a null agreement, a
        // null privacy link or empty link text all give "", which hides the policy line.
        AgreementConfig agreementConfig = SdkContext.getSessionState().getLoginItem(NT_PASSPORT).agreement;
        TextLink privacy = agreementConfig != null ? agreementConfig.privacy : null;
        final String agreementTitle = (privacy == null || TextUtils.isEmpty(privacy.text))
                ? ""
                : privacy.text;
        TextView tvPolicy = v.findViewById(R.id.netease_mpay_oversea__policy_text);
        if(TextUtils.isEmpty(agreementTitle)){
            // INVISIBLE rather than GONE keeps the line's space in the layout.
            tvPolicy.setVisibility(View.INVISIBLE);
        } else {
            // The title is inserted into the formatted policy string, and then only that title
            // part gets the highlight color and the click span.
            String finalText = PluginHelper.getFormattedString(activity,R.string.netease_mpay_oversea__passport_policy, agreementTitle);
            int protocolColor = activity.getResources().getColor(R.color.netease_mpay_oversea__login_privacy_highlight);
            try {
                SafeSpan policySpan = new SafeSpan() {
                    @Override
                    public void onSpanClick(View view) {
                        // A tap does nothing when the privacy link has no url.
                        if(privacy != null && !TextUtils.isEmpty(privacy.url)) {
                            VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(privacy.url, loginData.loginType, null));
                        }
                    }
                };
                SpannableString sp = TextWidgetUtils.styleSpans(finalText, new int[]{protocolColor}, new String[]{agreementTitle}, new ClickableSpan[]{policySpan});
                // A ClickableSpan only reacts to taps when the TextView uses LinkMovementMethod,
                // and the transparent highlight keeps a tap from tinting the link's background.
                tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                tvPolicy.setHighlightColor(Color.TRANSPARENT);
                tvPolicy.setText(sp);
            } catch (Exception e) {
                e.printStackTrace();
                tvPolicy.setText(finalText);
            }
        }
    }

    /**
     * Leaves this page by one of two routes. If the group is non-empty, the login data is
     * interactive and the group is not "single_login", the page keyed by the group opens.
     * Otherwise a flagged loading page built from the same login data takes over, so group
     * "single_login" always gets the loading page.
     */
    private void loginWithLastAccount() {
        String group = pageInfo.getGroup();
        if (!TextUtils.isEmpty(group) && loginData.interactive && !group.equals("single_login")) {
            pageManager.openByKey(group);
        } else {
            final PageItem item = PageItem.createLoading(loginData);
            item.setFlag(true);
            pageManager.switchTo(item);
        }
    }
    /**
     * Navigation happens before the failure callback, so by the time onFailed runs this page has
     * already been replaced.
     */
    private void reportLoginFailure(){

        loginWithLastAccount();

        // Starts with the default passport title and switches it using the same flag order as the
        // button and logo.
        int resId = R.string.netease_mpay_oversea__ntpassport;
        if (NT_PASSPORT.isLongyiPassport()) {
            resId = R.string.netease_mpay_oversea__longe_passport;
        } else if(NT_PASSPORT.isEnyiPassport()){
            resId = R.string.netease_mpay_oversea__envoy_passport;
        }

        final String channelTitle = PluginHelper.getStringById(activity,resId);
        // The message places the channel title into the connect-error string before it is sent
        // with code 10006.
        String message = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, channelTitle);
        ((LoginPageInfo) pageInfo).getThirdApi().onFailed(10006, message);
    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Always reports the failure and returns true for the back press.
        reportLoginFailure();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, which is left to the caller.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.netease_mpay_oversea__passport_login, container, false);

        new LoginResultHandler.CancelResult(LoginType.LOGIN_BIND);
        initViews(v);

        return v;
    }

    private void initViews(ViewGroup v) {
        // The close view is optional; when it exists, tapping it runs the same failure report as
        // the back key.
        final View cancel = v.findViewById(R.id.netease_mpay_oversea__close);
        if(cancel != null){
            cancel.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    reportLoginFailure();
                }
            }.toClickListener());
        }

        TextView ntPassport = v.findViewById(R.id.netease_mpay_oversea__title);
        ImageView logo = v.findViewById(R.id.netease_mpay_oversea__title_logo);

        // Flagged variants swap the text title for their logo; otherwise the text shows and the
        // logo is hidden.
        if (NT_PASSPORT.isLongyiPassport()) {
            ntPassport.setVisibility(View.GONE);
            logo.setImageResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_longe));
            logo.setVisibility(View.VISIBLE);
        } else if(NT_PASSPORT.isEnyiPassport()){
            ntPassport.setVisibility(View.GONE);
            logo.setImageResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_envoy));
            logo.setVisibility(View.VISIBLE);
        } else {
            ntPassport.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
        }

        bindInputs(v);
    }
    /**
     * Returns false for every event while the page is not resumed and for anything that is not an
     * AccountEvent. An unflagged AccountEvent shows its error message as a toast and is consumed.
     * A flagged one is not consumed, and it calls loginWithLastAccount only in bind-with-ticket
     * mode.
     */
    @Override
    public boolean onEvent(Receiver reason, Event evt) {
        boolean consume = false;
        if (!resumed) {
            return consume;
        }
        if (evt instanceof AccountEvent) {

            AccountEvent accountEvent = (AccountEvent) evt;
            if (!accountEvent.isFlagged()) {
                // Any exception while reading the error info is swallowed; the event still counts
                // as consumed and no toast shows.
                try {
                    ErrorInfo error = accountEvent.getInfo();
                    LogUtil2.Logger.debug("Event:onReceive: toast:" + error.message);
                    showToast(error.message);
                } catch (Exception ignored) {
                }

                consume = true;
            } else if (LoginType.isBindWithTicketType(loginData.loginType)) {
                loginWithLastAccount();
            }
        }
        return consume;
    }
}
