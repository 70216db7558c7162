/*
 * Gets a Trident access token and user key inside a TridentActivity. It runs one of three modes
 * chosen by the "type" extra: refresh (1), login (2) or verify (3), launched through the static
 * helpers refresh, login and checkCredential. Each mode first runs SdkInitializer, whose
 * InitCallback starts the next step: reuse a current authorization, refresh it, verify the token,
 * or sign out and sign in with the LINE provider. These flows end through finishWithToken or
 * finishWithError. Both set the activity result and also notify LineGameLoginProvider.dispatcher
 * before finishing. The useLocalCredentials field, read in onCreate, decides whether the sign-in
 * flow may reuse a cached authorization.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.linecorp.trident.android.TridentNative;
import com.linecorp.trident.android.binding.AuthManager;
import com.linecorp.trident.android.binding.AuthProvider;
import com.linecorp.trident.android.binding.CallBackListener2;
import com.linecorp.trident.android.binding.DebugLevel;
import com.linecorp.trident.android.binding.Error;
import com.linecorp.trident.android.binding.Phase;
import com.linecorp.trident.android.binding.TridentActivity;
import com.linecorp.trident.android.binding.TridentConfiguration;
import com.linecorp.trident.android.binding.TridentLanguage;
import com.linecorp.trident.android.binding.TridentSDK;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class LineGameLoginActivity extends TridentActivity {

    /**
     * Keys of the result intent. Error code and message come with RESULT_CANCELED, and uid and
     * token come with RESULT_OK.
     */
    public static final String RESULT_ERROR_CODE = "error_code";
    public static final String RESULT_ERROR_MSG = "error_msg";
    public static final String RESULT_TOKEN = "token";
    public static final String RESULT_UID = "uid";
    /**
     * The single error code this class reports. It is used for init failures, an authorization
     * already in progress, empty tokens and SDK errors alike.
     */
    public static final int LOGIN_FAILED = 101;
    /**
     * Set from the launch intent in onCreate and read later by startSignInOrOutFlow's init
     * callback.
     */
    private boolean useLocalCredentials = false;

    /**
     * Loads the native modules and initializes TridentSDK, reporting the outcome through
     * InitCallback. The initialized field records the latest outcome for this instance only; each
     * flow creates a new instance.
     */
    public static class SdkInitializer {

        private boolean initialized = false;

        /**
         * The app id comes from manifest meta-data; it is null when the key is absent or the
         * package info cannot be read.
         */
        private static String getAppId(Context context) {
            return getMetaDataString(context, "com.netease.mpay.oversea.line.game.appid");

        }

        /**
         * Reads the application's manifest meta-data. Non-string values go through String.valueOf,
         * so a numeric app id still comes back as text.
         */
        private static String getMetaDataString(Context context, String key) {
            ApplicationInfo appInfo;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (Exception e) {
                return null;
            }
            // A missing key returns null rather than the string "null".
            Object value = appInfo.metaData.get(key);
            if (value == null) {
                return null;
            }
            return String.valueOf(value);
        }

        /**
         * Matches the exact enum name; null or unknown names fall back to ReleasePhase.
         */
        private static Phase parsePhase(String phaseName) {
            for (Phase phase : Phase.values()) {
                if (phase.name().equals(phaseName)) {
                    return phase;
                }
            }
            return Phase.ReleasePhase;
        }

        /**
         * This activity class skips native loading and reports success. Any other activity is
         * first registered with TridentSDK.setActivity, and a loading exception is reported as
         * false.
         */
        static boolean loadNativeModules(Activity activity) {
            if (activity instanceof LineGameLoginActivity) {
                return true;
            }

            TridentSDK.setActivity(activity);

            boolean result;
            try {
                result = TridentNative.loadNativeModules();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        /**
         * Steps run in this order: native modules, then a configuration built from manifest
         * meta-data and the current game language, then SDK initialize unless the SDK is already
         * initialized. Early outcomes reach the callback on the calling thread, while the
         * initialize outcome is posted to the UI thread.
         */
        public void initialize2(final Activity activity, final InitCallback callback) {
            this.initialized = loadNativeModules(activity);
            // With a callback present, a failed native load is reported at once and nothing else
            // runs.
            if (!initialized && callback != null) {
                callback.onInitResult(initialized);
                return;
            }
            try {
                // The phase name comes from manifest meta-data; parsePhase turns a missing or
                // unknown name into ReleasePhase.
                String phaseString = activity.getApplicationContext().getPackageManager()
                        .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.linecorp.trident.sdk.Phase");
                Phase phase = parsePhase(phaseString);
                String appId = getAppId(activity);
                TridentConfiguration configuration = new TridentConfiguration(appId);
                configuration.setDebugLevel(DebugLevel.DebugLevelTrace);
                configuration.setApplicationPhase(phase);
                configuration.setApplicationIdentifier(appId);
                TridentLanguage language = resolveLanguage();
                configuration.setUILanguage(language);
                // An SDK that is already initialized reports success without calling initialize
                // again.
                if (TridentSDK.getInstance().isInitialized()) {
                    this.initialized = true;
                    if (callback != null) {
                        callback.onInitResult(true);
                    }
                    return;
                }

                Vector<TridentConfiguration> configurationList = new Vector<TridentConfiguration>();
                configurationList.add(configuration);

                // The configuration goes in a one-element Vector because initialize takes a list.
                TridentSDK.getInstance().initialize(configurationList, new CallBackListener2<Boolean, Error>() {
                    @Override
                    public void onCallback(final Boolean result, Error error) {
                        // The SDK's result is recorded before the callback is posted to the UI
                        // thread, because the flows' callbacks go on to finish the activity.
                        SdkInitializer.this.initialized = result;
                        if (callback != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onInitResult(result);
                                }
                            });
                        }
                    }
                });
                // Returning here means the report below runs only after one of the exceptions.
                return;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                this.initialized = false;
            } catch (Exception e) {
                e.printStackTrace();
                this.initialized = false;
            }

            // Reached only after configuration threw, so the callback receives false.
            if (callback != null) {
                callback.onInitResult(this.initialized);
            }
        }

        /**
         * Maps the game language to a Trident UI language. ZH_HK and ZH_TW share Traditional
         * Chinese, and any language without a case falls back to English.
         */
        private TridentLanguage resolveLanguage() {
            GameLanguage lang = SdkContext.getInstance().getLanguage();
            switch (lang) {
                case EN:
                    return TridentLanguage.TridentEnglish;
                case ES:
                    return TridentLanguage.TridentSpanish;
                case DE:
                    return TridentLanguage.TridentDeutsch;
                case JA:
                    return TridentLanguage.TridentJapanese;
                case KO:
                    return TridentLanguage.TridentKorean;
                case PT:
                    return TridentLanguage.TridentPortuguese;
                case VI:
                    return TridentLanguage.TridentVietnamese;
                case TH:
                    return TridentLanguage.TridentThai;
                case IN:
                    return TridentLanguage.TridentIndonesian;
                case ZH_CN:
                    return TridentLanguage.TridentChineseSimplified;
                case ZH_HK:
                case ZH_TW:
                    return TridentLanguage.TridentChineseTraditional;
                case RU:
                case TR:
                case HI:
                    // These three languages have no built-in Trident value and are passed as the
                    // user-defined language.
                    return TridentLanguage.TridentUserDefinedLanguage;

                default:
                    return TridentLanguage.TridentEnglish;
            }
        }

    }

    /**
     * Receives the init outcome; initialize2 may call it synchronously or later on the UI thread.
     */
    public interface InitCallback {
        void onInitResult(boolean success);
    }

    /**
     * Its two methods take the same arguments that finishWithToken and finishWithError pass to
     * LineGameLoginProvider.dispatcher.
     */
    public interface LoginCallback {

        void onLoginSuccess(String uid, String token, Set<String> permissions);

        void onLoginError(int errorCode, String errorMsg);
    }


    /**
     * Refresh mode does not consult useLocalCredentials. It reuses a current authorization when
     * one exists, and otherwise asks the SDK to refresh it.
     */
    private void startRefreshFlow() {
        new SdkInitializer().initialize2(this, new InitCallback() {
            @Override
            public void onInitResult(boolean success) {
                Log.d("line game","init:"+success);
                if (!success) {
                    finishWithError(LOGIN_FAILED, "");
                } else {
                    // A current authorization with a non-empty token finishes at once, even when
                    // the uid is empty. An empty token falls through to the refresh below.
                    boolean isCredentialValid = AuthManager.getInstance().isAuthorized();
                    if(isCredentialValid) {
                        String token = AuthManager.getInstance().getAccessToken();
                        String uid = AuthManager.getInstance().getUserKey();
                        final Set<String> permissionSet = new HashSet<String>(AuthManager.getInstance().getPermissions());
                        Log.d("line game", "Line Game:onSuccess, uid:"+uid);
                        if (!TextUtils.isEmpty(token)) {
                            finishWithToken(uid, token, permissionSet);
                            return;
                        }
                    }

                    // When an authorization is already running, no second request is made; the
                    // flow ends with LOGIN_FAILED.
                    if (AuthManager.getInstance().isAuthorizing()) {
                        finishWithError(LOGIN_FAILED, "");
                        return;
                    }
                    // On success, both token and uid must be non-empty. A failure passes the SDK
                    // message on, or "" when no error object is given.
                    AuthManager.getInstance().refreshFromTermExpiresTime(new CallBackListener2<Boolean, Error>(){

                        @Override
                        public void onCallback(Boolean result, Error error) {
                            if (result) {
                                String token = AuthManager.getInstance().getAccessToken();
                                String uid = AuthManager.getInstance().getUserKey();
                                final Set<String> permissionSet = new HashSet<String>(AuthManager.getInstance().getPermissions());
                                Log.d("line game", "Line Game:onSuccess, uid:"+uid);
                                // Each successful refresh is tracked before the token and uid are
                                // checked.
                                MCountTracker.getInstance().logLineGame(uid, token, "refresh", 0, "");
                                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
                                    finishWithToken(uid, token, permissionSet);
                                } else {
                                    finishWithError(LOGIN_FAILED, "");
                                }
                            } else {
                                // The SDK error code is tracked, or LOGIN_FAILED when the error
                                // object is null.
                                MCountTracker.getInstance().logLineGame("", "", "refresh", error != null ? error.getCode() : LOGIN_FAILED,  error != null ? error.getMessage() : "");
                                Log.d("line game", "Line Game:onFailure:" + (error != null ? error.getMessage() : "unknown"));
                                finishWithError(LOGIN_FAILED, error != null ? error.getMessage() : "");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Type 3 selects verify mode; no credentials flag is passed, so the field keeps its false
     * default.
     */
    public static void checkCredential(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("type", 3);
        launchLoginActivity(activity, intent);
    }

    /**
     * Verify mode checks the current token with AuthManager.verifyToken and never starts a
     * sign-in. Every failure ends with an empty message.
     */
    private void startVerifyFlow() {
        new SdkInitializer().initialize2(this, new InitCallback() {
            @Override
            public void onInitResult(boolean success) {
                Log.d("line game","init:"+success);
                if (!success) {
                    finishWithError(LOGIN_FAILED, "");
                } else {
                    // Success still requires both token and uid to be non-empty before a token is
                    // returned.
                    AuthManager.getInstance().verifyToken(new CallBackListener2<Boolean, Error>() {
                        @Override
                        public void onCallback(Boolean result, Error error) {
                            if (result) {
                                String token = AuthManager.getInstance().getAccessToken();
                                String uid = AuthManager.getInstance().getUserKey();
                                final Set<String> permissionSet = new HashSet<String>(AuthManager.getInstance().getPermissions());
                                MCountTracker.getInstance().logLineGame(uid, token, "verify", 0, "");
                                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
                                    finishWithToken(uid, token, permissionSet);
                                } else {
                                    finishWithError(LOGIN_FAILED, "");
                                }
                            } else {
                                MCountTracker.getInstance().logLineGame("", "", "refresh", error != null ? error.getCode() : LOGIN_FAILED,  error != null ? error.getMessage() : "");
                                finishWithError(LOGIN_FAILED, "");
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Type 2 selects the sign-in flow, which honours the credentials flag.
     */
    public static void login(Activity activity, boolean useLocalCredentials) {
        Intent intent = new Intent();
        intent.putExtra("loginUseLocalCredentials", useLocalCredentials);
        intent.putExtra("type", 2);
        launchLoginActivity(activity, intent);
    }

    /**
     * Type 1 selects refresh mode. The flag is stored in the intent, but refresh mode does not
     * read it.
     */
    public static void refresh(Activity activity, boolean useLocalCredentials) {
        Intent intent = new Intent();
        intent.putExtra("loginUseLocalCredentials", useLocalCredentials);
        intent.putExtra("type", 1);
        launchLoginActivity(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An orientation setting of 3 leaves the orientation alone. Any other value is applied,
        // and failures are ignored.
        int orientation = SdkContext.getSettings().getOrientation();
        if(orientation != 3) {
            try {
                this.setRequestedOrientation(SdkContext.getSettings().getOrientation());
            }
            catch(Throwable e) {
            }
        }

        Window window = this.getWindow();

        if( window!= null)
            window.setBackgroundDrawable(new ColorDrawable(0));
        this.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        NetworkUtil.applyLocale(this);
        try {
            ViewUtil.enableImmersiveMode(window);
        } catch (Throwable e) {
        }

        final Intent intent = this.getIntent();
        // Without a launch intent the activity finishes with no result set and no dispatcher call.
        if(intent == null) {
            finish();
            return;
        }

        // Read before any flow starts, because the sign-in flow's init callback relies on it.
        useLocalCredentials = intent.getBooleanExtra("loginUseLocalCredentials", false);
        // type: 1 = refresh, 2 = login, 3 = verify
        int loginType = intent.getIntExtra("type", 1);
        // A missing type defaults to 1 (refresh). An unknown type finishes with no result and no
        // dispatcher call.
        switch (loginType) {
            case 2:
                startSignInOrOutFlow();
                break;
            case 1:
                startRefreshFlow();
                break;
            case 3:
                startVerifyFlow();
                break;
            default:
                finish();
        }
    }

    /**
     * With local credentials, a current authorization with a non-empty token is reused. Otherwise,
     * unless an authorization is in progress, the flow signs in with the LINE provider; without
     * local credentials it signs out first so that the sign-in starts from no session.
     */
    private void startSignInOrOutFlow() {
        new SdkInitializer().initialize2(this, new InitCallback() {
            @Override
            public void onInitResult(boolean success) {
                Log.d("line game","init:"+success);
                if (!success) {
                    finishWithError(LOGIN_FAILED, "");
                    return;
                }
                // Skipping this block when the flag is false means a cached authorization is never
                // reused for a forced sign-in.
                if (useLocalCredentials) {
                    boolean isCredentialValid = AuthManager.getInstance().isAuthorized();

                    if(isCredentialValid) {
                        String token = AuthManager.getInstance().getAccessToken();
                        String uid = AuthManager.getInstance().getUserKey();
                        final Set<String> permissionSet = new HashSet<String>(AuthManager.getInstance().getPermissions());
                        Log.d("line game", "Line Game:onSuccess, uid:"+uid);
                        if (!TextUtils.isEmpty(token)) {
                            finishWithToken(uid, token, permissionSet);
                            return;
                        }
                    }
                }

                // A running authorization blocks a second sign-in, and the flow ends with
                // LOGIN_FAILED.
                if (AuthManager.getInstance().isAuthorizing()) {
                    finishWithError(LOGIN_FAILED, "");
                    return;
                }

                if (!useLocalCredentials) {
                    // The sign-out result is ignored; sign-in proceeds whether or not sign-out
                    // succeeded.
                    AuthManager.getInstance().signOut(new CallBackListener2<Boolean, Error>() {

                        @Override
                        public void onCallback(Boolean result, Error error) {
                            signInWithLine();
                        }
                    });
                }
                else {
                    signInWithLine();
                }
            }
        });
    }

    /**
     * All three modes share request code 0, and each adds the caller's requested orientation as an
     * extra.
     */
    private static void launchLoginActivity(Activity activity, Intent intent) {
        intent.putExtra("activity_orientation", activity.getRequestedOrientation());
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setClass(activity, LineGameLoginActivity.class);

        activity.startActivityForResult(intent, 0);
    }


    /**
     * Signs in with the LINE provider and tracks each outcome under "login".
     */
    private void signInWithLine() {
        AuthManager.getInstance().signIn(AuthProvider.AuthProviderLINE, new CallBackListener2<Boolean, Error>() {
            @Override
            public void onCallback(Boolean result, Error error) {
                if (result) {
                    String token = AuthManager.getInstance().getAccessToken();
                    String uid = AuthManager.getInstance().getUserKey();
                    final Set<String> permissionSet = new HashSet<String>(AuthManager.getInstance().getPermissions());
                    Log.d("line game", "Line Game:onSuccess, uid:"+uid);
                    MCountTracker.getInstance().logLineGame(uid, token, "login", 0, "");
                    // A reported success still fails when token or uid is empty.
                    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
                        finishWithToken(uid, token, permissionSet);
                    }
                    else {
                        // Here the SDK reported success, so the message is usually "" unless an
                        // error object came with it.
                        finishWithError(LOGIN_FAILED, error != null ? error.getMessage() : "");
                    }
                }
                else {
                    Log.d("line game", "Line Game:onFailure:" + (error != null ? error.getMessage() : "unknown"));
                    MCountTracker.getInstance().logLineGame("", "", "login", error != null ? error.getCode() : LOGIN_FAILED,  error != null ? error.getMessage() : "");
                    finishWithError(LOGIN_FAILED, error != null ? error.getMessage() : "");
                }
            }
        });
    }

    /**
     * Back presses are ignored, so the activity ends only through a flow's finish call.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The uid and token go into the result intent, while the permissions reach only the
     * dispatcher.
     */
    private void finishWithToken(String uid, String access_token, Set<String> grantedPermissions) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_UID, uid);
        intent.putExtra(RESULT_TOKEN, access_token);
        this.setResult(Activity.RESULT_OK, intent);
        // The dispatcher is notified before finish, so it receives the outcome as well as the
        // activity result.
        LineGameLoginProvider.dispatcher.onLoginSuccess(uid, access_token, grantedPermissions);
        this.finish();
    }


    /**
     * Errors set RESULT_CANCELED with code and message and pass the same pair to the dispatcher
     * before finishing.
     */
    private void finishWithError(int errorCode, String errorMsg) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_ERROR_CODE, errorCode);
        intent.putExtra(RESULT_ERROR_MSG, errorMsg);
        this.setResult(Activity.RESULT_CANCELED, intent);
        LineGameLoginProvider.dispatcher.onLoginError(errorCode, errorMsg);
        this.finish();
    }
}
