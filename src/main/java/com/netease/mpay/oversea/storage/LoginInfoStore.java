/*
 * Caches the last login in memory and persists it, encrypted, under the "data" preference. It also
 * mirrors the login into an account history, a per-key guest record list and a LocalAccount
 * summary of the current uid, login type and statuses. Reads are lazy: getLoginInfo,
 * getCurrentUserId and getLoginType call loadLoginInfo, which decodes the stored entry or, in
 * legacy mode, rebuilds one from a guest record, and then reconciles the LocalAccount.
 * saveLoginInfo writes every copy in turn and also updates the SDK options through SdkConfigStore.
 * One instance exists per key, and getInstance replaces it whenever it receives a different
 * non-null key.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.cache.AccountHistory;
import com.netease.mpay.oversea.login.model.LocalAccount;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginOptions;
import com.netease.mpay.oversea.login.model.LoginRecord;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.cache.KeyedStore;
import com.netease.mpay.oversea.cache.RecordStore;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 登录信息缓存
 */
public class LoginInfoStore extends KeyedStore{
    /**
     * Set only from a non-empty uid, either from the stored LocalAccount or from a saved
     * LoginInfo; cleared when that uid is removed.
     */
    private String currentUserId;
    private LoginType loginType = LoginType.UNKNOWN;
    /**
     * In-memory copy of the current login; null means not yet loaded or nothing stored, so readers
     * retry loading on each call.
     */
    private LoginInfo loginInfo;
    /**
     * Persisted summary of the current account; getCurrentUserId and getLoginType use its nullness
     * to decide whether a load has happened yet.
     */
    private LocalAccount loginConfig;
    private AccountStore configStore;
    private LoginRecordStore loginDao;
    private SdkConfigStore sdkConfigStore;
    private AccountHistory loginInfoDb;
    /**
     * Refreshed by every getInstance call from the storage-permission check; when true, an empty
     * "data" entry can be rebuilt from the guest record list.
     */
    private boolean isLegacyMode = false;

    private static LoginInfoStore instance;

    private LoginInfoStore(Context context, String key) {
        super(context, key);
        configStore = new AccountStore(context,key);
        loginDao = new LoginRecordStore(context,key);
        sdkConfigStore = SdkConfigStore.getInstance(context,key);
        loginInfoDb = AccountHistory.getInstance(context,key);
    }

    /**
     * With no "data" entry in legacy mode, only a guest record whose minorStatus is 102 is turned
     * into a LoginInfo. Its hasLogout comes from quickLoginEnabled. If that record is absent, or
     * the stored bytes fail to decode, loginInfo stays null.
     */
    private synchronized void loadLoginInfo() {
        String codedData = prefs.getString("data", "");
        int version = prefs.getInt("version", 1);
        if (TextUtils.isEmpty(codedData)) {
            if (isLegacyMode) {
                LoginRecord gr = loginDao.findGuestRecord();
                if (gr != null && gr.minorStatus == 102) {
                    loginInfo = new LoginInfo.LoginInfoBuilder(gr.account, null, null, gr.uid, gr.type, null, null, true)
                            .setNickname("").setMinorStatus(gr.minorStatus).setHydra("").setAgeStatus(gr.ageStatus).build();
                    loginInfo.hasLogout = gr.quickLoginEnabled;
                }
            }
        } else {
            loginInfo = decodeLoginInfo(codedData, version);
        }

        // The summary is loaded first so that updateLoginConfig can compare against it and skip
        // rewriting it when nothing has changed.
        loadLoginConfig();
        updateLoginConfig(loginInfo);
        Logger.log("======read=======\n" + (loginInfo != null ? loginInfo.toString() : "loginInfo is null"));
    }

    private synchronized void loadLoginConfig() {
        // The summary is read from storage only once; later calls just re-derive the uid and type
        // from the in-memory copy.
        if (loginConfig == null) {
            loginConfig = configStore.loadAccount();
        }
        if (loginConfig != null && !TextUtils.isEmpty(loginConfig.uid)) {
            currentUserId = loginConfig.uid;
            loginType = LoginType.fromCode(loginConfig.type);
        }
    }


