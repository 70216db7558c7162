/*
 * Sets a new password once the emailed code has been verified. createView wires the back and close
 * buttons and two password fields with clear icons. It also sets up a submit check that runs in
 * this order: both fields non-empty, both ASCII only, the first 6 to 16 characters long, then both
 * equal. resetPassword sends the password, together with the code stored in the shared
 * EmailRequest, through UpdatePasswordTask with withOpTypeTwo. On success the request's account is
 * paired with the new password, and the page switches to the page from
 * EmailDialogs.createEmailResultDialog; errors go to handleResult.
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
import com.netease.mpay.oversea.email.EmailDialogs;
import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.login.task.UpdatePasswordTask;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

/**
 * 设置新密码
 */
public class NewPasswordFragment extends BasePage {
    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_password_new, container, false);

        TextView back = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Back returns to the previous page without reporting anything to the request's
                // callback.
                pageManager.goBack();
            }
        });

        TextView cancel = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__close);
        cancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Close finishes the flow with the redirect URL, then reports a cancel through
                // getThirdApi().
                pageManager.finish(((EmailRequest)pageInfo).getRedirectUrl());
                ((EmailRequest)pageInfo).getThirdApi().onCancel();
            }
        });

        TextView tv = (TextView) fragmentView.findViewById(R.id.netease_mpay_oversea__title);
        tv.setText(pageItem.text);

        final EditText passwordFirstInput = (EditText) fragmentView.findViewById(R.id.netease_mpay_oversea__hydra_email_password_first);
        editTexts.add(passwordFirstInput);
        // Clears only the first field; the second field has its own icon below.
        final ImageView firstDeleteButton = (ImageView) fragmentView.findViewById(R.id.netease_mpay_oversea__password_delete);
        firstDeleteButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                passwordFirstInput.setText("");
            }
        });
        passwordFirstInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0){
                    firstDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    firstDeleteButton.setVisibility(View.GONE);
                }
            }
        });
        // Hidden to begin with; the watcher above shows it once text is typed and hides it when
        // the field is emptied.
        firstDeleteButton.setVisibility(View.GONE);

        final EditText passwordSecondInput = (EditText) fragmentView.findViewById(R.id.netease_mpay_oversea__hydra_email_password_second);
        editTexts.add(passwordSecondInput);
        final ImageView secondDeleteButton = (ImageView) fragmentView.findViewById(R.id.netease_mpay_oversea__password_second_delete);
        secondDeleteButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                passwordSecondInput.setText("");
            }
        });
        // Hidden to begin with; the watcher below shows it while the confirmation field has text.
        secondDeleteButton.setVisibility(View.GONE);
        passwordSecondInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0){
                    secondDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    secondDeleteButton.setVisibility(View.GONE);
                }
            }
        });

        Button submitButton = (Button) fragmentView.findViewById(R.id.netease_mpay_oversea__positive_button);
        submitButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Both entries are trimmed, so leading or trailing spaces never become part of the
                // password.
                String firstPassword = passwordFirstInput.getText().toString().trim();
                String secondPassword = passwordSecondInput.getText().toString().trim();
                if (TextUtils.isEmpty(firstPassword) || TextUtils.isEmpty(secondPassword)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__set_password));
                } else if (!TextWidgetUtils.isAsciiOnly(firstPassword) || !TextWidgetUtils.isAsciiOnly(secondPassword)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                    return;
                } else if (firstPassword.length() < 6 || firstPassword.length() > 16) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                    return;
                } else if (!firstPassword.equals(secondPassword)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_password_error));
                    return;
                } else {
                    submitPassword(firstPassword);
                }
            }
        });
        return fragmentView;
    }

    private void submitPassword(String firstPassword) {
        resetPassword(firstPassword);
    }

    private void resetPassword(final String password) {
        LoadingDialog2.getInstance().show(activity);
        // The code comes from the EmailRequest, where EmailVerifyFragment stored the server's
        // result value after a successful check.
        new UpdatePasswordTask(activity, password, ((EmailRequest)pageInfo).getCode(), loginData.loginType, new ApiCallback<LoginResult2>() {
            @Override
            public void onSuccess(LoginResult2 result) {
                LoadingDialog2.getInstance().dismiss();

                // Stores the new password as the credential for the same account before switching,
                // so the result page receives a request that already holds it.
                final String account = ((EmailRequest) pageInfo).getAccount();
                ((EmailRequest) pageInfo).setAccountAndCredential(account, password);

                // The result page is built with this page's key, the redirect URL and the same
                // EmailRequest.
                PageItem emailResultPage = EmailDialogs.createEmailResultDialog(activity, pageItem.key, ((EmailRequest)pageInfo).getRedirectUrl(), loginData,
                        (EmailRequest)pageInfo);
                pageManager.switchTo(emailResultPage);
            }

            @Override
            public void onError(int status, ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                handleResult(errorInfo);
            }
        }).withOpTypeTwo().execute();
    }
}
