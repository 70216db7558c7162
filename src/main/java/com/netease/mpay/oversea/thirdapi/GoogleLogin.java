/*
 * Signs in with plain Google Sign-In options, requesting a server auth code for the configured web
 * client ID and reporting it as the token. ensureClient builds the client once, and it is kept
 * afterwards, since sign-out does not clear it. Interactive login uses request code 32. Silent
 * login requires Play services to report exactly SUCCESS. mapErrorCode translates a LoginFailure
 * code into the SDK's five-digit codes.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.HashSet;

public class GoogleLogin extends AbstractThirdApi {

    /**
     * Built once by ensureClient, so options such as the email scope are fixed at first use.
     */
    private GoogleSignInClient client;

    private void ensureClient(Activity context) {
        if (client == null) {
            String webClientId = PlatformSupport.getWebClientId(context);
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(webClientId);
            if (ScopeChecker.hasEmailScope()) {
                builder.requestEmail();
            }
            GoogleSignInOptions options = builder.build();
            client = GoogleSignIn.getClient(context, options);
        }
    }

    @Override
    public void runOnActivity(Activity activity, Runnable onSignedOut) {
        // Sign-out always calls signOut, even with no signed-in account. The listener is not tied
        // to the activity, and onSignedOut runs whether or not it succeeded. If an exception is
        // thrown before the listener is attached, it is printed and onSignedOut never runs.
        LogUtil2.Logger.log("signOut: start");
        try {
            ensureClient(activity);
            client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    LogUtil2.Logger.log("signOut:" + task.isSuccessful());
                    if (onSignedOut != null) {
                        onSignedOut.run();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public LoginType getChannel() {
        return LoginType.GOOGLE;
    }

    @Override
    public void startLogin(Activity activity, boolean fromLogout) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        if (isRetryableError(status)) {
            ensureClient(activity);
            activity.startActivityForResult(client.getSignInIntent(), 32);
        } else {
            // Unlike the games variant, the failure message is an empty string.
            callback.onFailed(status, "");
        }
    }

    @Override
    public void startSilentLogin(final Activity activity) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Stricter than startLogin: any non-SUCCESS status, including one needing an update, fails
        // with that status.
        if (status == ConnectionResult.SUCCESS) {
            ensureClient(activity);
            client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        try {
                            // getResult can throw ApiException. Any other Throwable, such as a
                            // null account, is reported as -2 "Token is null".
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            String serverAuthCode = account.getServerAuthCode();
                            String id = account.getId();
                            if (!TextUtils.isEmpty(serverAuthCode)) {
                                callback.onSuccess(id, serverAuthCode, new HashSet<>());
                            } else {
                                callback.onFailed(-3, "Token is null");
                            }
                        } catch (ApiException e) {
                            LogUtil2.Logger.logException(e);
                            callback.onFailed(-2, "");
                        } catch (Throwable e) {
                            callback.onFailed(-2, "Token is null");
                        }
                    } else {
                        // A failed task reports -2 without passing on its status.
                        callback.onFailed(-2, "");
                    }
                }
            });
        } else {
            callback.onFailed(status, "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handles the result first; this method then reports only for codes 32, 33
        // and 34.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 32) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String serverAuthCode = account.getServerAuthCode();
                String id = account.getId();
                if (!TextUtils.isEmpty(serverAuthCode)) {
                    callback.onSuccess(id, serverAuthCode, new HashSet<>());
                } else {
                    callback.onFailed(-3, "Token is null");
                }
            } catch (ApiException e) {
                LogUtil2.Logger.logException(e);
                Status status = e.getStatus();
                // An ApiException's status code and message are forwarded as is, and -2 is used
                // only when no status is present.
                if (status != null) {
                    callback.onFailed(status.getStatusCode(), status.getStatusMessage());
                } else {
                    callback.onFailed(-2, "");
                }
            } catch (Throwable e) {
                callback.onFailed(-2, "Token is null");
            }
        } else if (requestCode == 34 || requestCode == 33) {
            callback.onFailed(-4, "Google Service Need Update or enable");
        }
    }

    /**
     * Adds only auth_code, without the api_type parameter the games variant sends.
     */
    @Override
    public ArrayList<RequestParam> createParams2(String uid, String token) {
        ArrayList<RequestParam> params = new ArrayList<>();

        if (token != null) {
            params.add(new KeyValueParam("auth_code", token));
        }
        return params;
    }

    /**
     * null maps to 10006. If reading the code throws, it stays 13 and also maps to 10006. Codes 1
     * and 9 map to 10007, codes 3 and 19 to 10009, and codes 2 and 18 to 10008. For example, code
     * 19 returns 10009.
     */
    public static int mapErrorCode(LoginFailure failure) {
        if (failure == null) {
            return 10006;
        }

        int code = 13;
        try {
            code = failure.code;
        } catch (Exception e) {
        }

        switch (code) {
            case 1:
            case 9:
                return 10007;
            case 3:
            case 19:
                return 10009;
            case 18:
            case 2:
                return 10008;
            default:
                return 10006;
        }
    }

    /**
     * Same rule as GoogleGamesLogin: only the three listed statuses return false.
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
