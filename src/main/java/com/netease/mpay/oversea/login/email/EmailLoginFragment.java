/*
 * Shows the email login form, checks the email and password locally, and posts a login Command
 * through requestHandle; the outcome comes back later as an AccountEvent in onEvent. The back
 * button, close button and back key all go through handleLoginFailure, which navigates away and
 * reports failure code 10006 to the third-party API held by the page's EmailRequest. The register
 * and forgot-password links switch to dialogs built from that same request, so they keep its
 * redirect and callback. Most methods cast pageInfo to EmailRequest without a check, so the page
 * must be opened with an EmailRequest. Only the login button tests instanceof first.
 */
package com.netease.mpay.oversea.login.email;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.email.EmailDialogs;
import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.event.AccountEvent;
import com.netease.mpay.oversea.event.Command;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

/***
 * email 登录页面
 */
public class EmailLoginFragment extends BasePage {
    /**
     * 发送携带邮箱和密码的登录事件
     */
    private void postApiResult(String userId, String password) {
        // Nothing is returned here: the server result arrives asynchronously through onEvent as an
        // AccountEvent.
        LogUtil2.Logger.log("Event: sent ApiResultEvent");
        // The command carries the trimmed email and password tagged with LoginType.NT_EMAIL.
        requestHandle.post(new Command(userId, password, LoginType.NT_EMAIL));
    }

