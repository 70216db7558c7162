/*
 * Runs the email login as a page inside the login UI, and the outcome arrives through the callback
 * handed to the email dialog. startLogin closes any loading dialog and switches the PageManager to
 * a dialog built from the stored page key, login type and login data. Silent login fails at once
 * with -2. handleError closes the loading dialog, logs the error code (-1 for a null error) and
 * shows an alert built from the error unless the activity is gone. createParams2 sends the account
 * as "email" and the token argument as "password".
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.email.EmailDialogs;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;

public class EmailThirdApi extends AbstractThirdApi {

    private LoginType loginType;
    private String pageKey;
    private TransmissionData.LoginData loginData;
    private PageManager loginUi;

    public EmailThirdApi(PageManager loginViewManager, LoginType loginType, String pageKey, TransmissionData.LoginData loginData) {
        this.loginUi = loginViewManager;
        this.loginType = loginType;
        this.pageKey = pageKey;
        this.loginData = loginData;
    }

    @Override
    public LoginType getChannel() {
        return LoginType.NT_EMAIL;
    }

    @Override
    public void startLogin(Activity activity, boolean autoLogin) {
        // Passes on the login data given to the constructor and no email, whatever autoLogin is.
        startLogin(activity, null, loginData);
    }

    // 打开邮箱登录页，结果通过 callback 回来；完成后回到当前页
    public void startLogin(Activity activity, String email, TransmissionData.LoginData loginData) {
        LoadingDialog2.getInstance().dismiss();
        LogUtil2.Logger.log("email login:" + (email != null ? email : ""));
        loginUi.switchTo(EmailDialogs.createLoginEmailDialog(activity, pageKey, pageKey, loginType, loginData, callback));
    }

    @Override
    public void startSilentLogin(Activity activity) {
        callback.onFailed(-2, "");
    }

    // 登录接口出错时留在邮箱页，提示错误后可以重试
    public void handleError(Activity activity, String email, TransmissionData.LoginData loginData, ErrorInfo error) {
        LoadingDialog2.getInstance().dismiss();
        LogUtil2.Logger.log("email login error:" + (error != null ? error.code : -1));
        // Past this point the loading dialog is already closed and the error logged, but nothing
        // is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The confirm callback is empty, so confirming starts no further step.
        Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
            @Override
            public void onConfirm() {
            }
        }).runPendingTask();
    }

    @Override
    public ArrayList<RequestParam> createParams2(String account, String token) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("email", account));
        params.add(new KeyValueParam("password", token));
        return params;
    }
}
