/*
 * Base API callback for login requests that sorts error states into four paths handled by
 * subclasses. A network error shows an alert; on confirm it falls back to a guest login, first
 * asking for permission when the session requires it. That guest login reports back through the
 * same abstract hooks, so subclasses see its outcome like any other login. Subclasses supply the
 * success, error, error-code and failure handlers.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginException;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.ui.PermissionRequestActivity;
import com.netease.mpay.oversea.ui.presenter.PageView;
import com.netease.mpay.oversea.widget.Alerter;

public abstract class BaseLoginHandler<Data> implements ApiCallback<Data> {

    /**
     * Both values are used only by the guest-login fallback: the tag goes to LoginTask2 and the
     * scene is returned from getViewState.
     */
    private String loginTag;
    private LoginType loginScene;

    protected Activity activity;

    protected BaseLoginHandler(Activity activity, String tag, LoginType loginScene) {
        this.activity = activity;
        this.loginTag = tag;
        this.loginScene = loginScene;
    }

    @Override
    public void onError(int state, ErrorInfo errorInfo) {
        // Checks run in order, so a state matching several predicates takes the first branch that
        // matches.
        if (LoginException.isNetworkError(state)) {
            Alerter.Builder.createFromConfig(activity, errorInfo, new Alerter.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    if (SdkContext.getSessionState().shouldRequestPermission(activity)) {
                        // The callback ignores granted, so the guest login starts whether or not
                        // permission was given.
                        PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                            @Override
                            public void onResult(boolean granted) {
                                startGuestLogin();
                            }
                        });
                    } else {
                        startGuestLogin();
                    }
                }
            }).runPendingTask();
        } else if (LoginException.isTokenInvalid(state)) {
            // An invalid token goes to the single-argument onError; state codes that match none of
            // the checks go to onErrorCode.
            onError(errorInfo);
        } else if (LoginException.isRetryableError(state)) {
            onFailure(errorInfo);
        } else {
            onErrorCode(state, errorInfo);
        }
    }

    private void startGuestLogin() {
        // Guest parameters use the model GUEST type with the platform LOGIN scene; the two
        // LoginType classes are different types.
        new LoginTask2(activity,
                loginTag,
                LoginParams.create(com.netease.mpay.oversea.login.model.LoginType.GUEST,
                null,
                null,
                null,
                null,
                true,
                    LoginType.LOGIN, null),
                true,
                new PageView() {
                    @Override
                    public void onDataLoaded(String accountId, AccountInfo2 accountInfo, boolean reset) {
                        onLoginSuccess(accountId, accountInfo);
                    }

                    @Override
                    public void onItemRemoved(ErrorInfo error) {
                        onError(error);
                    }

                    @Override
                    public void onItemUpdated(int state, ErrorInfo error) {
                        // Goes back through the state routing above, so a network error during the
                        // guest login can show the alert again.
                        onError(state, error);
                    }

                    // Intentionally empty; the fallback has no view to refresh.
                    @Override
                    public void refreshView() {

                    }

                    @Override
                    public LoginType getViewState() {
                        return loginScene;
                    }

                    @Override
                    public void onItemChanged(ErrorInfo error) {
                        onError(error);
                    }
                }
        ).execute();
    }

    public abstract void onError(ErrorInfo errorInfo);
    public abstract void onLoginSuccess(String accountId, AccountInfo2 accountInfo);
    public abstract void onErrorCode(int code, ErrorInfo errorInfo);
    public abstract void onFailure(ErrorInfo errorInfo);
}
