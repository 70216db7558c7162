/*
 * Lets the user submit an email address, requests a security-email ticket for it, and then moves
 * on to the new-password dialog. The submit handler checks the input and stores the email on the
 * EmailRequest with a null credential. submitEmailUpdate then loads the saved login for the
 * current game id and does nothing if there is none. A loading dialog covers the
 * SecurityEmailTicketTask call and is dismissed on both outcomes. On success the returned value
 * becomes the request's code before the page switch; errors go to handleResult. The back arrow and
 * the system back key both just call pageManager.goBack.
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
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.verify.task.SecurityEmailTicketTask;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class EmailUpdatePage extends BasePage {

    private void submitEmailUpdate(String email) {
        // The account is read from storage keyed by the current game id; its uid and token are
        // passed to the task together with the email.
        LoginInfo info = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        // Without a stored login the click ends silently: no loading dialog and no request.
        if (info == null) {
            return;
        }
        LoadingDialog2.getInstance().show(activity);
        new SecurityEmailTicketTask(activity,
                sessionKey,
                info.uid,
                new ApiCallback<LoginResult2>() {
                    @Override
                    public void onSuccess(LoginResult2 data) {
                        // Each callback dismisses the loading dialog first, so it does not stay on
                        // screen past the request.
                        LoadingDialog2.getInstance().dismiss();
                        ((EmailRequest) pageInfo).setCode(data.value);
                        // The ticket value is saved as the request's code just before this, so the
                        // request handed to the new-password dialog already holds it.
                        pageManager.switchTo(EmailDialogs.createNewPasswordDialog(activity,
                                pageItem.key,
                                ((EmailRequest) pageInfo).getRedirectUrl(),
                                loginData, (EmailRequest) pageInfo));
                    }


                    @Override
                    public void onError(int code, ErrorInfo error) {
                        LoadingDialog2.getInstance().dismiss();
                        handleResult(error);
                    }
                }).setParams(info.uid, info.token, email).execute();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_email_update, container, false);

        ImageView back = (ImageView) view.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pageManager.goBack();
            }
        });
        back.setVisibility(pageItem.isPlaceholder() ? View.GONE : View.VISIBLE);

        TextView title = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(pageItem.text);

        TextView message = (TextView) view.findViewById(R.id.netease_mpay_oversea__message);
        TextView subMessage = (TextView) view.findViewById(R.id.netease_mpay_oversea__sub_message);
        subMessage.setVisibility(View.GONE);
        // The message is two localized strings joined with no separator between them.
        message.setText(PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__security_email_upgrade) + PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__security_email_upgrade_check));
        final EditText emailET = (EditText) view.findViewById(R.id.netease_mpay_oversea__email_text);
        editTexts.add(emailET);
        emailET.setHint(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
        final ImageView emailIV = (ImageView) view.findViewById(R.id.netease_mpay_oversea__email_delete);
        emailIV.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                emailET.setText("");
            }
        });
        emailIV.setVisibility(View.GONE);
        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    emailIV.setVisibility(View.VISIBLE);
                } else {
                    emailIV.setVisibility(View.GONE);
                }
            }
        });
        Button postive = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        postive.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The input is trimmed, and emptiness is checked before format so each case gets
                // its own toast.
                String input = emailET.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    showToast(com.netease.mpay.oversea.PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
                    return;
                }
                if(!NetworkUtil.isValidEmail(input)){
                    showToast(com.netease.mpay.oversea.PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__safe_mail_format_error));
                    return;
                }
                ((EmailRequest) pageInfo).setAccountAndCredential(input, null);
                // Only an email is collected here, so the credential is stored as null; the email
                // is stored before the request starts.
                submitEmailUpdate(input);
            }
        });
        return view;
    }

    @Override
    public boolean onBackPressed() {
        pageManager.goBack();
        return true;
    }

    @Override
    public String getPageName() {
        return null;
    }
}
