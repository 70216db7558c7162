/*
 * Performs a login with a stored token and turns each outcome of the server call into a result for
 * the result handler. The constructor loads the saved login record once. For quick-login types it
 * looks up the history entry keyed by the session id; otherwise it reads the current account.
 * startLoginTask packs that record's uid, token and account type into parameters for a LoginTask2
 * and runs it. The anonymous PageCallback then maps success, removal, update and change events to
 * success, cancel or logout results. The token field is shared state: it is read to build the
 * request and overwritten from the account store after success.
 */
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
import com.netease.mpay.oversea.net.AlertType;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.storage.AccountLoader;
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

/**
 * Presenter fixed to the TOKEN login type. The caller's loginData.loginType, a platform login
 * type, decides where the token comes from and how failures are reported.
 */
public class TokenLoginPage extends LoginPresenter {

    /**
     * Saved login record sent with the request. When it is null, startLoginTask cancels without
     * contacting the server. It is reassigned after a successful login.
     */
    private LoginInfo token;

    public TokenLoginPage(Activity activity, PageManager manager, TransmissionData.LoginData loginData, LoginResultHandler resultCallback) {
        super(activity, manager, LoginType.TOKEN, loginData, resultCallback);
        // Loaded once at construction, so a record saved after this point is not seen by this
        // page.
        token = loadToken();
    }