    /**
     * 返回上次缓存的登录信息
     */
    public LoginInfo getLoginInfo() {
        Logger.log("get","enter");
        // When the login cache is disabled, this returns null even if a login is already held in
        // memory, so logout and getLastAccount then act as if there were no login.
        if (SdkContext.getSettings().isLoginCacheDisabled()) {
            return null;
        }
        if (loginInfo == null) {
            loadLoginInfo();
        }
        Logger.log("currentLogin:" + (loginInfo != null ? loginInfo.toString() : "loginInfo is null"));
        return loginInfo;
    }

    public void persistLoginInfo(LoginInfo loginInfoEntry) {
        loginInfoDb.saveLoginInfo(loginInfoEntry);
    }

    /**
     * 返回当前缓存的用户名
     */
    public String getCurrentUserId() {
        // Loading is gated on loginConfig rather than loginInfo, so a missing login entry does not
        // force a reload on every call once the summary exists.
        if (loginConfig == null) {
            loadLoginInfo();
        }
        return currentUserId;
    }

    /**
     * 返回本地游客帐号，没有时返回 null
     */
    public String getLastAccount() {
        // The cached login wins when it is a guest; otherwise the guest record list is checked,
        // which can still return an account after a non-guest login.
        LoginInfo info = getLoginInfo();
        if (info != null && LoginType.GUEST == info.loginType) {
            return info.account;
        }
        LoginRecord gr = loginDao.findGuestRecord();
        return gr != null ? gr.account : null;
    }

    public LoginType getLoginType() {
        if (loginConfig == null) {
            loadLoginInfo();
        }
        return loginType;
    }

    /**
     * 退出登录
     */
    public synchronized LoginInfo logout() {
        Logger.log("logout","enter");
        // A guest login is kept on disk with its token and openId cleared and hasLogout set, so
        // the guest account stays available. Any other type, or no login at all, removes the
        // "data" entry and this key's guest record. The LoginInfo read before logout is returned,
        // and it is null when nothing was cached.
        LoginInfo info = getLoginInfo();
        if (info != null && LoginType.GUEST == info.loginType) {
            info.token = null;
            info.openId = null;
            info.hasLogout = true;
            saveLoginInfo(info);
        } else {
            loginInfo = null;
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("data");
            editor.apply();
            loginDao.removeRecord();
        }
        Logger.log("======logout=======\n" + (loginInfo != null ? loginInfo.toString() : "loginInfo is null"));
        return info;
    }

    public void wipeLoginToken() {
        Logger.log("wipeLoginToken","enter");
        LoginInfo info = getLoginInfo();
        // The entry is only re-saved when a token is present. loginInfo is reassigned either way,
        // which keeps it in step with what getLoginInfo returned, including null.
        if (info != null && !TextUtils.isEmpty(info.token)) {
            info.token = null;
            info.openId = null;
            saveLoginInfo(info);
        }
        loginInfo = info;
    }



    public static LoginInfoStore getInstance(Context context, String key) {
        synchronized (LoginInfoStore.class) {
            if (instance == null) {
                instance = new LoginInfoStore(context, key);
            } else if (key != null && !key.equals(instance.key)) {
                instance = new LoginInfoStore(context, key);
            }
        }
        // This runs outside the lock, so concurrent callers with different keys may set the flag
        // on whichever instance was last assigned.
        instance.isLegacyMode = NetworkUtil.hasStoragePermission(context);
        return instance;
    }

    private void clearUserConfig(String uid) {
        if(TextUtils.isEmpty(uid)) {
            return;
        }

        // Only the current user is reset, to a LocalAccount with no uid, type 0 and the defaults
        // 102 and 2 that updateLoginConfig also falls back to.
        if(uid.equals(currentUserId)) {
            currentUserId = null;
            loginConfig = new LocalAccount(key,null,0, 102, 2);
            configStore.saveAccount(loginConfig);
        }
    }

    public synchronized void removeLoginByUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        // Only the in-memory login is checked, not the stored one, so an unloaded login with the
        // same uid keeps its uid.
        LoginInfo info = loginInfo;
        if (info != null && uid.equals(info.uid)) {
            info.uid = null;
            saveLoginInfo(info);
        }

