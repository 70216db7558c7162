/*
 * Runs the DMM OlgId login inside a transparent activity and hands the caller either a token or an
 * error message through the activity result. A caller starts it with login(). onCreate configures
 * the SDK, and then startLogin picks one of two routes: publish an internal session from stored
 * credentials (publishInternalSession2), or do a fresh interactive login (loginWithDmm). Once a
 * session exists, fetchOlgId requests the id, and finishWithResult puts the response body into the
 * "token" extra. The failure paths build letter-prefixed messages: "A" for child activity results,
 * "B" for session publishing and "C" for the id fetch. The useLocalCredentials field is shared by
 * the callbacks; loginWithDmm clears it, so errors fall back to an interactive login only while it
 * is still true.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.dmm.android.sdk.olgid.DmmConfigureCallback;
import com.dmm.android.sdk.olgid.DmmGetOlgIdCallback;
import com.dmm.android.sdk.olgid.DmmGetOlgIdProgress;
import com.dmm.android.sdk.olgid.DmmOlgId;
import com.dmm.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.dmm.android.sdk.olgid.DmmOlgIdResult;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.ViewUtil;

public class DMMLoginActivity extends Activity {

    /**
     * Reads back the "error_msg" extra that finishWithError sets. Returns null when the result
     * intent is null.
     */
    public static String getErrorMsg(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getStringExtra("error_msg");
    }

    /**
     * Reads back the "token" extra that finishWithResult sets only after a successful id fetch.
     * Returns null for a null intent or for an error result, which carries no token.
     */
    public static String getLoginToken(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getStringExtra("token");
    }

    /**
     * Launches this activity with request code 0. The flag is later read by startLogin to decide
     * whether stored credentials are tried before an interactive login. The caller's requested
     * orientation travels along as an extra.
     */
    public static void login(Activity activity, boolean useLocalCredentials) {
        Intent intent = new Intent();
        intent.putExtra("loginUseLocalCredentials", useLocalCredentials);
        intent.putExtra("activity_orientation", activity.getRequestedOrientation());
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setFlags(0);
        intent.setClass(activity, DMMLoginActivity.class);

        activity.startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are handled; a result with any other request code is
        // ignored and the activity stays open.
        if(975914 == requestCode || 374016 == requestCode) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK, code 374016 goes straight to the id fetch. Code 975914 first
                // publishes the internal session, whose success path then fetches the id.
                if(374016 == requestCode) {
                    fetchOlgId();
                }
                else {
                    publishInternalSession2();
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                // A cancelled child activity ends this one with an empty message, unlike the coded
                // messages built below.
                finishWithError("");
            }
            else if (238499 == resultCode)
            {
                // The message starts with "A" and appends "code - " and "message - " when each is
                // present. For example, error_code 12 and error_message "x" give "A12 - x - ", and
                // an empty bundle gives just "A".
                StringBuilder strBuilder = new StringBuilder("A");
                String errCode = null;
                Bundle bundle = data == null ? null : data.getExtras();
                if (bundle != null) {
                    if(bundle.containsKey("error_code")){
                        // The code may be stored as an int or a string; the string read is
                        // attempted only if getInt throws.
                        try {
                            errCode = String.valueOf(bundle.getInt("error_code"));
                        }
                        catch(Exception e){
                            try{
                                errCode = bundle.getString("error_code");
                            }catch(Exception be){}
                        }
                        if(!TextUtils.isEmpty(errCode)){
                            strBuilder.append(errCode);
                            strBuilder.append(" - ");
                        }
                    }
                    if(bundle.containsKey("error_message")){
                        String erroMsg = bundle.getString("error_message");
                        if(!TextUtils.isEmpty(erroMsg)){
                            strBuilder.append(erroMsg);
                            strBuilder.append(" - ");
                        }
                    }
                }
                LogUtil2.Logger.log("message:" + strBuilder.toString());
                finishWithError(strBuilder.toString());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the SDK locale after a configuration change, so the loading screen keeps the
        // chosen language.
        NetworkUtil.applyLocale(DMMLoginActivity.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // A transparent background lets only the loading layout show over the calling screen.
        if( window!= null)
            window.setBackgroundDrawable(new ColorDrawable(0));
        this.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        NetworkUtil.applyLocale(DMMLoginActivity.this);
        try {
            // An immersive-mode failure is swallowed so that it cannot stop the login.
            ViewUtil.enableImmersiveMode(window);
        } catch (Throwable e) {
        }
        final Intent intent = this.getIntent();
        // Without a launch intent there is no credentials flag to read, so the activity ends with
        // an empty error.
        if(intent == null) {
            finishWithError("");
            return;
        }

        // The SDK is configured before any session or id call; startLogin runs only from
        // onSuccess.
        DmmOlgId.getInstance().configure(new DmmConfigureCallback() {
            @Override
            public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult result) {
                startLogin(intent);
            }

            @Override
            public void onCancel(DmmOlgId dmmOlgId) {
                finishWithError("login cancel");
            }

            @Override
            public void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {
                // The failure message is the error kind's name, or "login failed" when no result
                // is given.
                finishWithError(result != null ? String.valueOf(result.getErrorKind().toString()) : "login failed");
            }
        });

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            ViewUtil.enableImmersiveMode(this.getWindow());
        } catch (Throwable e) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            try {
                ViewUtil.enableImmersiveMode(this.getWindow());
            } catch (Throwable e) {
                LogUtil2.Logger.logError(e);
            }
        }
    }

    private void publishInternalSession2() {
        // Publishes a session from locally stored credentials; on success the flow continues with
        // the id fetch.
        DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {
            @Override
            public void onSuccess(DmmOlgId dmmOlgId, Kind kind) {
                fetchOlgId();
            }

            @Override
            public void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorCode, String errorMessage) {
                // API failures end as "B" + code + "-" + message; for example, code 401 and
                // message "expired" give "B401-expired".
                finishWithError("B" + errorCode + "-" + errorMessage);
            }

            private boolean handleErrorKind(ErrorKind errorKind) {
                // While the flag is still true, REQUIRE_LOGIN or ACCESS_TOKEN_EXPIRED switch to an
                // interactive login. loginWithDmm clears the flag, so this fallback happens at
                // most once.
                if (useLocalCredentials && errorKind != null)
                    switch (errorKind) {
                        case REQUIRE_LOGIN:
                        case ACCESS_TOKEN_EXPIRED:
                            loginWithDmm();
                            return true;
                    }
                return false;
            }

            @Override
            public void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind) {
                if (handleErrorKind(errorKind)) {
                    return;
                }
                StringBuilder builder = new StringBuilder("B");
                if (errorKind != null) {
                    // Any other kind ends as "B" plus the kind's ordinal, or "B-1" when the kind
                    // is null.
                    builder.append(errorKind.ordinal());
                }
                else {
                    builder.append("-1");
                }
                finishWithError(builder.toString());
            }
        });
    }

    private void fetchOlgId() {
        // Requests the id with the option held in the session state. The five error kinds below
        // fall back to an interactive login, under the same one-time flag rule as the session
        // step.
        DmmOlgId.getInstance().getOlgId(new DmmGetOlgIdCallback() {


            private boolean handleResult(DmmOlgIdResult result) {
                DmmOlgIdResult.ErrorKind errorKind = result != null ? result.getErrorKind() : null;
                if (useLocalCredentials && errorKind != null) {
                    switch (errorKind) {
                        case RequireLogin:
                        case AccessTokenExpired:
                        case NotPublishedIntSession:
                        case CheckUserError:
                        case OlgIdValidityError:
                            loginWithDmm();
                            return true;
                    }
                }
                // error code 2000: the user profile still has to be registered
                else if (DmmOlgIdResult.ErrorKind.CheckUserError == errorKind &&
                         result != null &&
                         2000 == result.getErrorCode()) {
                    // A true return from registerProfile leaves the activity open instead of
                    // finishing; false falls through to the "C" error.
                    return DmmOlgId.getInstance().registerProfile(DMMLoginActivity.this);
                }
                return false;
            }

            @Override
            public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult result) {
                finishWithResult(result);
            }

            @Override
            public void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {
                if (handleResult(result)) {
                    return;
                }
                // The message is "C", then the kind's ordinal and "-" when the kind is known, then
                // the numeric code. For example, ordinal 3 with code 2000 gives "C3-2000", and a
                // null result gives just "C".
                StringBuilder builder = new StringBuilder("C");
                if (result != null) {
                    DmmOlgIdResult.ErrorKind errorKind = result.getErrorKind();
                    if (errorKind != null) {
                        builder.append(errorKind.ordinal()).append("-");
                    }
                    builder.append(result.getErrorCode());
                }
                finishWithError(builder.toString());
            }

            @Override
            public void onCancel(DmmOlgId dmmOlgId) {
                finishWithError("");
            }

        }, SdkContext.getSessionState().getOlgIdOption());
    }

    private void startLogin(Intent intent) {
        // Stored in a field because later SDK callbacks read it to decide whether an error may
        // fall back to an interactive login.
        useLocalCredentials = intent.getBooleanExtra("loginUseLocalCredentials", false);
        if (useLocalCredentials) {
            publishInternalSession2();
        }
        else {
            loginWithDmm();
        }
    }

    private boolean useLocalCredentials;

    private void loginWithDmm() {
        // Clearing the flag first stops later failures from re-entering this method through the
        // error handlers.
        useLocalCredentials = false;
        DmmOlgId.getInstance().logout();
        // When login() returns false, the flow publishes the internal session directly instead of
        // waiting for an activity result.
        if (!DmmOlgId.getInstance().login(DMMLoginActivity.this)) {
            publishInternalSession2();
        }
    }

    private void finishWithResult(DmmOlgIdResult result) {
        // Only a successful result yields a token, taken from the callback response body as a
        // string; anything else ends with an empty error.
        if (null != result &&  result.isSuccess()) {
            Intent data = new Intent();
            data.putExtra("token", result.getCallbackResponseBody().toString());
            this.setResult(RESULT_OK, data);
            this.finish();
        }
        else {
          finishWithError("");
        }
    }

    private void finishWithError(String errorMsg) {
        Intent data = new Intent();
        data.putExtra("error_msg", errorMsg);
        // Errors always use RESULT_CANCELED, so callers can tell outcomes apart only by the
        // "error_msg" text, which is empty for cancels and some failures.
        this.setResult(RESULT_CANCELED, data);
        this.finish();
    }

}
