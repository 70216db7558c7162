/*
 * Shows a full-screen, transparent loading dialog whose back-key handling asks an ApiBase whether
 * to close. create() builds it with a key listener, onCreate sets up the window and inflates the
 * loading layout, and show() wraps the system call with focus and immersive-mode adjustments.
 * showSafely and dismissSafely check the showing state first and log exceptions instead of
 * throwing them.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.tasks.Dismissable;
import com.netease.mpay.oversea.thirdapi.ApiBase;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class LoadingDialog3 extends Dialog implements Dismissable {

    public LoadingDialog3(Context context) {
        super(context);
    }

    /**
     * dismissCallback may be null, in which case back never triggers this early dismiss.
     */
    public static LoadingDialog3 create(Context context, boolean cancelable, final ApiBase dismissCallback) {
        LoadingDialog3 dialog = new LoadingDialog3(context);
        dialog.setCancelable(cancelable);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back event counts; repeats from holding the key are ignored.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (dismissCallback != null && dismissCallback.shouldDismiss()) {
                        dialog.dismiss();
                    }
                }
                // Returning false lets the dialog's own key handling run afterwards, so a
                // cancelable dialog can still cancel on back.
                return false;
            }
        });
        return dialog;
    }

    public void setDismissCallback(ApiBase apiBase) {

    }

    public void dismissSafely() {
        if (isShowing()) {
            try {
                dismiss();
            } catch (IllegalArgumentException ignore) {
                Logger.logException(ignore);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // requestFeature must run before setContentView, which is why it comes before the
            // inflate below.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            ViewUtil.enableImmersiveMode(window);
        }
        // Requires the dialog context to be a ContextWrapper whose base context is an Activity;
        // otherwise these casts throw.
        View loadingDialogView = ((Activity) ((ContextWrapper) getContext()).getBaseContext()).getLayoutInflater().inflate(R.layout.netease_mpay_oversea__loading_layout, null, false);
        setContentView(loadingDialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void show() {
        // The window is flagged not focusable around super.show(), and immersive mode is applied
        // again before that flag is cleared.
        ViewUtil.setNotFocusable(getWindow());
        super.show();
        ViewUtil.enableImmersiveMode(getWindow());
        ViewUtil.clearNotFocusable(getWindow());
    }

    @Override
    public void showSafely() {
        // Skips show() when the dialog is already showing; any exception from showing is logged,
        // not thrown.
        if (!isShowing()) {
            try {
                show();
            } catch (IllegalArgumentException ignore) {
                Logger.logException(ignore);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}