    /**
     * 处理登录失败
     *
     */
    private void handleLoginFailure() {
        // Navigation comes first and the failure callback second. An empty redirect, or one equal
        // to "single_login", falls back to a loading page built from loginData. Any other value is
        // opened as a page key.
        String redirectUrl = ((EmailRequest) pageInfo).getRedirectUrl();
        if (TextUtils.isEmpty(redirectUrl) || redirectUrl.equals("single_login")) {
            pageManager.switchTo(PageItem.createLoading(loginData));
        } else {
            pageManager.openByKey(redirectUrl);
        }
        // The error text is the connect-error format string with the email account label filled
        // in.
        String label = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_account);
        String err = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, label);
        ((EmailRequest) pageInfo).getThirdApi().onFailed(10006, err);
    }

    /**
     * 去注册
     */
    private void goToRegister() {
        // The whole EmailRequest is handed over, so registration keeps this flow's redirect,
        // callback and third-party API.
        pageManager.switchTo(EmailDialogs.createRegisterEmailDialog(activity, loginData, (EmailRequest) pageInfo));
    }

    /**
     * 去重置密码页面
     */
    private void goToPasswordReset() {
        // The reset dialog gets this page's key plus the request's redirect, callback type and
        // third-party API, so the reset flow can come back here and report to the same caller.
        pageManager.switchTo(EmailDialogs.createPasswordResetDialog(activity, pageInfo.key, ((EmailRequest) pageInfo).getRedirectUrl(), ((EmailRequest) pageInfo).getCallback(), loginData, ((EmailRequest) pageInfo).getThirdApi()));
    }

    /******************************************* BasePage 系列接口 ********************************************/
    @Override
    public boolean onBackPressed() {
        // The back key counts as a cancelled login, and returning true consumes it.
        handleLoginFailure();
        return true;
    }

    /**
     * Wires every control in the inflated layout. The listeners capture the final EditText and
     * ImageView locals, so they act on this view instance only.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //region 系列按钮点击事件集中处理
        View view = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_login, container, false);
        TextView backBtn = (TextView) view.findViewById(R.id.netease_mpay_oversea__back);
        backBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleLoginFailure();
            }
        });
        TextView closeBtn = (TextView) view.findViewById(R.id.netease_mpay_oversea__close);
        closeBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleLoginFailure();
            }
        });
        //endregion

        ((TextView) view.findViewById(R.id.netease_mpay_oversea__title)).setText(pageItem.text);

        view.requestFocus();


        //邮箱账号文本框
        final EditText emailText = (EditText) view.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        editTexts.add(emailText);
        //邮箱账号文本框显示清空按钮
        final ImageView emailDelete = (ImageView) view.findViewById(R.id.netease_mpay_oversea__email_delete);
        //邮箱账号文本框清空按钮点击事件
        emailDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                emailText.setText("");
            }
        });
        // The clear icon starts hidden, and the watcher below shows it only after the field's text
        // changes.
        emailDelete.setVisibility(View.GONE);

        //邮箱账号文本框内容变化监听
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon is visible only while the field has text. Pressing it sets "" and
                // fires this watcher with length 0, which hides the icon again.
                if (editable.length() > 0) {
                    emailDelete.setVisibility(View.VISIBLE);
                } else {
                    emailDelete.setVisibility(View.GONE);
                }
            }
        });


        //密码文本框
        final EditText passwordText = (EditText) view.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text);
        editTexts.add(passwordText);
        //密码文本框显示清空按钮
        final ImageView passwordDelete = (ImageView) view.findViewById(R.id.netease_mpay_oversea__password_delete);
        //密码文本框清空按钮点击事件
        passwordDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                passwordText.setText("");
            }
        });
        // The password clear icon also starts hidden and follows the same show/hide rule through
        // its own watcher.
        passwordDelete.setVisibility(View.GONE);

        //密码文本框内容变化监听
        passwordText.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    passwordDelete.setVisibility(View.VISIBLE);
                } else {
                    passwordDelete.setVisibility(View.GONE);
                }
            }
        });


        //密码可见按钮切换
        ToggleButton passwordEye = (ToggleButton) view.findViewById(R.id.netease_mpay_oversea__password_eye);
        passwordEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checked shows the password as plain characters, and unchecked masks it again.
                if (checked) {
                    passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // The cursor is moved back to the end of the text after the display mode changes.
                passwordText.setSelection(passwordText.getText().length());
            }
        });


        //登录按钮
        Button loginBtn = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        loginBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Both values are trimmed before any check, so surrounding spaces never count. For
                // example, "  abc123 " becomes "abc123", which has 6 characters and passes the
                // length rule.
                String userId = emailText.getText().toString().trim();

                String password = passwordText.getText().toString().trim();
                // Checks run in a fixed order: empty email, empty password, email format,
                // ASCII-only password, then length. Only the first failing check shows a toast,
                // and no request is sent.
                if (TextUtils.isEmpty(userId)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
                } else if (TextUtils.isEmpty(password)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_email_password_tips));
                } else if (!NetworkUtil.isValidEmail(userId)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
                } else if (!TextWidgetUtils.isAsciiOnly(password)) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                } else if (password.length() < 6 || password.length() > 16) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                } else if (pageInfo instanceof EmailRequest) {
                    postApiResult(userId, password);
                }

            }
        });


        //注册按钮
        TextView registerBtn = (TextView) view.findViewById(R.id.netease_mpay_oversea__hydra_email_register);
        registerBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // When the session says the passport should be upgraded, only a non-cancelable
                // hint with a confirm button and a null task is shown, and registration is not
                // opened.
                if (SdkContext.getSessionState().shouldUpgradePassport()) {
                    String confirmText = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
                    String upgradeHintStr = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__email_upgrade_passport_hint);
                    Alerter.Builder.nonCancelableDialog(activity, upgradeHintStr, confirmText, null).runPendingTask();
                } else {
                    goToRegister();
                }
            }
        });

        // 忘记密码按钮点击跳转
        TextView pwdRetrieval = (TextView) view.findViewById(R.id.netease_mpay_oversea__hydra_email_password_reset);
        pwdRetrieval.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                goToPasswordReset();
            }
        });

        return view;
    }


    /**
     * 处理接收到的登录结果事件
     */
    @Override
    public boolean onEvent(Receiver receiver, final Event event) {
        // Events that arrive while the page is not resumed are left unhandled by returning false.
        if (!resumed) {
            return false;
        }

        if (event instanceof AccountEvent) {
            // A flagged event only navigates, and only when the login is not embedded; it still
            // falls through and returns false.
            if (((AccountEvent) event).isFlagged()) {
                //登录成功,打开跳转页面
                if (!SdkContext.getSessionState().isEmbeddedLogin()) {
                    pageManager.openByKey(((EmailRequest) pageInfo).getRedirectUrl());
                }
            } else {
                // Any exception while reading or showing the error, for example a null ErrorInfo,
                // is swallowed, and the event is still consumed.
                try {
                    ErrorInfo errorInfo = ((AccountEvent) event).getInfo();
                    LogUtil2.Logger.log("Event:onReceive: toast:" + errorInfo.message);
                    showToast(errorInfo.message);
                } catch (Exception e) {
                }
                // Only the unflagged AccountEvent is consumed. Every other event returns false.
                return true;
            }

        }
        return false;
    }

    /**
     * 获取页面名称
     */
    @Override
    public String getPageName() {
        // The page reports no name.
        return null;
    }


}
