/*
 * Shows a page with two password fields that sets a password on an email account using a ticket,
 * then signs in with that email and the new password. createView parses a ticket, a message and
 * the email from a JSON string in loginData.sessionId and keeps them in fields that the later
 * requests read. A tap on the button checks both inputs and calls submitPassword, which runs
 * UpdatePasswordTask. Only when that succeeds does loginWithEmail run LoginTask2, and the shared
 * loading dialog stays open across both requests until a callback dismisses it. When the login
 * succeeds, a non-cancelable dialog shows the parsed message before the result is handed back.
 */
package com.netease.mpay.oversea.emailpassword;

import android.content.DialogInterface;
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
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.login.task.UpdatePasswordTask;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改邮件密码
 */
public class EmailPasswordFragment extends BasePage {
    /**
     * Ticket sent with the password update. It is null until createView sets it, and empty when
     * the JSON has no "ticket" key.
     */
    private String ticket;
    /**
     * Text of the confirmation dialog shown after the login succeeds, read from the "msg" key.
     */
    private String message;
    /**
     * Email used for the login that follows the password update, read from the "email" key.
     */
    private String email;

    /**
     * 使用邮箱登录
     */
    private void loginWithEmail(final String email, final String password) {
        // The email and the new password go out as key/value request parameters, and LoginParams
        // below carries them with type NT_EMAIL.
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("email", email));
        params.add(new KeyValueParam("password", password));

        // The uid of the stored login, if there is one, is passed to LoginParams. Any failure
        // while reading it, including a null anywhere along the chain, is swallowed and leaves uid
        // null, so the login still runs.
        String uid = null;
        try {
            uid = new AccountLoader(activity, sessionKey).query().getLoginInfo().uid;
        } catch (Throwable e) {
            // ignore
        }
        new LoginTask2(activity, sessionKey, LoginParams.create(LoginType.NT_EMAIL, null, null, null, uid, true, com.netease.mpay.oversea.platform.LoginType.LOGIN, params), false, new PageCallback() {
            @Override
            public void onDataLoaded(String sessionId, AccountInfo2 data, boolean needCheckGoogleAccount) {
                // Closes the loading dialog opened in checkEmailTicket, which stays visible
                // through both the password update and this login.
                LoadingDialog2.getInstance().dismiss();
                Alerter.Builder.nonCancelableDialog(activity, message, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The login result reaches the caller's callback from loginData
                                // only after the user confirms the dialog.
                                loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(com.netease.mpay.oversea.platform.LoginType.LOGIN, sessionId, data), loginData.getCallback());
                            }
                        }).runPendingTask();
            }

            @Override
            public void onItemChanged(ErrorInfo accountInfo) {
                // All three failure callbacks do the same thing: close the loading dialog and pass
                // the ErrorInfo to handleResult.
                LoadingDialog2.getInstance().dismiss();
                handleResult(accountInfo);
            }

            @Override
            public void onItemRemoved(ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                handleResult(errorInfo);
            }

            @Override
            public void onItemUpdated(int position, ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                handleResult(errorInfo);
            }
        }).execute();
    }

    /**
     * 用邮箱 ticket 设置密码
     */
    private void checkEmailTicket(final String password) {
        // The dialog is not dismissed on success, because loginWithEmail continues under the same
        // dialog.
        LoadingDialog2.getInstance().show(activity);
        // Sets the password with the ticket parsed in createView. A successful update leads
        // straight to the email login with the same password, while an error ends the flow through
        // handleResult.
        new UpdatePasswordTask(activity, password, ticket, loginData.loginType, new ApiCallback<LoginResult2>() {
            @Override
            public void onSuccess(LoginResult2 data) {
                loginWithEmail(email, password);
            }

            @Override
            public void onError(int responseCode, ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                handleResult(errorInfo);
            }
        }).withOpTypeTwo().execute();
    }

    /**
     * 提交数据
     */
    private void submitPassword(String password) {
        // Only delegates; the password arriving here has already passed the checks in the button
        // listener.
        checkEmailTicket(password);
    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Back opens the page registered under "security_email" and returns true so the press
        // counts as handled.
        pageManager.openByKey("security_email");
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is emptied before the two password fields are added, so a recreated view does
        // not keep fields from an earlier one.
        editTexts.clear();
        try {
            // The session id carries a JSON object. On a parse error the trace is printed and the
            // three fields keep their previous values, which are null on first creation.
            JSONObject jsonObject = new JSONObject(loginData.sessionId);
            ticket = jsonObject.optString("ticket");
            message = jsonObject.optString("msg");
            email = jsonObject.optString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_password_new, container, false);

        ImageView back = (ImageView) view.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pageManager.openByKey("security_email");
            }
        });
        // The back arrow is hidden when the page item is a placeholder.
        back.setVisibility(pageItem.isPlaceholder() ? View.GONE : View.VISIBLE);

        final TextView title = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_account));

        TextView textView = (TextView) view.findViewById(R.id.netease_mpay_oversea__message);
        textView.setVisibility(View.VISIBLE);
        textView.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__security_email_upgrade));

        final EditText password = (EditText) view.findViewById(R.id.netease_mpay_oversea__hydra_email_password_first);
        editTexts.add(password);
        final ImageView delete = (ImageView) view.findViewById(R.id.netease_mpay_oversea__password_delete);
        delete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                password.setText("");
            }
        });
        // Only afterTextChanged acts: the clear icon shows while the field has text and hides once
        // it is empty.
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }
            }
        });
        // The icon starts hidden because the field begins empty and the watcher fires only on
        // changes.
        delete.setVisibility(View.GONE);

        final EditText passwordSecond = (EditText) view.findViewById(R.id.netease_mpay_oversea__hydra_email_password_second);
        final ImageView deleteSecond = (ImageView) view.findViewById(R.id.netease_mpay_oversea__password_second_delete);
        deleteSecond.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                passwordSecond.setText("");
            }
        });
        editTexts.add(passwordSecond);
        deleteSecond.setVisibility(View.GONE);
        passwordSecond.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    deleteSecond.setVisibility(View.VISIBLE);
                } else {
                    deleteSecond.setVisibility(View.GONE);
                }
            }
        });

        Button done = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        done.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__set_password));
        done.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                String passwordStr = password.getText().toString();
                String passwordSecondStr = passwordSecond.getText().toString();
                // The checks run in order: empty, then ASCII-only, then equal. The first one that
                // fails shows a toast and stops. For example, "abc12" and "abc13" pass the first
                // two checks and fail the third with the mismatch message.
                if(TextUtils.isEmpty(passwordStr) || TextUtils.isEmpty(passwordSecondStr)) {
                    // An empty field shows the set-password string as the toast text.
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__set_password));
                    return;
                }
                if(!TextWidgetUtils.isAsciiOnly(passwordStr) || !TextWidgetUtils.isAsciiOnly(passwordSecondStr)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                    return;
                }
                if (!passwordStr.equals(passwordSecondStr)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_password_error));
                    return;
                }

                // Only the first field's text is sent, since at this point it equals the second.
                submitPassword(passwordStr);
            }
        });
        return view;
    }
}
