/*
 * Saves small SDK values in two SharedPreferences files: one for each key pair, holding the config
 * key and the transaction id suffix, and one shared by all key pairs, holding the last client-info
 * upload time. File names, key names and string values go through SdkUtils.base64Encode and are
 * decoded on read. Writes use apply(), so they are queued and return before the data reaches disk.
 */
package com.netease.mcount;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mcount.util.SdkUtils;

public class PrefsStore {

    private static final class PrefKeys {
        public final static String versionKey = SdkUtils.base64Encode("version");
        public final static String configKey = SdkUtils.base64Encode("config_key");
        public final static String lastUploadClientInfoTimeKey = SdkUtils.base64Encode("last_upload_client_info_time_key");
        public final static String transactionIdSuffixKey = SdkUtils.base64Encode("last_transaction_id_suffix");
    }

    private final static String prefsName = SdkUtils.base64Encode("com.netease.mcount.netease_mcount");
    private final static String commonPrefsName = SdkUtils.base64Encode("common");
    /**
     * The shared file's name is the common prefix with the encoded "common" appended, so one value
     * is seen by every key pair.
     */
    private final static String globalPrefsName = prefsName + commonPrefsName;
    private Context context;
    private String appKey;
    private String appSecret;

    public PrefsStore(Context context,String appKey,String appSecret) {
        this.context = context;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    private SharedPreferences getAppPrefs() {
        // Each key pair gets its own file, named from the prefix plus the encoded joinKey of key
        // and secret.
        return context.getSharedPreferences(prefsName + SdkUtils.base64Encode(SdkUtils.joinKey(appKey,appSecret)), Context.MODE_PRIVATE);
    }

    private SharedPreferences getGlobalPrefs() {
        return context.getSharedPreferences(globalPrefsName, Context.MODE_PRIVATE);
    }

    public final String getConfigKey()
    {
        SharedPreferences prefs = getAppPrefs();
        // With nothing stored, the empty default goes through base64Decode.
        return SdkUtils.base64Decode(prefs.getString(PrefKeys.configKey, ""));
    }

    /**
     * Returns 0 until setTransactionIdSuffix has stored a value for this key pair.
     */
    public final int getTransactionIdSuffix() {
        SharedPreferences prefs = getAppPrefs();
        return prefs.getInt(PrefKeys.transactionIdSuffixKey,0);
    }

    public final void setTransactionIdSuffix(int value) {
        SharedPreferences prefs = getAppPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PrefKeys.transactionIdSuffixKey, value);
        editor.apply();
    }

    public final void setLastUploadClientInfoTime(long value) {
        SharedPreferences prefs = getGlobalPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PrefKeys.lastUploadClientInfoTimeKey, SdkUtils.base64Encode(String.valueOf(value)));
        editor.apply();
    }

    public final void setConfigKey(String value) {
        SharedPreferences prefs = getAppPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        // Each config-key write also records version 3 in the same file and the same apply().
        editor.putInt(PrefKeys.versionKey, 3);
        editor.putString(PrefKeys.configKey, SdkUtils.base64Encode(value));
        editor.apply();
    }

    /**
     * The time is stored as encoded text. Anything that fails to decode or parse is logged and
     * returns 0, so 0 also stands for "no usable value".
     */
    public final long getLastUploadClientInfoTime() {
        SharedPreferences prefs = getGlobalPrefs();
        try {
            return Long.parseLong(SdkUtils.base64Decode(prefs.getString(PrefKeys.lastUploadClientInfoTimeKey, "")));
        } catch (NumberFormatException e) {
            SdkUtils.handleError(e);
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
        return 0;
    }
}
