/*
 * Decides whether a login should also link or restore a platform account, runs the platform login
 * through the shared PgsLinkPlatform, and keeps the resulting account. startLogin filters out
 * login types and states that skip linking and may ask the user to trust the device first.
 * tryLinkAccount then logs in only when linking, restore permission and platform support all hold.
 * restoreAccount logs in, fetches the user ids tied to that account and sets couldRestore from the
 * result. The flags and the stored account are shared by every path, and init must run before
 * either login path because canRestore stays false until the platform is set up.
 */
package com.netease.mpay.oversea.link;

import android.app.Activity;
import android.content.DialogInterface;

import com.netease.mpay.oversea.ErrorCode;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.link.task.LinkedAccountsTask;
import com.netease.mpay.oversea.link.task.TrustLoginEntryTask;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;

public class LinkAccount {
    private static LinkAccount instance;
    /**
     * Last account from a platform login, visible within the package; tryLinkAccount resets it to
     * null when it cannot link.
     */
    LinkAccountInfo account;
    private boolean linkEnabled = false;
    /**
     * Starts false and becomes true only through updateCouldRestore, which also requires platform
     * support.
     */
    private boolean couldRestore = false;
    /**
     * Separate gate checked only by tryLinkAccount; restoreAccount ignores it.
     */
    private boolean restoreAllowed = true;
    private LinkPlatform platform = new PgsLinkPlatform();

    private LinkAccount() {
    }

    /**
     * Double-checked lazy creation, so one instance holds all link state.
     */
    public static LinkAccount getInstance() {
        if (instance == null) {
            synchronized (LinkAccount.class) {
                if (instance == null) {
                    instance = new LinkAccount();
                }
            }
        }
        return instance;
    }

    public void setLinkEnabled(boolean enabled) {
        linkEnabled = enabled;
        platform.setRestoreEnabled(enabled);
        // Only an already-true couldRestore is re-evaluated: disabling link clears it, but
        // enabling never sets it, which only restoreAccount does.
        if (canRestoreAccount()) {
            updateCouldRestore(linkEnabled);
        }
    }

    public boolean isLinkEnabled() {
        return linkEnabled;
    }

    public synchronized boolean canRestoreAccount() {
        Logger.log("LinkAccount# isCouldRestoreAccount :" + couldRestore);
        return couldRestore;
    }

    public void init(Activity activity) {
        Logger.log("LinkAccount# init");
        // The platform checks service availability and initializes the games SDK here; until then
        // canRestore stays false.
        platform.setLoginType(activity, LoginType.LOGIN);
    }

    public AbstractThirdApi getPlatform() {
        return platform;
    }

