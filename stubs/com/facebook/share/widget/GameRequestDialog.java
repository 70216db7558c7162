// Stands in for facebook-share's com.facebook.share.widget.GameRequestDialog (no registry serves facebook-share):
// no Facebook answers here, so a shown request comes back as a user who cancels, through the callback registered.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    private final Activity activity;
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        final FacebookCallback<Result> callback = this.callback;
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

    public static final class Result {
    }
}
