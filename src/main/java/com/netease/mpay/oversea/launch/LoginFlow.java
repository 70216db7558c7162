/*
 * Runs the login start-up sequence. login checks the callback and activity, then refreshThenLogin
 * restores a cached host. When the session config is already loaded, it runs the caller's runnable
 * directly. Otherwise it fetches the game config, updates the session state, may request storage
 * permission, and then performLogin obtains the device id through DeviceInitTask. On device
 * success a linked account may be restored before the runnable runs, and a host speed test starts
 * when the cached host is missing, outdated or expired. Request errors are shown in an alert and
 * reported to the failure callback after confirmation.
 */
package com.netease.mpay.oversea.launch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.GrowthyTracker;
import com.netease.mpay.oversea.boltrend.BoltrendManager;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.link.LinkAccountInfo;
import com.netease.mpay.oversea.link.LinkCallback;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.CacheEntry;
import com.netease.mpay.oversea.storage.PrefsUtil;
import com.netease.mpay.oversea.ui.PermissionRequestActivity;
import com.netease.mpay.oversea.widget.Alerter;

public class LoginFlow {

    private void refreshThenLogin(final Activity activity, final SdkContext.FailureCallback callback, final Runnable runnable){
        CacheEntry dc = new AccountLoader(activity, SdkContext.getInstance().getGameId()).cacheQuery().getCurrentHost();
        // The cached host is adopted only if it is non-empty and was saved against the same
        // default host as now. A changed default host therefore ignores the old measurement.
        if (dc != null && !TextUtils.isEmpty(dc.value) && TextUtils.equals(dc.extra, SdkContext.getSettings().defaultHost)){
            SdkContext.getSettings().bestHost = dc.value;
        }

        if (!SdkContext.getSessionState().isConfigLoaded()) {
            openLoginPage(activity, runnable, callback);
        } else {
            BoltrendManager.getInstance().start();
            if (runnable != null) {
                runnable.run();
            } else {
                // Config is loaded but no runnable was given, so failure -1 is reported instead.
                callback.onFailure(-1, "Doing Nothing!!!");
            }
        }
    }

    public void login(Activity activity, final SdkContext.FailureCallback callback, final Runnable runnable) throws Exception {

        // A null callback has no channel for reporting, so it is thrown. Activity problems go
        // through the callback.
        if (callback == null) {
            throw new Exception("AppCallback is null");
        }

        if (activity == null || activity.isFinishing()) {
            callback.onFailure(-1, "Activity is null or Activity is finishing");
            return;
        }

        refreshThenLogin(activity, callback, runnable);
    }

    private void performLogin(final Activity activity, final Runnable runnable, final SdkContext.FailureCallback callback) {
        String gameId = SdkContext.getInstance().getGameId();
        PrefsUtil.saveGameId(activity, SdkContext.getInstance().getGameId());

        ApiCallback<LoginResult2> loginCallback = new ApiCallback<LoginResult2>() {
            @Override
            public void onSuccess(LoginResult2 result) {
                // Each of the three restore outcomes runs the runnable, so it runs whether the
                // restore succeeds, fails or is skipped.
                if (LinkAccount.getInstance().canRestoreAccount()) {
                    LinkAccount.getInstance().restoreAccount(activity, new LinkCallback<LinkAccountInfo>() {
                        @Override
                        public void onSuccess(LinkAccountInfo linkAccountInfo) {
                            if (runnable != null)
                                runnable.run();
                        }

                        @Override
                        public void onFailed(int code, String description) {
                            if (runnable != null)
                                runnable.run();
                        }

                        @Override
                        public void onSkipped() {
                            if (runnable != null)
                                runnable.run();
                        }
                    });
                } else {
                    if (runnable != null)
                        runnable.run();
                }

                // Called right after restoreAccount is started, not after it completes, so the
                // speed test can overlap the restore.
                refreshHostSpeed(activity);
            }

            @Override
            public void onError(final int code, final ErrorInfo errorInfo) {
                Alerter.Builder.createFromConfig(activity, errorInfo, new Alerter.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Server code 10004 maps to 1001 and any other code to 1002. The callback
                        // fires only once the alert is confirmed.
                        callback.onFailure(10004 == errorInfo.code ? 1001 : 1002, errorInfo.message);
                    }
                }).runPendingTask();
            }
        };

        // DeviceInitTask returns a cached device id when one exists, so repeat logins usually make
        // no request here.
        final DeviceInitTask loginTask = new DeviceInitTask(activity, gameId, loginCallback);
        loginTask.execute();
    }

    private void openLoginPage(final Activity activity, final Runnable runnable, final SdkContext.FailureCallback callback) {
        // immediate is true, so no loading dialog is shown while the config loads.
        final GameConfigTask del = new GameConfigTask(activity, SdkContext.getInstance().getGameId(), true, new ApiCallback<GameConfig2>() {
            @Override
            public void onSuccess(final GameConfig2 gameConfig2) {
                // Starts Boltrend on this path too, matching the branch where the config was
                // already loaded.
                BoltrendManager.getInstance().start();
                SdkContext.getInstance().setDebug(gameConfig2.debugMode);
                SdkContext.getSessionState().update(gameConfig2);
                GrowthyTracker.getInstance().startLineGameApi(activity.getApplicationContext());
                // Both branches end in performLogin with needPermission cleared. The granted flag
                // from the permission screen is not used.
                if (SdkContext.getSessionState().canShowStorageHint(activity)) {
                    SdkContext.getSettings().setNeedPermission(false);
                    performLogin(activity, runnable, callback);
                } else {
                    PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            SdkContext.getSettings().setNeedPermission(false);
                            performLogin(activity, runnable, callback);
                        }
                    });
                }
            }

            @Override
            public void onError(final int code, final ErrorInfo errorInfo) {
                // When the network checker returns true, the session is refreshed before the alert
                // is shown.
                if (NetworkUtil.ErrorChecker.check(activity)) {
                    SdkContext.getInstance().refreshSession(activity);
                }

                Alerter.Builder.createFromConfig(activity, errorInfo, new Alerter.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        callback.onFailure(10004 == errorInfo.code ? 1001 : 1002, errorInfo.message);
                    }
                }).runPendingTask();
            }
        });

        del.execute();
    }

    public void refreshHostSpeed(Context context) {
        CacheEntry dc = new AccountLoader(context, SdkContext.getInstance().getGameId()).cacheQuery().getCurrentHost();
        // Without a loaded config there is no DomainConfig to test against, so nothing is
        // scheduled.
        if (!SdkContext.getSessionState().isConfigLoaded()) {
            return;
        }
        // A test starts when no host is cached, its version differs from the current DomainConfig,
        // or its expiry time has passed. The HostSpeedTester runs on its own thread, so this
        // returns immediately.
        if (dc == null || !dc.version.equals(SdkContext.getSessionState().getDomainConfig().version) || System.currentTimeMillis() > dc.time) {
            new HostSpeedTester(context, SdkContext.getInstance().getGameId(), SdkContext.getSessionState().getDomainConfig()).start();
        }
    }
}
