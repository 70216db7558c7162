/*
 * Handles the passport login channel. startLogin shows a passport login page through the shared
 * PageManager and passes it the callback built in the constructor. That callback logs each outcome
 * to MCountTracker and forwards it to the inherited listener when one is set. createParams2 then
 * turns the returned account and token into the request parameters. Silent login is not supported
 * and always reports a failure.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.channellogin.LoginPageFactory;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.Set;

public class PassportLogin extends AbstractThirdApi {

    private LoginType loginType;
    private String appId;
    private TransmissionData.LoginData loginData;
    private PageManager loginUi;

    public PassportLogin(PageManager loginViewManager, LoginType loginType, String appId, TransmissionData.LoginData loginData) {
        this.loginUi = loginViewManager;
        this.loginType = loginType;
        this.appId = appId;
        this.loginData = loginData;
        // The inherited callback field must be set here, because startLogin and startSilentLogin
        // both pass it on or call it directly.
        callback = createCallback();
    }
    @Override
    public ArrayList<RequestParam> createParams2(String account, String token) {
        LogUtil2.Logger.log("Passport Login Success:" + account);
        ArrayList<RequestParam> requestParamList = new ArrayList<>();
        requestParamList.add(new KeyValueParam("account_type", "" + loginType.getCode()));
        String bindTicket = SdkContext.getSessionState().getTracker().getTicket();
        // bind_ticket is added only for the bind-with-ticket login type and only when the session
        // tracker holds a non-empty ticket. Otherwise the request carries no ticket at all.
        if(com.netease.mpay.oversea.platform.LoginType.BIND_WITH_TICKET == loginData.loginType && !TextUtils.isEmpty(bindTicket)) {
            requestParamList.add(new KeyValueParam("bind_ticket",bindTicket ));
        }
        requestParamList.add(new KeyValueParam("account", account));
        requestParamList.add(new KeyValueParam("password", token));
        return requestParamList;
    }
    @Override
    public ThirdPartyCallback createCallback() {
        return new ThirdPartyCallback() {
            @Override
            public void onLoading() {
                MCountTracker.getInstance().logThirdApp(loginData.loginType.tag, getChannel());
            }
            @Override
            public void onCancel() {
                MCountTracker.getInstance().logThirdAppError(loginData.loginType.tag, getChannel(), null, "cancel");
                if(listener != null) {
                    listener.onFailed(new LoginFailure(LoginFailure.FailureType.LOGIN_CANCEL));
                }
            }

            @Override
            public void onFailed(int code, String thirdAppName) {
                // Code -4 is tracked through logThirdAppFail and every other code through
                // logThirdAppError. The listener receives LOGIN_FAILED with the code either way,
                // and the message is the thirdAppName argument.
                if(code == -4){
                    MCountTracker.getInstance().logThirdAppFail(loginData.loginType.tag, getChannel(), code, thirdAppName);
                }else {
                    MCountTracker.getInstance().logThirdAppError(loginData.loginType.tag, getChannel(), code, thirdAppName);
                }
                if(listener != null) {
                    listener.onFailed(new LoginFailure(LoginFailure.FailureType.LOGIN_FAILED, code).setMessage(thirdAppName));
                }
            }
            @Override
            public void onSuccess(String account, String password, Set<String> scopes) {
                LogUtil2.Logger.log("Api Login Success:" + account);
                MCountTracker.getInstance().logThirdAppSuccess(loginData.loginType.tag, getChannel());
                if (listener != null) {
                    listener.onSuccess(account, password, scopes);
                }
            }

        };

    }
    @Override
    public LoginType getChannel() {
        return LoginType.NT_PASSPORT;
    }

    public static PageItem createLoginView(String appId, TransmissionData.LoginData loginData, ThirdPartyCallback callback){
        return   LoginPageFactory.createPassportLoginPage(appId, loginData,  callback) ;
    }
    @Override
    public void startLogin(Activity activity, boolean autoLogin) {
        // Any loading dialog still visible is closed before the login page replaces the current
        // view.
        LoadingDialog2.getInstance().dismiss();
        com.netease.mpay.oversea.platform.LoginType loginType = loginData.loginType;
        if(com.netease.mpay.oversea.platform.LoginType.isBindType(loginType)) {
            if(com.netease.mpay.oversea.platform.LoginType.BIND_WITH_TICKET == loginType){
                // For the bind-with-ticket type, the login type on the shared loginData is
                // disabled before the page is built from that same loginData.
                loginData.loginType.setEnabled(false);
                loginUi.switchTo(createLoginView(appId, loginData, callback));
            }
        }
        loginUi.switchTo(createLoginView(appId, loginData, callback));
    }

    @Override
    public void startSilentLogin(Activity activity) {
        // With no silent path, code -2 and an empty name go to onFailed. That logs a third-app
        // error and gives the listener a LOGIN_FAILED failure.
        callback.onFailed(-2, "");
    }
}
