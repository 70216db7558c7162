package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.login.cache.AccountHistory;

/**
 * Gives the stores of one game key.
 */
public class AccountLoader {

    private final Context context;
    private final String gameId;

    public AccountLoader(Context context, String gameId) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        this.context = appContext != null ? appContext : context;
        this.gameId = gameId;
    }

    /** The login info of the current account. */
    public LoginInfoStore query() {
        return LoginInfoStore.getInstance(context, gameId);
    }

    /** The device record. */
    public DeviceStore records() {
        return DeviceStore.getInstance(context, gameId);
    }

    /** The quick-login history. */
    public AccountHistory getHistory() {
        return AccountHistory.getInstance(context, gameId);
    }

    /** The cached host of the game. */
    public HostCache cacheQuery() {
        return new HostCache(context, gameId);
    }

    /** The local login options (auto login, quick login, binding hints). */
    public SdkConfigStore optionsStore() {
        return SdkConfigStore.getInstance(context, gameId);
    }

    /** The local account record (current uid and login type). */
    public AccountStore accountStore() {
        return new AccountStore(context, gameId);
    }
}
