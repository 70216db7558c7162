/*
 * Shows short toasts through a single instance tied weakly to one activity, and cancels the
 * previous toast before showing the next so that messages don't queue.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Short messages at the bottom of the screen; a new message replaces the one still shown.
 */
public class MessageBar {
    private static MessageBar instance;
    private final WeakReference<Activity> activityRef;
    private Toast toast;

    private MessageBar(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public static synchronized MessageBar getInstance(Activity activity) {
        // A new instance replaces the stored one when the activity differs or has been collected;
        // the old instance's toast is left as it is.
        if (instance == null || instance.activityRef.get() != activity) {
            instance = new MessageBar(activity);
        }
        return instance;
    }

    public void show(CharSequence message) {
        Activity activity = activityRef.get();
        // A null or empty message, or a gone or finishing activity, shows nothing.
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(message)) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        // The toast uses the application context, so it holds no reference to the activity.
        toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
