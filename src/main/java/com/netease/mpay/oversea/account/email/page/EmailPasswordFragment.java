/*
 * Collects an email address, validates it, and asks the server to send a verification code to it
 * before moving to the code-entry dialog. The continue button trims and checks the input, saves it
 * under the page value "account" and into the shared EmailRequest with no credential, and then
 * calls sendEmailCode. sendEmailCode chooses the request variant from the login type: bind types
 * send the stored uid and token, and all other types use the op-type-two variant. Every request
 * shows the shared loading dialog and dismisses it in both callbacks. On success the page switches
 * to the verify dialog, built from the same EmailRequest.
 */
package com.netease.mpay.oversea.account.email.page;

import android.os.Bundle;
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
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class EmailPasswordFragment extends BasePage {

    /**
     * Both branches send the same request with the same callbacks and differ only in how the task
     * is configured, so a change to the success or error handling must be made in both.
     */
    private void sendEmailCode(final String account) {
        if (LoginType.isBindType(loginData.loginType)) {
            // Bind flows act on an account that is already logged in, so its uid and token are
            // read from local storage keyed by the game id. If nothing is stored, the method
            // returns before the loading dialog is shown, which means there is nothing to dismiss
            // and the user gets no feedback.
            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            LoginInfo loginInfo = accountLoader.query().getLoginInfo();
            if (loginInfo == null) {
                return;
            }
            LoadingDialog2.getInstance().show(activity);
            new SendEmailCodeTask(activity, account, loginData.loginType, true, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    // The verify dialog receives the same EmailRequest instance, so the address
                    // stored by the continue button reaches the next page through pageInfo, not
                    // through arguments.
                    pageManager.switchTo(EmailDialogs.createVerifyEmailDialog(activity,
                            pageItem.key, ((EmailRequest) pageInfo).getRedirectUrl(), loginData, ((EmailRequest) pageInfo)));
                }

                @Override
                public void onError(int code, ErrorInfo error) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(error);
                }
            }).configure(loginInfo.uid, loginInfo.token).execute();
        } else {
            // Non-bind flows need no stored login and use the op-type-two variant instead of
            // configure(uid, token).
            LoadingDialog2.getInstance().show(activity);
            new SendEmailCodeTask(activity, account, loginData.loginType, true, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(LoginResult2 result) {
                    LoadingDialog2.getInstance().dismiss();
                    pageManager.switchTo(EmailDialogs.createVerifyEmailDialog(activity,
                            pageItem.key, ((EmailRequest) pageInfo).getRedirectUrl(), loginData, ((EmailRequest) pageInfo)));
                }

                @Override
                public void onError(int code, ErrorInfo error) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(error);
                }
            }).withOpTypeTwo().execute();
        }
    }

    /**
     * This is a plain delegate, so sending and resending follow the same branching.
     */
    private void resendEmailCode(String account) {
        sendEmailCode(account);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageContentView = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_password, container, false);

        ImageView ivBack = (ImageView) pageContentView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        ivBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pageManager.goBack();
            }
        });
        // A placeholder page has no earlier page to return to, so its back arrow is hidden.
        ivBack.setVisibility(pageItem.isPlaceholder() ? View.GONE : View.VISIBLE);
        TextView tvTitle = (TextView) pageContentView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        tvTitle.setText(pageItem.text);

        final EditText emailInput = (EditText) pageContentView.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        // The input is prefilled from the same "account" key that the continue button writes with
        // putValue, so an address entered earlier is shown again.
        emailInput.setText(getString("account"));
        editTexts.add(emailInput);
        final ImageView ivDelete = (ImageView) pageContentView.findViewById(R.id.netease_mpay_oversea__email_delete);
        ivDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                emailInput.setText("");
            }
        });
        // The clear icon starts hidden. setText ran before the watcher below was attached, so a
        // prefilled address keeps the icon hidden until the text is next edited.
        ivDelete.setVisibility(View.GONE);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while there is text. Any length above zero shows
                // it, and an empty field hides it.
                if (s.length() > 0) {
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.GONE);
                }
            }
        });

        Button btnContinue = (Button) pageContentView.findViewById(R.id.netease_mpay_oversea__positive_button);
        btnContinue.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                String email = emailInput.getText().toString().trim();
                if(TextUtils.isEmpty(email)){
                    showToast(PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
                }else if(!NetworkUtil.isValidEmail(email)){
                    showToast(PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__safe_mail_format_error));
                }else {
                    // The address is saved before the request is sent, so a failed send still
                    // keeps it for the prefill above. The credential is set to null because this
                    // page collects only the address.
                    putValue("account", email);
                    ((EmailRequest) pageInfo).setAccountAndCredential(email, null);
                    resendEmailCode(email);
                }
            }
        });

        return pageContentView;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the caller that back was handled here, and pageManager performs the
        // navigation.
        pageManager.goBack();
        return true;
    }

    @Override
    public String getPageName() {
        return null;
    }
}
