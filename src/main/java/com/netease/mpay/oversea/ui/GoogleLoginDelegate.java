/*
 * Runs the Google-channel login on top of LoginPresenter. It picks which third-party API object
 * signs the user in, builds the login request once that API returns, and turns API failures into
 * error reports. createThirdApi chooses among three implementations from session flags.
 * startLoginTask builds LoginParams from the helper's platform params plus the quick-login session
 * or the last user, then runs LoginTask2 with the shared state as its callback. onApiLoginFailed
 * maps each failure to a numeric code; for two codes it shows a two-button dialog and reports to
 * state only when a button is pressed, not right away.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.link.PgsLinkPlatform;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.platform.PlatformLabel;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;
import com.netease.mpay.oversea.thirdapi.GoogleGamesLogin;
import com.netease.mpay.oversea.thirdapi.GoogleLogin;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.Alerter;

import java.util.ArrayList;

public class GoogleLoginDelegate extends LoginPresenter {

    public GoogleLoginDelegate(Activity activity, PageManager pageManager, TransmissionData.LoginData loginData, LoginResultHandler loginResultHandler) {
        // Fixes the presenter's channel to GOOGLE, though outside guide mode startLoginTask asks
        // thirdApiHelper for the channel it actually sends.
        super(activity, pageManager, com.netease.mpay.oversea.login.model.LoginType.GOOGLE, loginData, loginResultHandler);
    }

    @Override
    protected void onApiLoginFailed(LoginFailure failure) {

        // The error is built before any branching, so every path reports the same base info, with
        // only message and label overwritten.
        ErrorInfo errorInfo = this.buildLoginError(failure);
        int code = GoogleLogin.mapErrorCode(failure);
        // Special messages and dialogs apply only when no guide is shown, the failure type is
        // LOGIN_FAILED and the login is neither REFRESH nor QUERY; any other case falls through to
        // the direct report at the end.
        if (!this.guideShown) {
            if (LoginFailure.FailureType.LOGIN_FAILED == failure.type) {
                if (LoginType.REFRESH != loginData.loginType && LoginType.QUERY != loginData.loginType) {
                    // Code 10007 replaces message and label but does not return, so the report
                    // below still goes out with code 10007.
                    if (code == 10007) {

                        Integer error = failure.code;
                        // The label joins a game-id-based prefix, a localized suffix and the raw
                        // platform error code; the raw form becomes message and the full form
                        // becomes label.
                        PlatformLabel label = new PlatformLabel.Builder(SdkContext.getInstance().getGameId()).setSuffixFromId(this.activity, R.string.netease_mpay_oversea__login_google_unsupported).setSuffixWithCode(this.activity, error).build();
                        errorInfo.message = label.getRawLabel();
                        errorInfo.label = label.getLabel();
                    } else if (code == 10009) {

                        Integer error = failure.code;
                        PlatformLabel label = new PlatformLabel.Builder(SdkContext.getInstance().getGameId()).setSuffixFromId(this.activity, R.string.netease_mpay_oversea__login_google_service_disabled).setSuffixWithCode(this.activity, error).build();
                        errorInfo.message = label.getRawLabel();
                        errorInfo.label = label.getLabel();
                        // Returning here defers the report, so state is updated only when the user
                        // presses one of the dialog's buttons.
                        showGmsSettingsDialog(errorInfo);
                        return;
                    } else if (code == 10008) {

                        Integer error = failure.code;
                        PlatformLabel label = new PlatformLabel.Builder(SdkContext.getInstance().getGameId()).setSuffixFromId(this.activity, R.string.netease_mpay_oversea__login_google_service_need_update).setSuffixWithCode(this.activity, error).build();
                        errorInfo.message = label.getRawLabel();
                        errorInfo.label = label.getLabel();
                        showGooglePlayUpdateDialog(errorInfo);
                        return;
                    }
                }
            }
        }

        // The report is skipped when state is null.
        if (this.state != null) {
            this.state.onItemUpdated(code, errorInfo);
        }
    }

    @Override
    public void onLoginCancel() {
        // A cancel goes through the same failure path, and its LOGIN_CANCEL type keeps it out of
        // the dialog branches, so it is reported straight to state with the mapped code.
        onApiLoginFailed(new LoginFailure(LoginFailure.FailureType.LOGIN_CANCEL));
    }

    @Override
    protected AbstractThirdApi createThirdApi() {
        // The first games flag wins if both are set; with neither set, the plain GoogleLogin is
        // used.
        if (SdkContext.getSessionState().isGoogleGamesEnabled()) {
            return new GoogleGamesLogin();
        } else
            if (SdkContext.getSessionState().isGoogleGamesV2Enabled()) {
            return new PgsLinkPlatform();

        } else {
            return new GoogleLogin();
        }
    }

    @Override
    protected void startLoginTask(String pid, String requestTaskId) {

        // Platform params come from the chosen API's helper and are passed unchanged to both
        // request variants below.
        ArrayList<RequestParam> platformParams = this.thirdApiHelper.createParamsFor(this.activity, pid, requestTaskId);

        // In guide mode the channel is forced to GOOGLE, no SDK uid or token is sent and
        // LoginParams.create gets false for its boolean; otherwise it gets true.
        if (this.guideShown) {
            com.netease.mpay.oversea.login.model.LoginType channel = com.netease.mpay.oversea.login.model.LoginType.GOOGLE;
            String sessionId;
            // Quick login types reuse the session id from loginData; other types fall back to the
            // last user's uid, or null when there is none.
            if (LoginType.isQuickLoginType(this.loginData.loginType)) {
                sessionId = this.loginData.sessionId;
            } else {
                sessionId = this.lastUser != null ? this.lastUser.uid : null;
            }
            LoginParams loginParams = LoginParams.create(channel, requestTaskId, null, null, sessionId, false, this.state.getViewState(), platformParams);
            new LoginTask2(this.activity, SdkContext.getInstance().getGameId(), loginParams, true, this.state).execute();
        } else {
            String initialSdkUid = null;
            String initialSdkToken = null;
            // Only bind mode sends existing SDK credentials: quick logins read them from the
            // cached account history entry for this session id, other types take them from
            // lastUser. A missing entry or user leaves both null.
            if (this.isBindMode) {
                if (LoginType.isQuickLoginType(this.loginData.loginType)) {
                    LoginCache cache = new AccountLoader(this.activity, SdkContext.getInstance().getGameId()).getHistory().getAccount(this.loginData.sessionId);
                    initialSdkUid = cache != null ? cache.sdkUid : null;
                    initialSdkToken = cache != null ? cache.sdkToken : null;
                } else {
                    initialSdkUid = this.lastUser != null ? this.lastUser.uid : null;
                    initialSdkToken = this.lastUser != null ? this.lastUser.token : null;
                }
            }

            com.netease.mpay.oversea.login.model.LoginType channel = this.thirdApiHelper.getChannel();
            String sessionId;
            if (LoginType.isQuickLoginType(this.loginData.loginType)) {
                sessionId = this.loginData.sessionId;
            } else {
                sessionId = this.lastUser != null ? this.lastUser.uid : null;
            }
            LoginParams loginParams = LoginParams.create(channel, requestTaskId, initialSdkUid, initialSdkToken, sessionId, true, this.state.getViewState(), platformParams);
            new LoginTask2(this.activity, SdkContext.getInstance().getGameId(), loginParams, true, this.state).execute();
        }

    }

    @Override
    protected boolean canAutoLogin() {
        // Google login never starts by itself and always waits for user action.
        return false;
    }


    private void showGmsSettingsDialog(final ErrorInfo errorInfo) {

        showConfirmDialog(errorInfo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    // NEW_TASK together with CLEAR_TASK opens the settings screen in its own
                    // cleared task; request code 33 is what onActivityResult receives when it
                    // returns.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:com.google.android.gms"));
                    // If no activity handles the intent, the exception skips the dismiss, but the
                    // finally block still clears the message and reports, so the flow goes on
                    // either way.
                    activity.startActivityForResult(intent, 33);  
                    dialog.dismiss();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // State receives the error with a null message, after the dialog has already
                    // shown that text.
                    errorInfo.message = null;
                    state.onItemUpdated(errorInfo.code, errorInfo);
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button reports exactly as the positive one does, just without
                // opening anything.
                errorInfo.message = null;
                state.onItemUpdated(errorInfo.code, errorInfo);
            }
        });
    }

    private void showConfirmDialog(ErrorInfo errorInfo, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {

        String yesButtonText = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
        String noButtonText = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
        // The dialog body is errorInfo.message, which the caller set from the label's raw form;
        // the buttons use fixed confirm and cancel strings.
        Alerter.Builder.cancelableTwoButtonDialog(activity, errorInfo.message, yesButtonText, yesListener, noButtonText, noListener).runPendingTask();
    }

    private void showGooglePlayUpdateDialog(final ErrorInfo errorInfo) {

        showConfirmDialog(errorInfo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the store details page for com.google.android.gms through the market
                    // scheme; request code 34 comes back with the result.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    activity.startActivityForResult(intent, 34);  
                    dialog.dismiss();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    errorInfo.message = null;
                    state.onItemUpdated(errorInfo.code, errorInfo);
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorInfo.message = null;
                state.onItemUpdated(errorInfo.code, errorInfo);
            }
        });
    }
}
