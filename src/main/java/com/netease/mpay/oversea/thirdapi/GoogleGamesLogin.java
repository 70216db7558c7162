/*
 * Signs players in through Google Sign-In with Play Games options and reports the resulting token
 * to the callback inherited from AbstractThirdApi. setLoginType keeps the activity and builds a
 * client. Its options ask for an ID token when the session's games-V2 flag is on, and for a server
 * auth code otherwise. handleAccount reads the same flag, so the token it reports matches what was
 * requested. Interactive login launches the sign-in intent with request code 31, and
 * onActivityResult relaunches it once with code 32 when the failure status carries a resolution.
 * Silent login, interactive login and sign-out recreate the client whenever the field is null, and
 * a finished sign-out sets it back to null.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.HashSet;

public class GoogleGamesLogin extends AbstractThirdApi {

    /**
     * Shared by every flow here, built lazily when null and cleared after sign-out.
     */
    private GoogleSignInClient client;
    /**
     * Last parsed sign-in result, overwritten on each request code 31 or 32 result.
     */
    private GoogleSignInResult signInResult;
    /**
     * Set only by setLoginType; handleAccount passes it to the games client, and a resolution
     * relaunch needs it non-null.
     */
    private Activity activity;
    /**
     * True when the activity result code was not RESULT_OK; only the code 32 branch uses it to
     * choose cancel over failure.
     */
    private boolean resultCancelled = false;

    /**
     * Each call builds a new client from freshly computed options, so it picks up the current V2
     * flag and email scope.
     */
    public static GoogleSignInClient createClient(Activity context) {
        GoogleSignInOptions options = buildOptions(context);
        return GoogleSignIn.getClient(context, options);
    }

    /**
     * Both token requests use the same web client ID. Email is added only when ScopeChecker
     * reports the email scope.
     */
    private static GoogleSignInOptions buildOptions(Activity context) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestProfile();
        // This flag must have the same value when handleAccount runs; otherwise the token it reads
        // is empty and login fails with -3.
        if (SdkContext.getSessionState().isGoogleGamesV2Enabled()) {
            builder.requestIdToken(PlatformSupport.getWebClientId(context));
        } else {
            builder.requestServerAuthCode(PlatformSupport.getWebClientId(context));
        }
        if (ScopeChecker.hasEmailScope()) {
            builder.requestEmail();
        }
        GoogleSignInOptions options = builder.build();
        return options;
    }


    @Override
    public LoginType getChannel() {
        return LoginType.GOOGLE;
    }

    @Override
    public AbstractThirdApi setLoginType(Activity context, com.netease.mpay.oversea.platform.LoginType loginCallback) {
        // Replaces any client built earlier, so options are recomputed for each new login type
        // assignment.
        this.activity = context;
        this.client = createClient(context);
        return super.setLoginType(context, loginCallback);
    }

    @Override
    public void startLogin(Activity activity, boolean fromLogout) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Only disabled, missing or invalid Play services block the intent; any other status,
        // SUCCESS included, launches sign-in.
        if (isRetryableError(status)) {
            // The client may have been nulled by a completed sign-out.
            if (client == null) {
                client = createClient(activity);
            }
            activity.startActivityForResult(client.getSignInIntent(), 31);
        } else {
            // Passes the raw Play services status code with a null message.
            callback.onFailed(status, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 31) {
            // The lock is on the class, so results are handled one at a time across all instances.
            synchronized (GoogleGamesLogin.class) {
                this.resultCancelled = resultCode != Activity.RESULT_OK;
                this.signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (signInResult == null || !signInResult.isSuccess()) {
                    // A failure whose status has a resolution is not reported yet; sign-in is
                    // launched again under code 32.
                    if (activity != null && signInResult != null && signInResult.getStatus().hasResolution()) {
                        activity.startActivityForResult(client.getSignInIntent(), 32);
                    } else {
                        // -1 marks the case where no result could be parsed from the intent.
                        int statusCode = signInResult != null ? signInResult.getStatus().getStatusCode() : -1;
                        callback.onFailed(statusCode, null);
                    }
                } else if (signInResult.getSignInAccount() != null) {
                    handleAccount(signInResult.getSignInAccount());
                } else {
                    // A successful result with no account is treated as a cancel.
                    callback.onCancel();
                }
            }
        } else if (requestCode == 32) {
            synchronized (GoogleGamesLogin.class) {
                // Second attempt: there is no further relaunch here, so every failure ends in a
                // callback.
                this.resultCancelled = resultCode != Activity.RESULT_OK;
                this.signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (signInResult == null || !signInResult.isSuccess()) {
                    int statusCode = signInResult != null ? signInResult.getStatus().getStatusCode() : -1;
                    if (resultCancelled) {
                        callback.onCancel();
                    } else {
                        callback.onFailed(statusCode, null);
                    }
                } else if (signInResult.getSignInAccount() != null) {
                    handleAccount(signInResult.getSignInAccount());
                } else {
                    callback.onCancel();
                }
            }
        } else if (requestCode == 34 || requestCode == 33) {
            // Both codes report -4 with a fixed message.
            reportFailure(-4, "Google Service Need Update or enable");
        }
    }

    @Override
    public void runOnActivity(Activity context, Runnable onLoggedOut) {
        LogUtil2.Logger.log("signOut: start");
        try {
            if (this.client == null) {
                this.client = createClient(context);
            }
            final GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(context);
            if (lastAccount == null) {
                if (onLoggedOut != null) {
                    onLoggedOut.run();
                }
                return;
            }
            this.client.signOut()
                    .addOnCompleteListener(context, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            LogUtil2.Logger.log("signOut:" + task.isSuccessful() + ", lastAccount:" + lastAccount.getDisplayName());
                            // Cleared whether or not sign-out succeeded, so the next login builds
                            // a new client.
                            GoogleGamesLogin.this.client = null;
                            if (onLoggedOut != null) {
                                onLoggedOut.run();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String token) {
        ArrayList<RequestParam> params = new ArrayList<>();

        if (token != null) {
            params.add(new KeyValueParam("auth_code", token));
        }
        params.add(new KeyValueParam("api_type", "games"));
        return params;
    }

    @Override
    public void startSilentLogin(Activity activity) {
        if (client == null) {
            client = createClient(activity);
        }
        // A successful task with a non-null account goes to handleAccount. A cancelled task
        // reports onCancel, and any other failure reports -1.
        client.silentSignIn()
                .addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            handleAccount(task.getResult());
                        } else {
                            if (task.isCanceled()) {
                                callback.onCancel();
                            } else {
                                callback.onFailed(-1, null);
                            }
                        }
                    }
                });
    }

    private void handleAccount(GoogleSignInAccount account) {
        try {
            // Errors here are ignored so the sign-in result is still reported.
            Games.getGamesClient(activity, account);
        } catch (Throwable e) {
            //出错忽略
        }
        String serverAuthCode;
        if (SdkContext.getSessionState().isGoogleGamesV2Enabled()) {
            serverAuthCode = account.getIdToken();
        } else {
            serverAuthCode = account.getServerAuthCode();
        }
        String id = account.getId();
        if (!TextUtils.isEmpty(serverAuthCode)) {
            // The account ID becomes the uid, with an empty scope set.
            callback.onSuccess(id, serverAuthCode, new HashSet<>());
        } else {
            callback.onFailed(-3, "Token is null");
        }
    }

    private void reportFailure(int errorCode, String message) {
        callback.onFailed(errorCode, message);
    }

    /**
     * The three listed statuses fall through to false; every other code returns true. For example,
     * SERVICE_MISSING returns false and startLogin fails with that status.
     */
    public boolean isRetryableError(int playServiceErrorCode) {
        switch (playServiceErrorCode) {
            case ConnectionResult.SERVICE_DISABLED:
                //服务已禁用；
            case ConnectionResult.SERVICE_MISSING:
                //未安装google play service
            case ConnectionResult.SERVICE_INVALID:
                // 服务无效；
                return false;
            default:
                return true;
        }
    }
}