        clearUserConfig(uid);
    }

    public LoginInfo getCachedLoginInfo() {
        return getLoginInfo();
    }

    /**
     * Steps run in a fixed order: session login type, memory, history, encrypted "data" with
     * version 1, guest record, LocalAccount summary, then the SDK options. The encryption key
     * comes from the singleton's cachePath, not from this object's.
     */
    public synchronized void saveLoginInfo(LoginInfo loginInfoEntry) {
        if (loginInfoEntry == null) {
            return;
        }
        SdkContext.getSessionState().setLoginType(loginInfoEntry.loginType);
        Logger.log("save",loginInfoEntry.toString());

        loginInfo = loginInfoEntry;
        persistLoginInfo(loginInfoEntry);
        byte[] cData = encrypt(instance.cachePath, loginInfo.toBytes());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("data", ByteCodec.encode(cData));
        editor.apply();

        loginDao.upsertRecord(loginInfo);
        updateLoginConfig(loginInfo);
        syncSdkState(loginInfo);

        Logger.log("======write=======\n" + (loginInfo != null ? loginInfo.toString() : "loginInfo is null"));
    }

    private void syncSdkState(LoginInfo info) {
        // Runs when a sync is forced or the settings are not yet locked. After saving, the
        // options' autoLogin and lock state are copied back into the settings, so a locked result
        // stops later syncs unless they are forced.
        if (SdkContext.getSettings().isConfigSyncForced()
                || !SdkContext.getSettings().locked) {
            LoginOptions config = sdkConfigStore.getSdkConfig();
            config.autoLogin = false;
            config.isBoundTo(info.uid);
            sdkConfigStore.saveSdkConfig(config);
            SdkContext.getSettings().setFirstLogin(config.autoLogin);
            SdkContext.getSettings().locked = config.isLocked();
        }
    }

    private void updateLoginConfig(LoginInfo info) {
        if(info == null) {
            return;
        }

        // If the uid, type and both statuses already match the summary, nothing is written.
        // Because currentUserId is only set together with loginConfig, loginConfig is non-null
        // here.
        if(currentUserId != null && currentUserId.equals(info.uid) && loginType == info.loginType
                && loginConfig.minorStatus == info.minorStatus && loginConfig.ageStatus == info.ageStatus) {
            return;
        }

        // Example: the summary holds 102/2 and info has an empty uid, so currentUserId and 102/2
        // are kept and only the login type changes. If info has uid "u1", then currentUserId
        // becomes "u1" and the statuses come from info.
        int accountType = 102;
        int subType = 2;
        if(loginConfig != null) {
            accountType = loginConfig.minorStatus;
            subType = loginConfig.ageStatus;
        }
        if(!TextUtils.isEmpty(info.uid)){
            currentUserId = info.uid;
            accountType = info.minorStatus;
            subType = info.ageStatus;
        }
        loginType = info.loginType;
        loginConfig = new LocalAccount(key,currentUserId, loginType.getCode(), accountType, subType);
        configStore.saveAccount(loginConfig);
    }

    /**
     * Only the account history is written; the current login, the guest records and the summary
     * are left as they are.
     */
    public void saveAll(List<LoginInfo> loginInfoList) {
        for(LoginInfo info: loginInfoList) {
            persistLoginInfo(info);
        }
    }

    /**
     * Clears the current login, this key's guest record, the summary if the uid is current, and
     * the history entry. loginInfo is nulled even when info is not the cached login.
     */
    public synchronized void deleteLoginInfo(LoginInfo info) {
        if (info == null) {
            return;
        }

        Logger.log("delete",info.toString());
        loginInfo = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("data");
        editor.apply();

        loginDao.removeRecord();

        clearUserConfig(info.uid);

        loginInfoDb.removeAccount(info);
    }

    /**
     * The version argument does not affect decoding. A null result at either the decode or the
     * decrypt step yields null rather than an exception.
     */
    private LoginInfo decodeLoginInfo(String codedData, int version) {
        byte[] cData = ByteCodec.decode(codedData);
        LoginInfo loginInfo = null;
        if (cData == null) {
            return null;
        }
        byte[] data = decrypt(instance.cachePath, cData);
        if(data != null) {
            loginInfo = LoginInfo.fromBytes(data);
        }
        return loginInfo;
    }


    /**
     * Serialized as an encoded map whose key "0" holds an encoded list of per-record byte arrays.
     */
    static class LoginRecordList {
        public ArrayList<LoginRecord> records = new ArrayList<>();

        public static LoginRecordList fromBytes(byte[] data) {
            HashMap<String, String> vals;
            try {
                // A wrong top-level type, a null while decoding, or an empty map all yield null.
                // Any failure in the inner list is swallowed, leaving an empty list, and records
                // that fail to parse are skipped.
                vals = ByteCipher.decodeTyped((HashMap) ByteCipher.decode(data), String.class, String.class);
            } catch (ClassCastException e) {
                return null;
            } catch (NullPointerException e) {
                Logger.logError(e);
                return null;
            }
            if (vals == null || vals.isEmpty()) {
                return null;
            }

            LoginRecordList list = new LoginRecordList();
            ArrayList<byte[]> listBuff = null;
            try {
                listBuff = ByteCipher.decodeTyped((ArrayList) ByteCipher.decode(ByteCodec.decode(vals.remove("0"))), byte[].class);
            } catch (Exception e) {
            }
            if (listBuff != null) {
                for (byte[] buff : listBuff) {
                    LoginRecord r = LoginRecord.fromBytes(buff);
                    if (r != null) {
                        list.records.add(r);
                    }
                }
            }

            return list;
        }

        public byte[] toBytes() {
            ArrayList<byte[]> listBuff = new ArrayList<>();
            if (records != null) {
                for (LoginRecord r : records) {
                    listBuff.add(r.toBytes());
                }
            }

            HashMap<String, String> datas = new HashMap<>();
            datas.put("0", ByteCodec.encode(ByteCipher.encode(listBuff)));
            return ByteCipher.encode(datas);
        }
    }

    /**
     * Records are kept in a file named from the key; encryption uses the outer singleton's
     * cachePath.
     */
    static class LoginRecordStore extends RecordStore {
        LoginRecordStore(Context context, String appId) {
            super(context, appId, "mpay_oversea_sdk_" + appId, false);
        }

        private void saveRecords(LoginRecordList list) {
            if (list == null) {
                return;
            }

            byte[] data = encrypt(instance.cachePath, list.toBytes());
            save(data);
        }

        private LoginRecordList loadRecords() {
            byte[] data = load();
            return data != null ? LoginRecordList.fromBytes(decrypt(instance.cachePath, data)) : null;
        }

        /** Only the first record of this store's key is considered. */
        LoginRecord findGuestRecord() {
            LoginRecordList list = loadRecords();
            if (list != null && list.records != null) {
                for (LoginRecord r : list.records) {
                    // Only the first record whose uid equals the key is examined; it is returned
                    // only when its minorStatus is 102, and otherwise the search stops with null.
                    if (r.uid.equals(key)) {
                        if (r.minorStatus == 102) {
                            return r;
                        }
                        break;
                    }
                }
            }
            return null;
        }

        void removeRecord() {
            LoginRecordList list = loadRecords();
            if (list == null) {
                return;
            }

            for (LoginRecord r : list.records) {
                // Only the first match is removed, and nothing is saved when no record matches.
                // The break right after remove is required, because continuing the for-each over a
                // modified ArrayList would throw ConcurrentModificationException.
                if (r.uid.equals(key)) {
                    list.records.remove(r);
                    saveRecords(list);
                    break;
                }
            }
        }

        void upsertRecord(LoginInfo info) {
            if (info == null) {
                return;
            }

            // Only entries with minorStatus 102 are stored here, matching the status
            // findGuestRecord requires.
            if (info.minorStatus != 102) {
                return;
            }

            LoginRecord r = new LoginRecord(key, info.uid,
                    info.uid, info.minorStatus, info.ageStatus,
                    info.loginType, info.hasLogout);

            LoginRecordList list = loadRecords();
            if (list == null) {
                list = new LoginRecordList();
            } else {
                // Replaces the first record with the same uid; the new record always goes to the
                // end of the list.
                for (LoginRecord item : list.records) {
                    if (item.uid.equals(r.uid)) {
                        list.records.remove(item);
                        break;
                    }
                }
            }
            list.records.add(r);

            saveRecords(list);
        }
    }
}