    /**
     * Returns null when the quick-login history has no entry for loginData.sessionId. On the other
     * path it returns whatever query() reports, and later code null-checks the result.
     */
    private LoginInfo loadToken() {

        // Uses the platform LoginType, a different class from the imported login.model.LoginType
        // that tags this presenter and the token.
        if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(loginData.loginType)) {
            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            LoginCache cache = accountLoader.getHistory().getAccount(loginData.sessionId);
            return cache != null ? cache.toLoginInfo() : null;
        } else {
            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            return accountLoader.query().getLoginInfo();
        }
    }

    /**
     * Returns a new ErrorInfo with no fields filled, whatever failure is passed in.
     */
    @Override
    public ErrorInfo buildLoginError(LoginFailure errorInfo) {
        ErrorInfo error = new ErrorInfo();
        return error;
    }

    /**
     * Wraps loginData in a Bundle under the key "data" and stores that Bundle as the intent extra
     * "data". A receiver must therefore read the bundle first and then the parcelable inside it.
     * Request code 0 is used.
     */
    public static void startLogin(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", loginData);
        intent.putExtra("data", bundle);
        ActivityLauncher.openIntentForResult(activity, 0, intent);
    }

    @Override
    protected void startLoginTask(String oldName, String newName) {
        // Without a stored record there is nothing to send, so the page reports a cancel with an
        // empty error.
        if (token == null) {
            resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, new ErrorInfo()), loginData.getCallback());
            return;
        }

        final ArrayList<KeyValueParam> extraParams = new ArrayList<>();
        extraParams.add(new KeyValueParam("user_id", token.uid));
        extraParams.add(new KeyValueParam("token", token.token));
        extraParams.add(new KeyValueParam("support_account_types", SdkContext.getSessionState().getSupportedAccountTypes(activity)));
        // An UNKNOWN type sends no account_type at all. Any other type is sent as its numeric code
        // in text form; for example, code 3 becomes "3".
        if (token.loginType != LoginType.UNKNOWN) {
            extraParams.add(new KeyValueParam("account_type", token.loginType.getCode() + ""));
        }
        // The task carries both the token type and the caller's platform login type. The callback
        // below is the task's only route back to this page.
        final LoginTask2 loginTask2 = new LoginTask2(activity, SdkContext.getInstance().getGameId(),
                LoginParams.create(LoginType.TOKEN, null, null, null, token.uid, true, loginData.loginType, extraParams),
                false,
                new PageCallback() {
                    @Override
                    public void onDataLoaded(final String session, final AccountInfo2 accountInfo, boolean restored) {

                        // A non-empty extra message is shown in a dialog before the login
                        // finishes. BIND_WITH_TICKET logins skip the dialog and finish at once,
                        // like the path with no message.
                        if (!TextUtils.isEmpty(accountInfo.extra) && com.netease.mpay.oversea.platform.LoginType.BIND_WITH_TICKET != loginData.loginType) {
                            LogUtil2.Logger.log("onSuccess");
                            // The server message is shown first; the login finishes once it is confirmed.
                            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Re-reads the account store after the server has succeeded,
                                    // so the reported login type comes from the stored record. If
                                    // nothing is stored, the type from the response stays.
                                    AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
                                    token = accountLoader.query().getLoginInfo();
                                    if (token != null) {
                                        accountInfo.loginType = token.loginType;
                                    }
                                    final LoginCallbackAdapter adapter = loginData.getCallback();
                                    if (adapter != null) {
                                        // The adapter is told directly only when needBindEmail is
                                        // 0 and flags is not 2. finishWithResult still runs in
                                        // every case, and the same adapter is passed to it.
                                        if (accountInfo.needBindEmail == 0 && accountInfo.flags != 2) {
                                            adapter.onLoginResult(accountInfo);
                                        }
                                    }
                                    resultCallback.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, session, accountInfo), loginData.getCallback());
                                }
                            };
                            // The finishing steps live in the confirm button's listener, so the
                            // result is delivered from that button's click.
                            Alerter.Builder.scrollSpanDialog(activity, accountInfo.extra, null,
                                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), listener).runPendingTask();
                        } else {
                            // Same steps as the dialog listener, run immediately because there is
                            // no message to show.
                            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
                            token = accountLoader.query().getLoginInfo();
                            if (token != null) {
                                accountInfo.loginType = token.loginType;
                            }
                            final LoginCallbackAdapter adapter = loginData.getCallback();
                            if (adapter != null && accountInfo.needBindEmail == 0 && accountInfo.flags != 2) {
                                adapter.onLoginResult(accountInfo);
                            }
                            resultCallback.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, session, accountInfo), loginData.getCallback());
                        }
                    }

                    // onItemRemoved and onItemUpdated both finish as a cancel that carries the
                    // server's error.
                    @Override
                    public void onItemRemoved(ErrorInfo error) {
                        resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, error), loginData.getCallback());
                    }

                    @Override
                    public void onItemUpdated(int type, ErrorInfo error) {
                        resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, error), loginData.getCallback());
                    }

                    @Override
                    public void onItemChanged(ErrorInfo error) {
                        // With no stored record, a non-auto login has its error text replaced by
                        // the unknown-type message. An auto login instead turns auto login off and
                        // uses the expired message only when the server sent no text.
                        if (token == null) {
                            if (loginData.loginType != com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN) {
                                error.message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_unknown_type);
                            } else {
                                SdkContext.getSessionState().canAutoLogin.set(false);
                                if (TextUtils.isEmpty(error.message)) {
                                    error.message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_expired);
                                }
                            }
                            resultCallback.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
                        } else {
                            // Quick-login failures show no alert. The logout result identifies the
                            // account by its type code and uid.
                            if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(loginData.loginType)) {
                                error.alertType = AlertType.NO_ALERTER;
                                resultCallback.finishWithResult(new LoginResultHandler.LogoutResult(token.loginType.getCode(), token.uid, loginData.loginType, error),
                                        loginData.getCallback());
                            } else {
                                // If the base class handles the error itself, the page closes
                                // without a result. Otherwise the same message rules as the
                                // null-token branch apply, ending in a logout result.
                                if (handleLoginError(token.loginType, error)) {
                                    resultCallback.finish();
                                } else {
                                    if (loginData.loginType != com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN) {
                                        error.message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_unknown_type);
                                    } else {
                                        SdkContext.getSessionState().canAutoLogin.set(false);
                                        if (TextUtils.isEmpty(error.message)) { 
                                            error.message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_expired);
                                        }
                                    }
                                    resultCallback.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, error), loginData.getCallback());
                                }
                            }
                        }
                    }
                });
        // Starts the task; its outcome arrives only through the callback methods above.
        loginTask2.execute();
    }

}
