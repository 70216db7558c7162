/*
 * Puts two account stores, one in app-private storage and one on external storage, behind a
 * singleton. init must run first, since every other method uses the context and store objects it
 * creates. The transferred flag counts as set if either store has it, and marking writes to both.
 * History accounts come from the in-app store and fall back to external storage only when the
 * in-app list is empty. Entries without a uid or token are dropped.
 */
package com.netease.mpay.oversea.boltrend;

import android.content.Context;

import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.List;

class BoltrendStorage {
    private Context appContext;
    private InAppAccountStorage inAppStorage;
    private SdcardAccountStorage sdcardStorage;

    private BoltrendStorage() {
    }

    private static class InstanceHolder {
        private static final BoltrendStorage instance = new BoltrendStorage();
    }

    public static BoltrendStorage getInstance() {
        return InstanceHolder.instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        if (appContext == null) {
            appContext = context;
        }
        inAppStorage = new InAppAccountStorage();
        sdcardStorage = new SdcardAccountStorage();
    }

    public boolean hasTransferred() {
        return inAppStorage.hasTransferred(appContext)
                || sdcardStorage.hasTransferred(appContext);
    }

    public void markTransferred() {
        inAppStorage.markTransferred(appContext);
        sdcardStorage.markTransferred(appContext);
    }

    public List<AccountCredential> getHistoryAccounts() {
        Logger.log("Boltrend_Storage Enter getHistoryAccounts...");

        List<BoltrendUtils.UserInfo> mAccountInfo = inAppStorage.getHistoryAccounts(appContext);
        Logger.log("Boltrend_Storage mAccountInfoInApp = " + mAccountInfo);

        // The stores are not merged: if the in-app file yields even one entry, the external file
        // is never read.
        if (mAccountInfo.isEmpty()) {
            mAccountInfo = sdcardStorage.getHistoryAccounts(appContext);
            Logger.log("Boltrend_Storage mAccountInfoInSdcard = " + mAccountInfo);
        }

        List<AccountCredential> result = new ArrayList<>();
        for (BoltrendUtils.UserInfo boltrendAccount : mAccountInfo) {
            AccountCredential item = new AccountCredential(boltrendAccount.uid, boltrendAccount.token);
            // For example, an entry with uid "u1" and an empty token is skipped, so the result can
            // be empty even when the file had entries.
            if (item.isValid()) {
                result.add(item);
            }
        }
        return result;
    }
}
