// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config, not served here). The app has
// no Firebase project to fetch from, so a fetch fails and every key reads as the SDK's static default.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance keeps the settings and last fetch state. getInfo reports fetch time -1 and
 * NO_FETCH_YET until fetchAndActivate sets FAILURE and the current time, then returns a failed
 * task. getAll is always empty.
 */
public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static FirebaseRemoteConfig sInstance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    private long fetchTimeMillis = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
        fetchTimeMillis = System.currentTimeMillis();
        return Tasks.forException(new Exception("fetch failed: no Firebase project in the app"));
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        return new HashMap<String, FirebaseRemoteConfigValue>();
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(fetchTimeMillis, lastFetchStatus, settings);
    }

    public String getString(String key) {
        return "";
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public long getLong(String key) {
        return 0L;
    }

    public double getDouble(String key) {
        return 0D;
    }
}
