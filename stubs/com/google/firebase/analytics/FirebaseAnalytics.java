// Stands in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics, not served here): it takes the
// events, user id and user properties it is given and writes them to the log (tag "FA"); nothing is uploaded.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.TreeSet;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics sInstance;

    private final Context context;
    private String userId;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : new TreeSet<String>(params.keySet())) {
                sb.append(sb.length() == 0 ? "" : ", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "Logging event: name=" + name + ", userId=" + userId + ", params={" + sb + "}");
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "Setting user id: " + id);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "Setting user property: " + name + "=" + value);
    }

    /** the id of this app install, made on the first call and kept */
    public Task<String> getAppInstanceId() {
        SharedPreferences sp = context.getSharedPreferences("com.google.firebase.analytics", Context.MODE_PRIVATE);
        String id = sp.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("app_instance_id", id).apply();
        }
        return Tasks.forResult(id);
    }
}