    public void startLogin(final Activity activity, LoginType type, LoginInfo loginInfo, final LinkCallback<LinkAccountInfo> linkCallback) {
        // Skips linking for bind-with-ticket, REFRESH and PAYMENT types, and when loginInfo is
        // given with a minorStatus other than 102 or 301. For example, minorStatus 102 on an
        // allowed device goes straight to tryLinkAccount, and a null loginInfo also does unless
        // the type is skipped.
        if (LoginType.isBindWithTicketType(type) || LoginType.REFRESH == type || LoginType.PAYMENT == type || (loginInfo != null && loginInfo.minorStatus != 102 && loginInfo.minorStatus != 301)) {
            linkCallback.onSkipped();
        } else if (loginInfo != null && !loginInfo.isDeviceAllowed()) {
            showTrustDeviceDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tryLinkAccount(activity, linkCallback);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    linkCallback.onFailed(ErrorCode.ERR_NOT_SUPPORT_LINK, "");
                }
            });
        } else {
            tryLinkAccount(activity, linkCallback);
        }
    }

    public void restoreAccount(final Activity activity, final LinkCallback<LinkAccountInfo> callback) {
        // Restore needs both the link switch and platform support; otherwise couldRestore is
        // cleared, so later canRestoreAccount calls return false.
        if (!linkEnabled || !this.platform.canRestore()) {
            Logger.log("LinkAccount# PGS disable restore account");
            updateCouldRestore(false);
            callback.onSkipped();
        } else {
            Logger.log("LinkAccount# queryAccount start");
            this.platform.login(activity, new LinkCallback<LinkAccountInfo>() {
                @Override
                public void onSuccess(LinkAccountInfo info) {
                    Logger.log("LinkAccount# PGS Login Success");
                    // Store or merge the account first, because the id callback below writes
                    // userIds onto the stored account field.
                    updateAccount(info);
                    new LinkedAccountsTask(activity, SdkContext.getInstance().getGameId(), info, new ApiCallback<ArrayList<String>>() {
                        @Override
                        public void onSuccess(ArrayList<String> ids) {
                            // A null list leaves the previous userIds untouched but is still
                            // reported as ERR_NO_ACCOUNTS.
                            if (ids != null) {
                                account.userIds = ids;
                            }
                            if (ids == null || ids.isEmpty()) {
                                Logger.log("LinkAccount# PGS Accounts Empty!");
                                updateCouldRestore(false);
                                callback.onFailed(ErrorCode.ERR_NO_ACCOUNTS, "");
                                return;
                            }
                            Logger.log("LinkAccount# PGS could restore account");
                            // Restore stays offered only on a first login: ids ["a"] with
                            // isFirstLogin false still succeed but leave couldRestore false.
                            updateCouldRestore(SdkContext.getSettings().isFirstLogin());
                            callback.onSuccess(account);
                        }

                        @Override
                        public void onError(int code, ErrorInfo errorInfo) {
                            Logger.log("LinkAccount# PGS can't restore account");
                            updateCouldRestore(false);
                            callback.onFailed(code, errorInfo.message);
                        }
                    }).execute();
                }

                @Override
                public void onFailed(int errorCode, String errorMSG) {
                    Logger.log("LinkAccount# PGS login failed");
                    updateCouldRestore(false);
                    callback.onFailed(errorCode, errorMSG);
                }

                @Override
                public void onSkipped() {
                    Logger.log("LinkAccount# PGS login skip");
                    updateCouldRestore(false);
                    callback.onSkipped();
                }
            });
        }
    }

    /**
     * Both listeners may be null. Confirming always starts a TrustLoginEntryTask with no callback
     * before forwarding the click, so the trust request runs whether or not the caller listens.
     */
    public void showTrustDeviceDialog(final Activity activity, final DialogInterface.OnClickListener confirmListener, final DialogInterface.OnClickListener refuseListener) {
        String warning = NetworkUtil.getString(activity, R.string.netease_mpay_oversea__pgs_trust_device_warning);
        String tips = NetworkUtil.getString(activity, R.string.netease_mpay_oversea__pgs_trust_device_tips);
        String refuse = NetworkUtil.getString(activity, R.string.netease_mpay_oversea__pgs_trust_refuse);
        Alerter.Builder.titledScrollDialog(activity, warning, tips, NetworkUtil.getString(activity, R.string.netease_mpay_oversea__pgs_trust_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrustLoginEntryTask trustLoginEntryTask = new TrustLoginEntryTask(activity, null);
                trustLoginEntryTask.execute();
                if (confirmListener != null) {
                    confirmListener.onClick(dialog, which);
                }
            }
        }, refuse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (refuseListener != null) {
                    refuseListener.onClick(dialog, which);
                }
            }
        }, false).runPendingTask();
    }

    private void tryLinkAccount(Activity activity, final LinkCallback<LinkAccountInfo> linkCallback) {
        // All three gates must hold: the link switch, setRestoreAllowed and platform support.
        if (linkEnabled && this.restoreAllowed && this.platform.canRestore()) {
            platform.login(activity, new LinkCallback<LinkAccountInfo>() {
                @Override
                public void onSuccess(LinkAccountInfo response) {
                    updateAccount(response);
                    // Passes the stored account rather than response. When the player id matches,
                    // this is the earlier object, which keeps its userIds and only has its auth
                    // code refreshed.
                    linkCallback.onSuccess(account);
                }

                @Override
                public void onFailed(int errorCode, String errorMSG) {
                    linkCallback.onFailed(errorCode, errorMSG);
                }

                @Override
                public void onSkipped() {
                    linkCallback.onSkipped();
                }
            });
            return;
        }
        // With the account cleared, createParams2 finds no user id and sends no user_id.
        this.account = null;
        linkCallback.onFailed(ErrorCode.ERR_NOT_SUPPORT_LINK, "");
    }

    public void updateCouldRestore(boolean couldRestore2) {
        // The requested value is ANDed with platform support, so true never sticks on a platform
        // that cannot restore.
        this.couldRestore = couldRestore2 && this.platform.canRestore();
    }

    private void updateAccount(LinkAccountInfo info) {
        // While linking is disabled, login results are not kept at all.
        if (!linkEnabled) {
            return;
        }
        // Replaces the account when none is stored, or when the new player id is null or
        // different. Only the same non-null id keeps the old object. For example, stored p1 with
        // userIds [u1] and new info for p1 gives the same object with only authCode updated.
        if (this.account == null || info.playerId == null || !info.playerId.equals(this.account.playerId)) {
            this.account = info;
        } else {
            this.account.authCode = info.authCode;
        }
    }

    public LinkAccountInfo getAccount() {
        return this.account;
    }

    public void setRestoreAllowed(boolean isEnabled) {
        this.restoreAllowed = isEnabled;
    }

    public String getPlatformName() {
        return "";
    }
}
