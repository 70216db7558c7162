/*
 * Runs a browser-based channel login inside a host activity. Launcher.login registers a callback
 * in the static list and starts the stub activity with type 1. onCreate reads the game id and
 * login type, then sets state to Init. checkAndAdvance moves the flow forward only while the
 * activity is resumed and focused. From Init it runs a ChannelTask whose result supplies a login
 * code and a URL, which is opened in a browser. When focus comes back with state Login,
 * finishWithResult sets a result carrying login_code, notifies and clears every registered
 * callback, and closes the activity. saveState and restoreState keep the game id, code and state
 * across recreation.
 */
package com.netease.mpay.oversea.thirdapi.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.BrowserLauncher;
import com.netease.mpay.oversea.MpayActivityStub;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.account.model.StringPair;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.thirdapi.ApiBase;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.login.task2.ChannelTask;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class LoginActivity extends ApiBase {
    /**
     * Static and shared by every launch. Each finish call notifies the whole list and then empties
     * it.
     */
    static ArrayList<LoginCallback> callbacks = new ArrayList<>();

    protected Activity activity;
    boolean windowFocused = false;
    /**
     * Starts as true, so the first focus gain can advance the flow even before onResume runs.
     */
    boolean resumed = true;

    private String gameId;
    private String loginCode;
    private LoginType loginType;
    private LoginState state = LoginState.None;

    /**
     * The state becomes Finish before the isFinishing check. A second finish call therefore
     * returns early and leaves the callbacks alone.
     */
    private synchronized void finishWithError(String message) {
        state = LoginState.Finish;
        if (activity.isFinishing())
            return;

        Intent result = new Intent();
        // The result is RESULT_OK with type 2 even on error. Only callbacks learn of a failure,
        // and "msg" is included only when the message is non-empty.
        result.putExtra("type", 2);
        result.putExtra("login_code", loginCode);
        if (!TextUtils.isEmpty(message)) {
            result.putExtra("msg", message);
        }
        activity.setResult(Activity.RESULT_OK, result);
        try {
            if(callbacks != null) {
                    for (LoginCallback callback : callbacks) {
                        callback.onFailed(message);
                    }
                    callbacks.clear();
            }
        } catch (Exception e) {
            if(callbacks != null) callbacks.clear();
        } finally {
            activity.finish();
        }
    }

    private synchronized void finishWithResult() {
        state = LoginState.Finish;
        if (activity.isFinishing())
            return;

        Intent result = new Intent();
        result.putExtra("type", 2);
        result.putExtra("login_code", loginCode);
        activity.setResult(Activity.RESULT_OK, result);
        try {
            if(callbacks != null) {
                    for (LoginCallback callback : callbacks) {
                        callback.onSuccess(loginCode);
                    }
                    callbacks.clear();
            }
        } catch (Exception e) {
            if(callbacks != null) callbacks.clear();
        } finally {
            activity.finish();
        }
    }

    // Advances the login flow only while the activity is both resumed and focused
    private synchronized void checkAndAdvance() {
        if (!resumed || !windowFocused)
            return;

        if (state == LoginState.Init) {
            startLoginRequest();
        } else if (state == LoginState.Login) {
            finishWithResult();
        } else if (state == LoginState.None || state == LoginState.Finish) {
            finishWithResult();
        }
    }

    private synchronized void reset() {
        // loginCode is not cleared here, only the game id and the state.
        gameId = null;
        state = LoginState.None;
    }

    private synchronized void startLoginRequest() {
        // Setting Start first keeps later focus or resume events from starting a second task,
        // because checkAndAdvance acts only on Init.
        state = LoginState.Start;

        ChannelTask task = new ChannelTask(activity, gameId, loginType, new ApiCallback<StringPair>() {
            @Override
            public void onSuccess(StringPair initParams) {
                // The key becomes the login code and the value the URL. If either is empty, the
                // flow ends with an error that has no message.
                if (initParams == null || TextUtils.isEmpty(initParams.key) || TextUtils.isEmpty(initParams.value)) {
                    finishWithError(null);
                } else {
                    loginCode = initParams.key;
                    openLoginUrl(initParams.value);
                }
            }
            @Override
            public void onError(int errorCode, ErrorInfo error) {
                finishWithError(error != null ? error.message : null);
            }
        });
        task.execute();
    }

    /**
     * Loads the class by name and calls its no-argument constructor. It returns null on any
     * failure, including a class that is not a LoginActivity.
     */
    public static LoginActivity createInstance(String className) {
        LoginActivity instance = null;
        try {
            Class clazz = Class.forName(className);
            Constructor constructor = clazz.getDeclaredConstructor();
            instance = (LoginActivity) constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void restoreState(Bundle savedInstanceState) {
        try {
            gameId = savedInstanceState.getString("game_id");
            // Without a saved game id the flow cannot continue, so it ends with an error.
            if (TextUtils.isEmpty(gameId)) {
                finishWithError(null);
                return;
            }

            loginCode = savedInstanceState.getString("code");

            int status = savedInstanceState.getInt("status", 0);
            // Integers map to LoginState in declaration order, matching the ordinal written by
            // saveState. For example, a saved 3 comes back as Login. Unknown values fall back to
            // None.
            switch (status) {
                case 0:
                    state = LoginState.None;
                    break;
                case 1:
                    state = LoginState.Init;
                    break;
                case 2:
                    state = LoginState.Start;
                    break;
                case 3:
                    state = LoginState.Login;
                    break;
                case 4:
                    state = LoginState.Finish;
                    break;
                default:
                    state = LoginState.None;
            }
        } catch (Exception e) {
            // Any read failure resets everything, so the next advance finishes with a result
            // instead of resuming.
            gameId = null;
            loginCode = null;
            state = LoginState.None;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        activity.setContentView(R.layout.netease_mpay_oversea__loading_layout);

        LogUtil2.Logger.log("uri:" + activity.getIntent().getDataString());
        if (savedInstanceState == null) {
            // read game data from intent
            Intent intent = activity.getIntent();
            if (intent == null) {
                finishWithError(null);
                return;
            }
            int startType = intent.getIntExtra("type", -1);
            LogUtil2.Logger.log("uri:" + intent.getDataString());
            // Type 1 marks a fresh launch from Launcher. It needs a game id and a known login
            // type, and the request starts on the next resumed-and-focused check. Any other type
            // finishes at once.
            if (startType == 1) {
                gameId = intent.getStringExtra("game_id");
                int loginType = intent.getIntExtra("login_type", LoginType.UNKNOWN.getCode());
                this.loginType = LoginType.fromCode(loginType);
                if (TextUtils.isEmpty(gameId) || this.loginType == LoginType.UNKNOWN) {
                    finishWithError(null);
                    return;
                }
                state = LoginState.Init;
            } else {
                finishWithResult();
            }
        } else {
            // else restore saved state
            restoreState(savedInstanceState);
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil2.Logger.log("uri:" + activity.getIntent().getDataString());
        // Focus returning after the browser closes is what usually moves a Login state to
        // finishWithResult.
        windowFocused = hasFocus;
        checkAndAdvance();
    }

    @Override
    public void onResume() {
        resumed = true;
        checkAndAdvance();
    }

    @Override
    public void onPause() {
        // While paused, focus changes cannot advance the flow.
        resumed = false;
    }

    @Override
    public void release() {
        reset();
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed. It advances the flow instead, so in state Login it finishes
        // with the login code.
        checkAndAdvance();
        return true;
    }

    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putString("game_id", gameId);
            outState.putString("code", loginCode);
            // Stores the ordinal. Reordering LoginState would change what restoreState decodes.
            outState.putInt("status", state.ordinal());
        }
    }

    private synchronized void openLoginUrl(String loginUrl) {
        // A response that arrives after the flow has left Start, for example after an error
        // finish, is ignored. An empty URL also returns and leaves the state at Start.
        if (state != LoginState.Start) {
            return;
        }

        if (TextUtils.isEmpty(loginUrl)) {
            return;
        }

        BrowserLauncher launcher = new BrowserLauncher(loginUrl);
        // BrowserLauncher is tried first. If it fails, a plain ACTION_VIEW intent is used, and if
        // no app can open that, the flow ends with the no-browser error message.
        if (launcher.launchBrowser(activity)) {
            state = LoginState.Login;
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(loginUrl));

            try {
                activity.startActivity(intent);
                state = LoginState.Login;
            } catch (Exception e) {
                state = LoginState.Finish;
                finishWithError(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_error_no_browser));
            }
        }
    }

    protected static void startStubActivity(Activity activity, Class receiverClass, Intent intent, int requestCode) {
        // The intent is redirected to MpayActivityStub, and the receiver class name goes under
        // "class_name".
        intent.setClass(activity, MpayActivityStub.class);
        intent.putExtra("class_name", receiverClass.getName());
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Launcher {
        private static void launchLogin(Activity activity, String gameId, LoginType loginType) {
            Intent intent = new Intent();
            intent.putExtra("game_id", gameId);
            // Type 1 is the value onCreate checks for a fresh login. Request code 101 is used for
            // the stub activity.
            intent.putExtra("type", 1);
            intent.putExtra("login_type", loginType.getCode());
            startStubActivity(activity, LoginActivity.class, intent, 101);
        }

        /**
         * Null callbacks are dropped. Others are added to the shared list before launch, so they
         * are in place when the flow finishes.
         */
        private static void addCallback(LoginCallback callback) {
            if(callback == null) return;
            callbacks.add(callback);
        }

        public void login(Activity activity, String gameId, LoginType loginType, LoginCallback callback){
            addCallback(callback);
            launchLogin(activity, gameId, loginType);
        }
    }
}
