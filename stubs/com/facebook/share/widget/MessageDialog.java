// Stands in for facebook-share's com.facebook.share.widget.MessageDialog (no registry serves facebook-share):
// no Messenger answers here, so a shown dialog comes back as a user who cancels, through the callback registered.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class MessageDialog {
    // the real dialog finds its callback through its request code, the same for every MessageDialog
    private static FacebookCallback<Sharer.Result> registered;

    public MessageDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        registered = callback;
    }

    public static void show(Activity activity, ShareContent<?, ?> content) {
        final FacebookCallback<Sharer.Result> callback = registered;
        if (callback == null) {
            return;
        }
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        });
    }
}
