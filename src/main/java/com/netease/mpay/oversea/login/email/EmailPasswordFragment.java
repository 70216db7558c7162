/*
 * Takes an email address, checks it on the device, then asks the server to send a verification
 * code and moves to the code-entry page. createView fills the field from the stored "account"
 * value and wires the back, close, clear and submit handlers. On submit, a non-empty, well-formed
 * address is saved under "account" and into the shared EmailRequest with a null credential.
 * verifyAccount then runs SendEmailCodeTask with the flag true and withOpTypeTwo. On success it
 * switches to the page built by EmailDialogs.createVerifyEmailDialog, which is handed the same
 * EmailRequest; errors go to handleResult.
 */
package com.netease.mpay.oversea.login.email;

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
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.email.EmailDialogs;
import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.login.task.SendEmailCodeTask;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

/**
 * 输入邮箱界面，发送验证码
 */
public class EmailPasswordFragment extends BasePage {
    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_password, container, false);
        // Back only returns to the previous page and reports nothing to the request's callback.
        TextView back = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pageManager.goBack();
            }
        });

        TextView cancel = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__close);
        cancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Close finishes the whole flow with the request's redirect URL first, then
                // reports a cancel through getThirdApi().
                pageManager.finish(((EmailRequest)pageInfo).getRedirectUrl());
                ((EmailRequest)pageInfo).getThirdApi().onCancel();
            }
        });

        TextView tv = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__title);
        tv.setText(pageItem.text);
        ViewGroup flexRegion = (ViewGroup) fragmentView.findViewById(R.id.netease_mpay_oversea__flex_region);
        // For a Chinese UI the flex region wraps its content instead of keeping the height given
        // by the layout.
        if (TextWidgetUtils.isChineseLanguage()) {
            flexRegion.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        final EditText emailInput = (EditText) fragmentView.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        // Fills the field with the address last saved under "account", so returning to this page
        // shows what was submitted before.
        String email = getString("account");
        emailInput.setText(email);
        editTexts.add(emailInput);
        final ImageView deleteButton = (ImageView) fragmentView.findViewById(R.id.netease_mpay_oversea__email_delete);
        deleteButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                emailInput.setText("");
            }
        });
        // The clear icon starts hidden, and the watcher below shows it only while the field has
        // text. The prefill above runs before the watcher is attached, so a filled-in address
        // keeps the icon hidden until the next edit.
        deleteButton.setVisibility(View.GONE);
        emailInput.addTextChangedListener(new TextWatcher() {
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

        Button submitButton = (Button) fragmentView.findViewById(R.id.netease_mpay_oversea__positive_button);
        submitButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                String email = emailInput.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
                } else if (!NetworkUtil.isValidEmail(email)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
                } else {
                    // The address is kept both in the page's value store (read back at the
                    // prefill) and in the EmailRequest that later pages read. The credential is
                    // null because no password is entered here.
                    putValue("account", email);
                    ((EmailRequest)pageInfo).setAccountAndCredential(email, null);
                    submitAccount(email);
                }
            }
        });
        return fragmentView;
    }

    @Override
    public boolean onBackPressed() {
        // The hardware back key behaves like the back button and returns true, so nothing else
        // handles the key press.
        pageManager.goBack();
        return true;
    }

    private void submitAccount(String email) {
        verifyAccount(email);
    }

    private void verifyAccount(final String email) {
        // The loading dialog is shown before the request, and both callbacks dismiss it before
        // doing anything else, so it never outlives the request.
        LoadingDialog2.getInstance().show(activity);
        // Uses the flag true together with withOpTypeTwo, the same pair that the password-reset
        // branch of EmailVerifyFragment uses when it resends a code.
        new SendEmailCodeTask(activity, email, loginData.loginType, true, new ApiCallback<LoginResult2>() {
            @Override
            public void onSuccess(LoginResult2 result) {
                LoadingDialog2.getInstance().dismiss();
                // The next page is given this page's key, the redirect URL and the same
                // EmailRequest, so the address saved above travels with it.
                PageItem verifyEmailDialog = EmailDialogs.createVerifyEmailDialog(activity, pageItem.key, ((EmailRequest) pageInfo).getRedirectUrl(),
                        loginData, ((EmailRequest) pageInfo));
                pageManager.switchTo(verifyEmailDialog);
            }

            @Override
            public void onError(int status, ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                handleResult(errorInfo);
            }
        }).withOpTypeTwo().execute();
    }
}
