/*
 * Holds one lazily loaded LoginOptions per key, stored encrypted under the "sdk_config" preference
 * and rewritten whole by saveSdkConfig. A missing or undecodable value yields a fresh
 * LoginOptions. isDefaultConfig records whether the first load found no stored string, and
 * isLoggedOutConfig reports it when the login cache is disabled.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginOptions;
import com.netease.mpay.oversea.cache.KeyedStore;

public class SdkConfigStore extends KeyedStore{
    private LoginOptions sdkConfig;
    private static SdkConfigStore instance;
    private boolean isDefaultConfig = false;

    private SdkConfigStore(Context context, String key) {
        super(context, key);
    }

    public static SdkConfigStore getInstance(Context context, String key) {
        // The unlocked pre-check avoids taking the lock when the instance already matches the key;
        // the check is repeated inside the lock before replacing it.
        if (instance == null || (key != null && !key.equals(instance.key))) {
            synchronized (DeviceStore.class) {
                if (instance == null) {
                    instance = new SdkConfigStore(context, key);
                } else if (key != null && !key.equals(instance.key)) {
                    instance = new SdkConfigStore(context,key);
                }
            }
        }
        return instance;
    }

    private LoginOptions decodeSdkConfig(String codedData) {
        LoginOptions config = null;
        byte[] cData = ByteCodec.decode(codedData);
        // Falls back to defaults when either the decode step or the decrypt step returns null, so
        // a damaged value reads as a fresh configuration.
        if (cData == null) {
            config = new LoginOptions();
        } else {
            byte[] data = decrypt(cachePath, cData);
            if(data != null) {
                config = LoginOptions.fromBytes(data);
            } else {
                config = new LoginOptions();
            }
        }
        return config;
    }

    public LoginOptions getSdkConfig() {
        if (sdkConfig == null) {
            synchronized (SdkConfigStore.class) {
                if (sdkConfig == null) {
                    String codedData = prefs.getString("sdk_config", "");
                    if (TextUtils.isEmpty(codedData)) {
                        // The flag is set only on this first load, so a later saveSdkConfig does
                        // not change what isLoggedOutConfig reports.
                        isDefaultConfig = true;
                        sdkConfig = new LoginOptions();
                    } else {
                        isDefaultConfig = false;
                        sdkConfig = decodeSdkConfig(codedData);
                    }
                }
            }
        }
        return sdkConfig;
    }

    public static synchronized boolean isLoggedOutConfig(Context context,String key) {
        // Returns true only when the login cache is disabled and no "sdk_config" string existed
        // when the options were first loaded.
        if(!SdkContext.getSettings().isLoginCacheDisabled()) {
            return false;
        }
        SdkConfigStore store = getInstance(context,key);
        store.getSdkConfig();
        boolean isEmpty = store.isDefaultConfig;
        return isEmpty;
    }

    /**
     * Replaces the cached options and overwrites the stored copy, so the next read returns this
     * object without decoding.
     */
    public synchronized void saveSdkConfig(LoginOptions config) {
        sdkConfig = config;
        byte[] cData = encrypt(cachePath, config.toBytes());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("sdk_config", ByteCodec.encode(cData));
        editor.apply();
    }
}
