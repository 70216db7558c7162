/*
 * Lets the user enter a new password twice and saves it using the code held by the EmailRequest
 * page info. The confirm button validates both fields, then submitPassword runs
 * UpdatePasswordTask. For bind login types, a successful update is followed by bindEmailPassword,
 * which logs in with LoginTask2 using the email and new password; other types go straight to the
 * result page. The loading dialog shown in submitPassword stays up across both requests on the
 * bind path and is dismissed in every callback. Both back paths finish the flow and report
 * cancellation.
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
import com.netease.mpay.oversea.login.task.UpdatePasswordTask;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

import java.util.ArrayList;
import java.util.List;

public class SetPasswordFragment extends BasePage {

    /**
     * Sends the email and password as extra key-value parameters. For BIND_RESET_PWD the stored
     * account and token are passed as null and the login type becomes LOGIN. Other types pass the
     * stored account, token and their own type. loginInfo.account is read for every type, so
     * stored login info must exist here or a NullPointerException follows.
     */
    private void bindEmailPassword(final String account, final String password) {
        List<RequestParam> otherInfo = new ArrayList<>();
        otherInfo.add(new KeyValueParam("email", account));
        otherInfo.add(new KeyValueParam("password", password));
        AccountLoader accountLoader = new AccountLoader(activity, sessionKey);
        LoginInfo loginInfo = accountLoader.query().getLoginInfo();
        new LoginTask2(activity, sessionKey, LoginParams.create(com.netease.mpay.oversea.login.model.LoginType.NT_EMAIL, null,
                loginData.loginType == LoginType.BIND_RESET_PWD ? null : loginInfo.account,
                loginData.loginType == LoginType.BIND_RESET_PWD ? null : loginInfo.token,
                loginInfo.account, true,
                loginData.loginType == LoginType.BIND_RESET_PWD ? LoginType.LOGIN : loginData.loginType,
                otherInfo), false,
                new PageCallback() {

                    // Dismisses the loading dialog left open by submitPassword. The session is
                    // marked as account-changed only for bind-with-ticket types other than
                    // BIND_RESET_PWD. Then the result page opens, with the redirect URL passed in
                    // both URL slots.
                    @Override
                    public void onDataLoaded(String account, AccountInfo2 data, boolean asyncCheckSuccess) {
                        LoadingDialog2.getInstance().dismiss();
                        if (LoginType.isBindWithTicketType(loginData.loginType) && loginData.loginType != LoginType.BIND_RESET_PWD) {
                            SdkContext.getSessionState().setAccountChanged(true);
                        }
                        pageManager.switchTo(EmailDialogs.createEmailResultDialog(activity, ((EmailRequest) pageInfo).getRedirectUrl(), ((EmailRequest) pageInfo).getRedirectUrl(), loginData, ((EmailRequest) pageInfo)));
                    }

                    // Each of the three failure callbacks dismisses the dialog and hands the error
                    // to handleResult.
                    @Override
                    public void onItemRemoved(ErrorInfo errorInfo) {
                        LoadingDialog2.getInstance().dismiss();
                        handleResult(errorInfo);
                    }

                    @Override
                    public void onItemUpdated(int key, ErrorInfo errorInfo) {
                        LoadingDialog2.getInstance().dismiss();
                        handleResult(errorInfo);
                    }

                    @Override
                    public void onItemChanged(ErrorInfo errorInfo) {
                        LoadingDialog2.getInstance().dismiss();
                        handleResult(errorInfo);
                    }
                }).execute();
    }

    /**
     * The dialog shown here is dismissed on every exit path: directly on errors and on non-bind
     * success, and by bindEmailPassword's callbacks on bind success.
     */
    private void submitPassword(final String password) {
        LoadingDialog2.getInstance().show(activity);
        if (LoginType.isBindType(loginData.loginType)) {

            // Bind types: the update's success does not dismiss the dialog, because the login
            // request continues the flow.
            new UpdatePasswordTask(activity, password, ((EmailRequest) pageInfo).getCode(), loginData.loginType, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(final LoginResult2 data) {
                    // Records the account with the new password in the request before the login
                    // starts.
                    String account = ((EmailRequest) pageInfo).getAccount();
                    ((EmailRequest) pageInfo).setAccountAndCredential(account, password);
                    bindEmailPassword(account, password);
                }

                @Override
                public void onError(int statusCode, ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(errorInfo);
                }
            }).withOpTypeThree().execute();


        } else {
            // Non-bind types: a successful update dismisses the dialog, records the credential and
            // opens the result page, with no login step.
            new UpdatePasswordTask(activity, password, ((EmailRequest) pageInfo).getCode(), loginData.loginType, new ApiCallback<LoginResult2>() {
                @Override
                public void onSuccess(final LoginResult2 data) {
                    LoadingDialog2.getInstance().dismiss();
                    String account = ((EmailRequest) pageInfo).getAccount();
                    ((EmailRequest) pageInfo).setAccountAndCredential(account, password);

                    pageManager.switchTo(EmailDialogs.createEmailResultDialog(activity, ((EmailRequest) pageInfo).getRedirectUrl(), ((EmailRequest) pageInfo).getRedirectUrl(), loginData, ((EmailRequest) pageInfo)));

                }

                @Override
                public void onError(int statusCode, ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    handleResult(errorInfo);
                }
            }).withOpTypeTwo().execute();
        }
    }

    private void confirmPassword(final String password) {
        // Forwards the validated password to submitPassword.
        submitPassword(password);
    }

    @Override
    public String getPageName() {
        // Returns null, so this page reports no name.
        return null;
    }

    private void exitPage() {
        // Always ends the whole flow with the redirect URL and calls onCancel; unlike the register
        // page, it never steps back to an earlier page.
        pageManager.finish(((EmailRequest) pageInfo).getRedirectUrl());
        ((EmailRequest) pageInfo).getThirdApi().onCancel();
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View rootView = layoutInflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_password_new, viewGroup, false);
        ImageView leftBtn = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        leftBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                exitPage();
            }
        });
        // Placeholder items hide the back arrow, leaving only the system back event.
        leftBtn.setVisibility(pageItem.isPlaceholder() ? View.GONE : View.VISIBLE);
        TextView tvTitle = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        tvTitle.setText(pageItem.text);

        //password one
        final EditText editTextPassword = rootView.findViewById(R.id.netease_mpay_oversea__hydra_email_password_first);
        editTexts.add(editTextPassword);
        final ImageView textContentClear = rootView.findViewById(R.id.netease_mpay_oversea__password_delete);
        textContentClear.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                editTextPassword.setText("");
            }
        });
        editTextPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    textContentClear.setVisibility(View.VISIBLE);
                } else {
                    textContentClear.setVisibility(View.GONE);
                }
            }
        });
        // The fields start empty, so the icon is hidden until the user types.
        textContentClear.setVisibility(View.GONE);

        //password two
        final EditText editTextPassword2 = rootView.findViewById(R.id.netease_mpay_oversea__hydra_email_password_second);
        editTexts.add(editTextPassword2);

        final ImageView textContentClear2 = rootView.findViewById(R.id.netease_mpay_oversea__password_second_delete);
        textContentClear2.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                editTextPassword2.setText("");
            }
        });

        textContentClear2.setVisibility(View.GONE);
        editTextPassword2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    textContentClear2.setVisibility(View.VISIBLE);
                } else {
                    textContentClear2.setVisibility(View.GONE);
                }
            }
        });
        //confirm

        Button btnConfirm = rootView.findViewById(R.id.netease_mpay_oversea__positive_button);
        // Bind types relabel the confirm button with the set-password string; other types keep the
        // layout's label.
        if (LoginType.isBindType(loginData.loginType)) {
            btnConfirm.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__set_password));
        }
        btnConfirm.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Both fields are trimmed, so surrounding spaces are not part of the password.
                String passwordOne = editTextPassword.getText().toString().trim();
                String passwordTwo = editTextPassword2.getText().toString().trim();

                // Checks stop at the first failure: either field empty, either field non-ASCII,
                // first length outside 6 to 16, then mismatch. Only the first length is checked;
                // the equality test then forces the second to match it.
                if (TextUtils.isEmpty(passwordOne) || TextUtils.isEmpty(passwordTwo)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__set_password));
                    return;
                }

                if (!TextWidgetUtils.isAsciiOnly(passwordOne) || !TextWidgetUtils.isAsciiOnly(passwordTwo)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                    return;
                }

                if (passwordOne.length() < 6 || passwordOne.length() > 16) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                    return;
                }

                // Example: "secret1" and "secret2" both pass the length check, then fail here with
                // the mismatch toast.
                if (!passwordOne.equals(passwordTwo)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_password_error));
                    return;
                }
                confirmPassword(passwordOne);
            }
        });

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back event and ends the flow through exitPage.
        exitPage();
        return true;
    }
}
