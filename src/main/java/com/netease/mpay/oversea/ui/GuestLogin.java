/*
 * Runs guest logins. The static loginAsGuest launches the guest activity, first showing a
 * permission prompt if the session asks for one. startLoginTask reads loginData.loginType to
 * decide which account id, token and extra parameters a LoginTask2 request carries, or to finish
 * at once with a cancel result. Request outcomes reach the inherited state callback. A failed
 * result goes through dispatchLoginResult to handleAlert, which may show a bind-guide,
 * switch-account or channel-guide dialog before finishing. onActivityResult handles request code
 * 33, which returns a birthday and ISO code for a fresh guest request.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.AlertType;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoginGuideDialog;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;

public class GuestLogin extends LoginPresenter {

    /**
     * The channel is always GUEST, whatever channel loginData carries.
     */
    public GuestLogin(Activity activity, PageManager uiState, TransmissionData.LoginData loginData, LoginResultHandler resultCallback) {
        super(activity, uiState, LoginType.GUEST, loginData, resultCallback);
    }

    /**
     * loginData is put into a Bundle under "data", that Bundle is put into the intent under
     * "data", and the intent is launched with request code 27.
     */
    private static void startGuestActivity(final Activity activity, final TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("data", loginData);
        intent.putExtra("data", b);
        ActivityLauncher.openIntentForResult(activity, 27, intent);
    }

    public static void loginAsGuest(final Activity activity, final TransmissionData.LoginData loginData) {
        // When permission is needed, the guest activity is started after the prompt whether or not
        // permission was granted, since onResult ignores its argument.
        if (!SdkContext.getSessionState().shouldRequestPermission(activity)) {
            startGuestActivity(activity, loginData);
        } else {
            PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                @Override
                public void onResult(boolean result) {
                    startGuestActivity(activity, loginData);
                }
            });
        }
    }

    @Override
    protected void startLoginTask(String sdkToken, String hadLoggedInUser) {
        // Both new-game types send a request with no account id, token or extras. The anonymous
        // PageCallback passes each of its four calls unchanged to state.
        if (com.netease.mpay.oversea.platform.LoginType.START_NEW_GAME == loginData.loginType || com.netease.mpay.oversea.platform.LoginType.START_NEW_GAME_WITHOUT_GUIDE == loginData.loginType) {
            new LoginTask2(activity,
                    SdkContext.getInstance().getGameId(),
                    LoginParams.create(
                            LoginType.GUEST,
                            null,
                            null,
                            null,
                            null,
                            true,
                            loginData.loginType,
                            null),
                    false,
                    new PageCallback() {
                        @Override
                        public void onDataLoaded(String key, AccountInfo2 accountInfo, boolean isQuickLogin) {
                            state.onDataLoaded(key, accountInfo, isQuickLogin);
                        }

                        @Override
                        public void onItemRemoved(ErrorInfo e) {
                            state.onItemRemoved(e);
                        }

                        @Override
                        public void onItemUpdated(int index, ErrorInfo e) {
                            state.onItemUpdated(index, e);
                        }

                        @Override
                        public void onItemChanged(ErrorInfo result) {
                            state.onItemChanged(result);
                        }
                    }
            ).execute();
        } else if (com.netease.mpay.oversea.platform.LoginType.START_NEW_GAME_WITH_LAST == loginData.loginType) {
            // START_NEW_GAME_WITH_LAST reuses the last stored account id; if none is stored, the
            // login ends with a cancel result and no request is made.
            String accountId = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLastAccount();
            ArrayList<RequestParam> extra = new ArrayList<>();
            if (TextUtils.isEmpty(accountId)) {
                resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType), loginData.getCallback());
            } else {
                extra.add(new KeyValueParam("account", accountId));
                new LoginTask2(activity,
                        SdkContext.getInstance().getGameId(),
                        LoginParams.create(
                                LoginType.GUEST,
                                accountId,
                                null,
                                null,
                                null,
                                true,
                                loginData.loginType,
                                extra),
                        false,
                        state
                ).execute();
            }
        } else if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(loginData.loginType)) {
            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            // Quick-login types look up the history entry for this sessionId and send its account
            // together with its cached sdkToken.
            LoginCache lastLoginCache = accountLoader.getHistory().getAccount(loginData.sessionId);
            String accountId = null;
            if (lastLoginCache != null) {
                accountId = lastLoginCache.account;
            }
            // Only a null entry or a null account cancels here; an empty account string still goes
            // on to a request.
            if (accountId != null) {
                ArrayList<RequestParam> extra = new ArrayList<>();
                extra.add(new KeyValueParam("account", accountId));
                new LoginTask2(activity,
                        SdkContext.getInstance().getGameId(),
                        LoginParams.create(
                                LoginType.GUEST,
                                accountId,
                                null,
                                null,
                                lastLoginCache.sdkToken,
                                true,
                                loginData.loginType,
                                extra),
                        false,
                        state
                ).execute();
            } else {
                resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType), loginData.getCallback());
            }
        } else if (loginData.loginType != com.netease.mpay.oversea.platform.LoginType.LOGIN
                && loginData.loginType != com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN
                && loginData.loginType != com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND
                && loginData.loginType != com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT
                && loginData.loginType != com.netease.mpay.oversea.platform.LoginType.FORCE_LOGIN_GUEST) {
            // Every login type other than LOGIN, AUTO_LOGIN, LOGIN_BIND, SWITCH_ACCOUNT and
            // FORCE_LOGIN_GUEST ends here with a cancel result.
            resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType), loginData.getCallback());
        } else {
            // The account comes from the inherited lastUser first. If that is missing or empty,
            // the last account id in the account store is used instead.
            String accountId = null;
            if (lastUser != null) {
                accountId = lastUser.account;
            }

            if (TextUtils.isEmpty(accountId)) {
                AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
                accountId = accountLoader.query().getLastAccount();
            }

            ArrayList<RequestParam> extra = new ArrayList<>();
            // forced guest login: report the channel whose login failed
            if (loginData.loginType == com.netease.mpay.oversea.platform.LoginType.FORCE_LOGIN_GUEST) {
                // A null or UNKNOWN target channel adds nothing. Otherwise its numeric code is
                // sent as a decimal string.
                if (loginData.targetChannel != null && loginData.targetChannel != com.netease.mpay.oversea.login.model.LoginType.UNKNOWN) {
                    extra.add(new KeyValueParam("channel_login_fail_type", "" + loginData.targetChannel.getCode()));
                }
            }
            // With a known account, the request carries it both as a LoginParams field and as the
            // "account" extra, plus lastUser's token when lastUser exists.
            if (!TextUtils.isEmpty(accountId)) {
                extra.add(new KeyValueParam("account", accountId));
                new LoginTask2(activity,
                        SdkContext.getInstance().getGameId(),
                        LoginParams.create(
                                LoginType.GUEST,
                                accountId,
                                null,
                                null,
                                lastUser != null ? lastUser.token : null,
                                true,
                                loginData.loginType,
                                extra),
                        false,
                        state
                ).execute();
            } else {
                // With no account, the request sends only the extras, which can hold just the
                // failed-channel code, and wraps state in a forwarding PageCallback.
                new LoginTask2(activity,
                        SdkContext.getInstance().getGameId(),
                        LoginParams.create(
                                LoginType.GUEST,
                                accountId,
                                null,
                                null,
                                null,
                                true,
                                loginData.loginType,
                                extra),
                        false,
                        new PageCallback() {
                            @Override
                            public void onDataLoaded(String key, AccountInfo2 accountInfo, boolean isQuickLogin) {
                                state.onDataLoaded(key, accountInfo, isQuickLogin);
                            }

                            @Override
                            public void onItemRemoved(ErrorInfo e) {
                                state.onItemRemoved(e);
                            }

                            @Override
                            public void onItemUpdated(int index, ErrorInfo e) {
                                state.onItemUpdated(index, e);
                            }

                            @Override
                            public void onItemChanged(ErrorInfo result) {
                                state.onItemChanged(result);
                            }
                        }
                ).execute();
            }
        }
    }

    /**
     * Returns true when it has taken over finishing the login, either by showing a dialog or by
     * finishing directly. Returns false when the caller must finish. A null error or one with no
     * loginTypes returns false at once.
     */
    protected boolean handleAlert(final com.netease.mpay.oversea.platform.LoginType loginType, final ErrorInfo error) {
        if (error == null || error.loginTypes.size() <= 0) {
            return false;
        }

        String lastAccountId = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLastAccount();

        // The bind guide applies only when it is enabled in settings, a last account id is stored,
        // and lastUser exists and was not a guest login.
        boolean isAlertAccount = SdkContext.getSettings().isBindGuideEnabled()
                && !TextUtils.isEmpty(lastAccountId)
                && (lastUser != null && LoginType.GUEST != lastUser.loginType);

        // LOGIN_BIND always shows the two-button dialog; otherwise it is shown when the bind guide
        // applies, except on SWITCH_ACCOUNT. Confirming replaces loginData with a START_NEW_GAME
        // request that keeps the original callback, then restarts the login.
        if (com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND == loginType
                || (isAlertAccount && com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT != loginType)) {
            Alerter.Builder.cancelableTwoButtonDialog(
                    activity,
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_bounded_tips),
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //注册新游戏角色
                            loginData = new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.START_NEW_GAME, loginData.getCallback());
                            startLogin();
                        }
                    },
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //取消登录
                            error.alertType = AlertType.NO_ALERTER;
                            resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginType), loginData.getCallback());
                        }
                    }
            ).runPendingTask();
            return true;
        } else if (com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT == loginType && !TextUtils.isEmpty(error.message)) {
            Alerter.Builder.cancelableDialog(
                    activity,
                    error.message,
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //取消登录
                            error.alertType = AlertType.NO_ALERTER;
                            resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginType, error), loginData.getCallback());
                        }
                    }
            ).runPendingTask();
            return true;
        } else {
            // Only the first channel that is neither UNKNOWN nor GUEST is acted on, and the method
            // returns inside the loop. For example, if the codes map to [GUEST, GOOGLE], GUEST is
            // skipped and GOOGLE is handled. If every code maps to UNKNOWN or GUEST, the loop ends
            // and false is returned.
            for (final LoginType channelType : toLoginTypes(error.loginTypes)) {
                if (LoginType.UNKNOWN == channelType || LoginType.GUEST == channelType) {
                    continue;
                }
                // QUICK_LOGIN_GUIDE offers a login button for that channel. Choosing it finishes
                // with a LogoutResult carrying the channel code and sessionId, so the caller can
                // log in with that channel.
                if (com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN_GUIDE == loginType) {
                    LoginGuideDialog loginGuideDialog = new LoginGuideDialog();
                    loginGuideDialog.show(activity,
                            error.message,
                            channelType,
                            ChannelButtons.createLoginButton(activity, channelType, false),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //登录对应渠道
                                    error.alertType = AlertType.NO_ALERTER;
                                    resultCallback.finishWithResult(new LoginResultHandler.LogoutResult(channelType.getCode(), loginData.sessionId, loginData.loginType, error), loginData.getCallback());
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //取消登录
                                    error.alertType = AlertType.NO_ALERTER;
                                    resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginType), loginData.getCallback());
                                }
                            }
                    );
                    return true;
                } else {
                    // For other login types the channel is handed to handleLoginError and the
                    // handler finishes without a result object.
                    handleLoginError(channelType, error);
                    resultCallback.finish();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public ErrorInfo buildLoginError(LoginFailure error) {
        // Every third-party failure becomes error code 10001 with an empty message; the
        // LoginFailure details are not read.
        ErrorInfo ret = new ErrorInfo(10001, "");
        return ret;
    }

    @Override
    public void dispatchLoginResult(com.netease.mpay.oversea.platform.LoginType loginType, ErrorInfo error) {
        // A plain LogoutResult is sent only when handleAlert did not already show a dialog or
        // finish.
        if (!handleAlert(loginType, error)) {
            resultCallback.finishWithResult(new LoginResultHandler.LogoutResult(loginType, error), loginData.getCallback());
        }
    }

    /**
     * Maps each numeric code through LoginType.fromCode, keeping the same order and size.
     */
    private ArrayList<com.netease.mpay.oversea.login.model.LoginType> toLoginTypes(ArrayList<Integer> loginTypeCodes) {
        ArrayList<com.netease.mpay.oversea.login.model.LoginType> loginTypes = new ArrayList<com.netease.mpay.oversea.login.model.LoginType>();
        for (int i = 0; i < loginTypeCodes.size(); i++) {
            loginTypes.add(com.netease.mpay.oversea.login.model.LoginType.fromCode(loginTypeCodes.get(i)));
        }
        return loginTypes;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 33:
                // Code 33 with RESULT_OK and data starts a guest request with no account id,
                // adding the returned birthday and ISO code.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String birthday = data.getStringExtra("birthday");
                    String isoCode = data.getStringExtra("iso_code");
                    Logger.log("onLUVFinish:" + birthday + "," + isoCode);
                    new LoginTask2(activity,
                            SdkContext.getInstance().getGameId(),
                            LoginParams.createWithExtra(
                                    LoginType.GUEST,
                                    null,
                                    null,
                                    null,
                                    null,
                                    true,
                                    loginData.loginType,
                                    birthday,
                                    isoCode,
                                    null),
                            false,
                            state
                    ).execute();
                } else {
                    // A cancelled or empty result is reported to state as error 10003.
                    state.onItemUpdated(10003, new ErrorInfo(10003, null));
                }
                break;
            default:
                // Every other request code goes to the inherited handler.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
