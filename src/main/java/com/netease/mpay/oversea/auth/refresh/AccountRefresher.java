/*
 * Re-validates a saved third-party login in the background. refresh runs on AsyncJob and asks
 * ThirdPartyAuthManager for fresh provider credentials. If the stored LoginInfo is flagged
 * needRefresh, it then sends those credentials to the server as a REFRESH login through
 * LoginTask2. Every outcome is only logged, and nothing is reported back to the caller. The
 * activity, user token and LoginInfo given to the constructor are shared by every step.
 */
package com.netease.mpay.oversea.auth.refresh;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.AsyncJob;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.ThirdPartyAuthManager;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.Set;

public class AccountRefresher {

    protected Activity activity;
    protected String userToken;
    protected LoginInfo authInfo;

    public AccountRefresher(Activity activity, String userToken, LoginInfo authInfo) {
        this.activity = activity;
        this.userToken = userToken;
        this.authInfo = authInfo;
    }

    /**
     * With no stored login there is nothing to refresh, so this returns without starting any job
     * or logging.
     */
    public void refresh() {
        if (authInfo == null) {
            return;
        }

        AsyncJob.execute(new Runnable() {
            @Override
            public void run() {
                ThirdPartyAuthManager.refreshAuthorizations(activity, authInfo, new LoginCallback() {
                    @Override
                    public void onSuccess(String account, String token, Set<String> grantedScopes) {
                        // The provider-side refresh has already happened by this point.
                        // needRefresh only decides whether the new credentials are also sent to
                        // the server.
                        if (!authInfo.needRefresh) {
                            return;
                        }
                        // Each server outcome is logged under its own tag, and none of these
                        // handlers changes any state here.
                        refreshByProvider(account, token, new PageCallback() {
                            @Override
                            public void onDataLoaded(String s, AccountInfo2 accountInfo, boolean b) {
                                Logger.log("onSuccess", "uid:" + accountInfo.id);
                            }

                            @Override
                            public void onItemRemoved(ErrorInfo errorInfo) {
                                Logger.log("onRoleError", "code:" + errorInfo.code);
                            }

                            @Override
                            public void onItemUpdated(int i, ErrorInfo errorInfo) {
                                Logger.log("onFailure", "code:" + i);
                            }

                            @Override
                            public void onItemChanged(ErrorInfo errorInfo) {
                                Logger.log("onLogout", "code:" + errorInfo.code);
                            }
                        });
                    }

                    @Override
                    public void onFailed(LoginFailure failure) {
                        // A provider failure is only logged with the login type name, and the
                        // server is never contacted.
                        Logger.log("onFailed", "refresh failed:" + authInfo.loginType.name());
                    }
                });
            }
        });
    }

    /**
     * Picks a branch by authInfo.loginType and builds REFRESH LoginParams carrying the stored uid
     * plus provider-specific key-value params. The token goes in LoginParams' second argument only
     * for GOOGLE, FACEBOOK and TWITTER; GUEST passes its stored account there and the rest pass
     * null. The first six types also require the session state to have that type enabled, while
     * HUAWEI, KAKAO, NAVER and GUEST do not. A disabled or unmatched type sends nothing, and the
     * callback never fires.
     */
    private void refreshByProvider(String account, String token, PageCallback callback) {
        if (authInfo.loginType.equals(LoginType.GOOGLE) && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.GOOGLE)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            // Google's credential goes to the server under the name auth_code, not access_token.
            params.add(new KeyValueParam("auth_code", token));
            LoginParams refreshParams = LoginParams.create(LoginType.GOOGLE, token, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.FACEBOOK) && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.FACEBOOK)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            // Facebook is the only branch that sends the provider's account argument alongside the
            // token.
            params.add(new KeyValueParam("account", account));
            params.add(new KeyValueParam("access_token", token));
            LoginParams refreshParams = LoginParams.create(LoginType.FACEBOOK, token, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.TWITTER) && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.TWITTER)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            // Twitter's credential is sent as auth_credential.
            params.add(new KeyValueParam("auth_credential", token));
            LoginParams refreshParams = LoginParams.create(LoginType.TWITTER, token, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.LINE) && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.LINE)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            params.add(new KeyValueParam("access_token", token));
            // Both LINE variants tag the request with a version param: line_ver v2.1 here and
            // line_game_ver v3.0 for LINE_GAME.
            params.add(new KeyValueParam("line_ver", "v2.1"));
            LoginParams refreshParams = LoginParams.create(LoginType.LINE, null, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.LINE_GAME) && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.LINE_GAME)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            params.add(new KeyValueParam("line_game_ver", "v3.0"));
            params.add(new KeyValueParam("access_token", token));
            LoginParams refreshParams = LoginParams.create(LoginType.LINE_GAME, null, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.AMAZON) && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.AMAZON)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            params.add(new KeyValueParam("access_token", token));
            LoginParams refreshParams = LoginParams.create(LoginType.AMAZON, null, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.HUAWEI)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            params.add(new KeyValueParam("id_token", token));
            LoginParams refreshParams = LoginParams.create(LoginType.HUAWEI, null, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.KAKAO)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            params.add(new KeyValueParam("access_token", token));
            LoginParams refreshParams = LoginParams.create(LoginType.KAKAO, null, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.NAVER)) {
            ArrayList<RequestParam> params = new ArrayList<>();
            params.add(new KeyValueParam("access_token", token));
            LoginParams refreshParams = LoginParams.create(LoginType.NAVER, null, null, null,
                    authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        } else if (authInfo.loginType.equals(LoginType.GUEST)) {
            // Guest refresh uses the stored guest account, not the account handed back by the
            // provider. With no stored account it returns without a request, and no log or
            // callback follows.
            if (TextUtils.isEmpty(authInfo.account)) {
                return;
            }
            ArrayList<RequestParam> params = new ArrayList<>();
            params.add(new KeyValueParam("account", this.authInfo.account));
            LoginParams refreshParams = LoginParams.create(LoginType.GUEST, this.authInfo.account, null, null,
                    this.authInfo.uid, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
            LoginTask2 task = new LoginTask2(activity, userToken, refreshParams, false, callback);
            task.execute();
        }
    }
}
