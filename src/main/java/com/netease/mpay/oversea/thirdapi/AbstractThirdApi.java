/*
 * Base class for third-party login channels. A subclass supplies startLogin, startSilentLogin and
 * getChannel, and reports results through the shared callback field; that callback logs counters
 * and traces, then passes the result to the caller's LoginCallback. login and loginDirect store
 * the caller's listener and fire onLoading before starting the channel flow. Success is always
 * posted to the main looper. Failure is delivered directly when already on the main thread and
 * posted otherwise. createParamsFor delegates to createParams2, which subclasses override to build
 * request parameters; the default returns an empty list.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.ApiBase;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.Set;

public abstract class AbstractThirdApi extends ApiBase implements LoginStarter {
    /**
     * Defaults to LOGIN and is replaced by setLoginType. Every callback branch tags its counters
     * with loginType.tag and tests it with isGeneralFlow.
     */
    protected com.netease.mpay.oversea.platform.LoginType loginType = com.netease.mpay.oversea.platform.LoginType.LOGIN;
    protected LoginCallback listener;
    /**
     * Built during field initialization, before any subclass constructor body runs, so an override
     * of createCallback cannot rely on subclass fields set in a constructor.
     */
    protected ThirdPartyCallback callback = createCallback();
    /**
     * Logs the uid, then posts the listener call to the main looper even on the main thread, so
     * onSuccess runs after the current message finishes; a null listener only logs.
     */
    public static void notifySuccess(final String uid, final String token, final Set<String> scopeSet, final LoginCallback listener) {
        Logger.log("Api login Success. uid=" + uid);
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(uid, token, scopeSet);
                }
            });
        }
    }


    public ThirdPartyCallback createCallback(){
        return new ThirdPartyCallback() {
            @Override
            public void onLoading() {
                LoginType type = getChannel();
                MCountTracker encodeCountTracker = MCountTracker.getInstance();
                encodeCountTracker.logThirdApp(loginType.tag, type);
                // The start trace needs both a general-flow login type and a selectable channel,
                // while the counter above is logged for every channel.
                if (com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginType) && LoginType.isSelectable(type)) {
                    Monitor.getInstance().traceSpecLoginStart(loginType.name(), type.getKey());
                }
            }

            @Override
            public void onCancel() {
                LoginType type = getChannel();
                MCountTracker encodeCountTracker = MCountTracker.getInstance();
                encodeCountTracker.logThirdAppError(loginType.tag, type, null, "cancel");
                if (com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginType)) {
                    // Cancel is traced with 1, 1 for any general flow, without the isSelectable
                    // check used by onLoading and onSuccess.
                    Monitor.getInstance().traceSpecLoginDone(loginType.name(), type.getKey(), 1, 1);
                }
                if (listener != null) {
                    notifyFailure(new LoginFailure(LoginFailure.FailureType.LOGIN_CANCEL), listener);
                }
            }

            @Override
            public void onFailed(int errorNo,String reason) {
                LoginType type = getChannel();
                if (com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginType)) {
                    // Failures trace status 10, with the channel's error number as the second
                    // value.
                    Monitor.getInstance().traceSpecLoginDone(loginType.name(), type.getKey(), 10, errorNo);
                }

                // Error number -4 goes to logThirdAppFail; every other number, including -2 and -3
                // from the Amazon flows, goes to logThirdAppError.
                if ((int)errorNo != -4) {
                    MCountTracker encodeCountTracker = MCountTracker.getInstance();
                    encodeCountTracker.logThirdAppError(loginType.tag, type,errorNo,reason);
                }else{
                    MCountTracker encodeCountTracker = MCountTracker.getInstance();
                    encodeCountTracker.logThirdAppFail(loginType.tag, type,errorNo,reason);
                }
                if (listener != null) {
                    // The listener gets only the failure type and error number; the reason string
                    // is used just for counting.
                    notifyFailure(new LoginFailure(LoginFailure.FailureType.LOGIN_FAILED, errorNo), listener);
                }
            }

            @Override
            public void onSuccess(String id,String token,Set<String> scopes) {
                LoginType type = getChannel();
                MCountTracker encodeCountTracker = MCountTracker.getInstance();
                encodeCountTracker.logThirdAppSuccess(loginType.tag, type);
                if (com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginType) && LoginType.isSelectable(type)) {
                    Monitor.getInstance().traceSpecLoginDone(loginType.name(), type.getKey(), 0, 0);
                }
                // Copies listener into a local so the null check and the call use the same
                // reference, even if login or loginDirect replaces it meanwhile.
                LoginCallback c = listener;
                if (c != null) {
                    notifySuccess(id, token,scopes, c);
                }
            }
        };
    }
    public static void notifyFailure(final LoginFailure result, final LoginCallback listener) {
        // A null result logs "unknown" but is still passed on to listener.onFailed.
        Logger.log("Api login Failed. code =" + ((result != null) ? result.type : "unknown"));
        if (listener != null) {
            // On the main thread the failure is delivered before notifyFailure returns; on other
            // threads it is posted, like notifySuccess.
            if(Looper.myLooper() == Looper.getMainLooper()) {
                listener.onFailed(result);
            } else {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(result);
                    }
                });
            }
        }
    }

    public static void runOnMainThread(Runnable safeRunnable){
        // Makes a new main-looper Handler for each post; runnables run on the main thread in the
        // order they were posted.
        new Handler(Looper.getMainLooper()).post(safeRunnable);
    }

    /**
     * Runs the runnable at once on the calling thread; the activity is not used, and a null
     * runnable is ignored.
     */
    public void runOnActivity(Activity activity, Runnable safeRunnable){
        if(safeRunnable!=null){
            safeRunnable.run();
        }
    }

    /**
     * The listener is set before onLoading and startLogin, so a result reported synchronously
     * reaches this caller. Each call replaces the listener, so a still-pending earlier login
     * reports to the newest callback.
     */
    public void login(Activity activity, boolean auto,LoginCallback callback){
        this.listener = callback;
        this.callback.onLoading();
        startLogin(activity,auto);
    }
    /**
     * Returns this so it can be chained before login; the activity argument is not used.
     */
    public AbstractThirdApi setLoginType(Activity activity, com.netease.mpay.oversea.platform.LoginType loginType){
        this.loginType = loginType;
        return this;
    }

    /**
     * Same order as login, but starts the channel's silent flow.
     */
    public void loginDirect(Activity activity,LoginCallback callback){
        this.listener = callback;
        this.callback.onLoading();
        startSilentLogin(activity);
    }

    /**
     * The activity is ignored; subclasses customise createParams2 instead.
     */
    public ArrayList<RequestParam> createParamsFor(Activity act,String uid,String token) {
        return createParams2(uid,token);
    }

    public ArrayList<RequestParam> createParams2(String uid,String token) {
        return new ArrayList<RequestParam>();
    }


    public abstract LoginType getChannel();

    /**
     * By default every channel counts as usable; TikTokApi overrides this with an install check.
     */
    public boolean isAvailable(Activity activity) {
        return true;
    }

    /**
     * Does nothing by default, so the callback is never invoked unless a subclass overrides this.
     */
    public void checkAuth(Activity act,String uid,CheckApiAuthCallback callback){}

    /**
     * Does nothing by default; the sync callback is never invoked here.
     */
    public void syncAuth(Activity act, String uid, final SyncApiAuthCallback callback) {}

    /**
     * Final, so subclasses cannot change what this upcast returns.
     */
    public final ApiBase asBase(){
        return this;
    }
}
