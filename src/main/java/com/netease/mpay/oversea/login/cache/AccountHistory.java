/*
 * Keeps one process-wide, in-memory view of saved login accounts on top of a HistoryStore.
 * orderedIds holds account keys with the newest first, and accounts maps each key to its
 * LoginCache. getInstance builds the instance, rebuilds it when a different non-null uniKey
 * arrives, and re-reads the store when no enabled account is cached. The save and remove methods
 * change both collections and write through to the store with saveJson, updateJson or forget.
 * removeAccount, saveLoginInfo and reload also publish the cached account count to the session
 * state.
 */
package com.netease.mpay.oversea.login.cache;

import android.content.Context;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.cache.store.HistoryStore;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AccountHistory extends HistoryStore {
    /**
     * Shared by every getInstance caller and replaced under the class lock whenever a different
     * non-null uniKey is requested.
     */
    private static AccountHistory instance = null;

    /**
     * Account keys with the newest at index 0; saving b on [a, b, c] gives [b, a, c].
     */
    private ArrayList<String> orderedIds;
    private HashMap<String, LoginCache> accounts;

    private AccountHistory(Context context, String uniKey) {
        super(context, uniKey, "com.netease.mpay.history");

        orderedIds = new ArrayList<>();
        accounts = new HashMap<>();
        reload();
    }

    public static AccountHistory getInstance(Context context, String uniKey) {
        synchronized (AccountHistory.class) {
            if (instance == null) {
                instance = new AccountHistory(context, uniKey);
            } else if (uniKey != null && !uniKey.equals(AccountHistory.instance.key)) {
                // The old instance's collections are emptied before it is dropped; a null uniKey
                // keeps the current instance whatever its key.
                instance.clearAll();
                instance = new AccountHistory(context, uniKey);
            }
            // An existing instance re-reads the store when nothing enabled is cached, so it picks
            // up entries persisted since its last load.
            if (instance.noEnabledAccount()) {
                instance.reload();
            }
        }
        return instance;
    }


    public synchronized void removeAccount(LoginInfo loginInfo) {
        LogUtil2.Logger.log("QuickLogin[delete]:enter");
        if (loginInfo == null) {
            return;
        }
        final String key = loginInfo.uid;
        if (orderedIds.contains(key)) {
            LogUtil2.Logger.log("QuickLogin[delete]:" + key);
            removeId(key);
            LoginCache cache = accounts.get(key);
            if(cache != null) {
                accounts.remove(key);
            }
            // forget removes the id from orderedIds again and then drops it from the store; a uid
            // not in orderedIds stays in the store.
            forget(key);
        }
        // Runs even when nothing was removed, so every non-null call refreshes the session count.
        SdkContext.getSessionState().setHistoryCount(accounts.size());
    }

    /**
     * Stops at the first cached entry in order with enable set; keys without a cached entry count
     * as not enabled, so this is always the negation of noEnabledAccount.
     */
    public synchronized boolean hasEnabledAccount() {
        for (String key : orderedIds) {
            LoginCache cache = accounts.get(key);
            if(cache != null && cache.enable) {
                return true;
            }
        }
        return false;
    }
    public void reload() {
        ArrayList<String> cacheIds = super.loadIds();
        // super.getOrderedIds reads the store's order rather than the override below, and is
        // copied before orderedIds is cleared.
        ArrayList<String> storedIds = new ArrayList<>(super.getOrderedIds());
        orderedIds.clear();
        orderedIds.addAll(storedIds);
        for (String id : cacheIds) {
            // Each element from loadIds is parsed as JSON; a failed parse gives a blank entry with
            // a null accountKey, which the check below skips.
            LoginCache cache = LoginCache.fromJson(id);
            String key = cache.accountKey;
            // accounts is not cleared first, so entries already loaded stay unless replaced under
            // the same key.
            if (orderedIds.contains(key)) {
                accounts.put(cache.accountKey, cache);
                LogUtil2.Logger.log(id);
            }
        }
        SdkContext.getSessionState().setHistoryCount(accounts.size());
    }

    public synchronized boolean noEnabledAccount() {
        if(orderedIds.isEmpty()) {
            return true;
        }
        for (String key : orderedIds) {
            LoginCache cache = accounts.get(key);
            if(cache != null) {
                if(cache.enable) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Empties only the in-memory collections; the store keeps its entries, so a later reload
     * brings them back.
     */
    public void clearAll() {
        if(orderedIds != null) {
            orderedIds.clear();
        }
        if(accounts != null) {
            accounts.clear();
        }
    }

    public LoginCache getAccount(String key) {
        return accounts.get(key);
    }


    /**
     * Removes every occurrence of userId, so a duplicated key cannot survive one call.
     */
    private synchronized void removeId(String userId) {
        Iterator<String> iterator = orderedIds.iterator();
        while(iterator.hasNext()) {
            String id = iterator.next();
            if(id.equals(userId)) {
                iterator.remove();
            }
        }
    }

    @Override
    public ArrayList<String> getOrderedIds() {
        return orderedIds;
    }
    @Override
    public synchronized boolean forget(String id) {
        removeId(id);
        return super.forget(id);
    }


    /**
     * loginInfo must be non-null. A known uid moves to the front and its entry is merged and
     * rewritten; a new uid is stored at the front only when quick login is enabled.
     */
    public synchronized void saveLoginInfo(LoginInfo loginInfo) {
        String key = loginInfo.uid;
        if (orderedIds.contains(key)) {
            removeId(key);
            orderedIds.add(0, key);
            LoginCache cache = accounts.get(key);
            if (cache != null) {
                cache.updateFrom(loginInfo);
                accounts.put(key, cache);
                super.updateJson(key, cache.toJsonString());
            }

        } else {
            if(loginInfo.quickLoginEnabled) {
                LoginCache cache = LoginCache.fromLoginInfo(loginInfo);
                orderedIds.add(0, key);
                accounts.put(key, cache);
                super.saveJson(key, cache.toJsonString());
            }
        }
        SdkContext.getSessionState().setHistoryCount(accounts.size());
    }

    /**
     * Stores the entry as the newest whatever its enable flag, replacing any cached object; the
     * session count is not updated here.
     */
    public synchronized void saveAccount(LoginCache loginCache) {
        String key = loginCache.accountKey;
        if(orderedIds.contains(key)) {
            removeId(key);
            orderedIds.add(0, key);
            accounts.put(key, loginCache);
            super.updateJson(key, loginCache.toJsonString());
        } else {
            orderedIds.add(0, key);
            accounts.put(key, loginCache);
            super.saveJson(key, loginCache.toJsonString());
        }
    }

}
