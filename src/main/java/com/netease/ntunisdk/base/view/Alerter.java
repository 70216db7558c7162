/*
 * Builds an AlertDialog and shows it on the activity's UI thread, so showDialog may be called from
 * any thread; a title or button with empty text is left out.
 */
package com.netease.ntunisdk.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

/** UniSDK's dialog: a message with up to two buttons, shown on the activity's UI thread. */
public class Alerter {
    private final Activity activity;

    public Alerter(Activity activity) {
        this.activity = activity;
    }

    public void showDialog(final String title, final String msg, final String ok, final DialogInterface.OnClickListener okListener,
                           final String cancel, final DialogInterface.OnClickListener cancelListener,
                           final DialogInterface.OnCancelListener onCancel) {
        // With no activity, or one that is finishing, nothing is shown and no listener ever runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg);
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                if (!TextUtils.isEmpty(ok)) {
                    builder.setPositiveButton(ok, okListener);
                }
                if (!TextUtils.isEmpty(cancel)) {
                    builder.setNegativeButton(cancel, cancelListener);
                }
                // Back press and outside touches dismiss the dialog only when onCancel is given;
                // otherwise only its buttons close it, and a dialog with no buttons stays.
                builder.setCancelable(onCancel != null);
                if (onCancel != null) {
                    builder.setOnCancelListener(onCancel);
                }
                builder.create().show();
            }
        });
    }
}
