/*
 * Runs a one-time migration of locally stored history accounts. init stores the Activity and
 * prepares BoltrendStorage, then start checks a chain of guards. If all guards pass, it sends the
 * saved credentials through ItemListTask and saves the returned accounts through AccountLoader.
 * init must run before start, because transferBoltrend reads the activity field and
 * BoltrendStorage needs the stores that init creates. The manager is a lazily created singleton
 * held by InstanceHolder, so every caller shares the same activity field.
 */
package com.netease.mpay.oversea.boltrend;

import android.app.Activity;

import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.account.model.AccountListParser;
import com.netease.mpay.oversea.login.task2.ItemListTask;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.List;

public class BoltrendManager {
    private Activity activity;

    private BoltrendManager() {
    }

    private static class InstanceHolder {
        private static final BoltrendManager instance = new BoltrendManager();
    }

    public static BoltrendManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Each guard returns early with a log line: the session feature is off, the manifest has no
     * positive app id, either store already holds the transferred flag, or no stored credential is
     * valid.
     */
    private void transferBoltrend() {
        Logger.log("Boltrend_Manager Enter transferBoltrend...");

        if (!SdkContext.getSessionState().isBcSessionEnabled()) {
            Logger.log("Boltrend_Manager BCSession DISABLED, ignored.");
            return;
        }

        if (BoltrendUtils.getAppId(activity) <= 0) {
            Logger.log("Boltrend_Manager Not from boltrend, ignored.");
            return;
        }

        if (BoltrendStorage.getInstance().hasTransferred()) {
            Logger.log("Boltrend_Manager Boltrend already transferred.");
            return;
        }

        List<AccountCredential> historyAccounts = BoltrendStorage.getInstance().getHistoryAccounts();
        if (historyAccounts.isEmpty()) {
            Logger.log("Boltrend_Manager Boltrend accounts empty.");
            return;
        }

        final String gameId = SdkContext.getInstance().getGameId();
        new ItemListTask(activity, gameId, historyAccounts, new ApiCallback<AccountListParser>() {
            @Override
            public void onSuccess(AccountListParser accountListParser) {
                Logger.log("Boltrend_Manager transfer onSuccess: " + accountListParser);
                // The flag is set only on success, so a failed request leaves it unset and the
                // next start tries again. It is written before the accounts are saved, so a
                // failure while saving still counts as transferred.
                BoltrendStorage.getInstance().markTransferred();
                List<LoginInfo> loginInfoList = accountListParser.toAuthAccounts();
                new AccountLoader(activity, gameId).query().saveAll(loginInfoList);
            }

            @Override
            public void onError(int netStatusCode, ErrorInfo failureResult) {
                // Failure is only logged; no flag or account is stored.
                Logger.log("Boltrend_Manager transfer onFailure: " + netStatusCode + " " + failureResult.message);
            }
        }).execute();
    }

    public void start() {
        transferBoltrend();
    }

    public void init(Activity activity) {
        Logger.log("Boltrend_Manager Enter init...");
        this.activity = activity;
        // The storage singleton keeps the application context, not this Activity.
        BoltrendStorage.getInstance().init(activity.getApplicationContext());
    }
}
