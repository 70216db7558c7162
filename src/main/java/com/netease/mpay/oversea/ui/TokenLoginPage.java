package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.data.AlertType;
import com.netease.mpay.oversea.data.ErrorInfo;
import com.netease.mpay.oversea.data.param.KeyValueParam;
import com.netease.mpay.oversea.login.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;

public class TokenLoginPage extends LoginPresenter {

    private LoginInfo token;

    public TokenLoginPage(Activity activity, PageManager manager, TransmissionData.LoginData loginData, LoginResultHandler resultCallback) {
        super(activity, manager, LoginType.TOKEN, loginData, resultCallback);
        token = loadToken();
    }

    private LoginInfo loadToken() {

        if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(mLoginData.loginType)) {
            AccountLoader accountLoader = new AccountLoader(mActivity, SdkContext.getInstance().getGameId());
            LoginCache cache = accountLoader.getQuickLoginStore().getCache(mLoginData.sessionId);
            return cache != null ? cache.toLoginInfo() : null;
        } else {
            AccountLoader accountLoader = new AccountLoader(mActivity, SdkContext.getInstance().getGameId());
            return accountLoader.getTokenStore().getCurrent();
        }
    }

    @Override
    public ErrorInfo buildLoginError(LoginFailure errorInfo) {
        ErrorInfo error = new ErrorInfo();
        return error;
    }

    public static void startLogin(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", loginData);
        intent.putExtra("data", bundle);
        ActivityLauncher.openIntentForResult(activity, 0, intent);
    }

    @Override
    protected void startLoginTask(String oldName, String newName) {
        if (token == null) {
            mResultCallback.dispatch(new LoginResultHandler.CancelResult(mLoginData.loginType, new ErrorInfo()), mLoginData.getCallback());
            return;
        }

        final ArrayList<KeyValueParam> extraParams = new ArrayList<>();
        extraParams.add(new KeyValueParam("user_id", token.userId));
        extraParams.add(new KeyValueParam("token", token.token));
        extraParams.add(new KeyValueParam("support_account_types", SdkContext.getSessionState().getSupportAccountTypes(mActivity)));
        if (token.loginType != LoginType.UNKNOWN) {
            extraParams.add(new KeyValueParam("account_type", token.loginType.getCode() + ""));
        }
        final LoginTask2 loginTask2 = new LoginTask2(mActivity, SdkContext.getInstance().getGameId(),
                LoginParams.create(LoginType.TOKEN, null, null, null, token.userId, true, mLoginData.loginType, extraParams),
                false,
                new PageCallback() {
                    @Override
                    public void onDataLoaded(final String session, final AccountInfo2 accountInfo, boolean restored) {

                        if (!TextUtils.isEmpty(accountInfo.extra) && com.netease.mpay.oversea.platform.LoginType.BIND_WITH_TICKET != mLoginData.loginType) {
                            LogUtil2.Logger.log("onSuccess");
                            // The server message is shown first; the login finishes once it is confirmed.
                            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AccountLoader accountLoader = new AccountLoader(mActivity, SdkContext.getInstance().getGameId());
                                    token = accountLoader.getTokenStore().getCurrent();
                                    if (token != null) {
                                        accountInfo.loginType = token.loginType;
                                    }
                                    final LoginCallbackAdapter adapter = mLoginData.getCallback();
                                    if (adapter != null) {
                                        if (accountInfo.needBindEmail == 0 && accountInfo.flags != 2) {
                                            adapter.onLoginResult(token);
                                        }
                                    }
                                    mResultCallback.dispatch(new LoginResultHandler.LoginSuccessResult(mLoginData.loginType, session, accountInfo), mLoginData.getCallback());
                                }
                            };
                            Alerter.Builder.scrollSpanDialog(mActivity, accountInfo.extra, null,
                                    PluginHelper.getStringById(mActivity, R.string.netease_mpay_oversea__confirm_sure), listener).show();
                        } else {
                            AccountLoader accountLoader = new AccountLoader(mActivity, SdkContext.getInstance().getGameId());
                            token = accountLoader.getTokenStore().getCurrent();
                            if (token != null) {
                                accountInfo.loginType = token.loginType;
                            }
                            final LoginCallbackAdapter adapter = mLoginData.getCallback();
                            if (adapter != null && accountInfo.needBindEmail == 0 && accountInfo.flags != 2) {
                                adapter.onLoginResult(token);
                            }
                            mResultCallback.dispatch(new LoginResultHandler.LoginSuccessResult(mLoginData.loginType, session, accountInfo), mLoginData.getCallback());
                        }
                    }

                    @Override
                    public void onItemRemoved(ErrorInfo error) {
                        mResultCallback.dispatch(new LoginResultHandler.CancelResult(mLoginData.loginType, error), mLoginData.getCallback());
                    }

                    @Override
                    public void onItemUpdated(int type, ErrorInfo error) {
                        mResultCallback.dispatch(new LoginResultHandler.CancelResult(mLoginData.loginType, error), mLoginData.getCallback());
                    }

                    @Override
                    public void onItemChanged(ErrorInfo error) {
                        if (token == null) {
                            if (mLoginData.loginType != com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN) {
                                error.message = PluginHelper.getStringById(mActivity, R.string.netease_mpay_oversea__login_unknown_type);
                            } else {
                                SdkContext.getSessionState().loginFlag.set(false);
                                if (TextUtils.isEmpty(error.message)) {
                                    error.message = PluginHelper.getStringById(mActivity, R.string.netease_mpay_oversea__login_expired);
                                }
                            }
                            mResultCallback.dispatch(new LoginResultHandler.LogoutResult(mLoginData.loginType, error), mLoginData.getCallback());
                        } else {
                            if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(mLoginData.loginType)) {
                                error.alerterType = AlertType.NO_ALERTER;
                                mResultCallback.dispatch(new LoginResultHandler.LogoutResult(token.loginType.getCode(), token.userId, mLoginData.loginType, error),
                                        mLoginData.getCallback());
                            } else {
                                if (handleLoginError(token.loginType, error)) {
                                    mResultCallback.onErrorHandled();
                                } else {
                                    if (mLoginData.loginType != com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN) {
                                        error.message = PluginHelper.getStringById(mActivity, R.string.netease_mpay_oversea__login_unknown_type);
                                    } else {
                                        SdkContext.getSessionState().loginFlag.set(false);
                                        if (TextUtils.isEmpty(error.message)) { 
                                            error.message = PluginHelper.getStringById(mActivity, R.string.netease_mpay_oversea__login_expired);
                                        }
                                    }
                                    mResultCallback.dispatch(new LoginResultHandler.LogoutResult(mLoginData.loginType, error), mLoginData.getCallback());
                                }
                            }
                        }
                    }
                });
        loginTask2.start();
    }

}
