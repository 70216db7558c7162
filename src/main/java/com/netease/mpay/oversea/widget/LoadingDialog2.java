/*
 * Process-wide holder of one LoadingDialog3. The dialog is created lazily and reused by every show
 * or create call until dismiss closes it and drops the reference, so the next call builds a new
 * one for the activity it is given.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;

import com.netease.mpay.oversea.tasks.Dismissable;
import com.netease.mpay.oversea.thirdapi.ApiBase;

public class LoadingDialog2 {
    private LoadingDialog3 dialog;
    private static LoadingDialog2 instance = null;

    public static LoadingDialog2 getInstance() {
        synchronized (LoadingDialog2.class) {
            if (instance == null) {
                instance = new LoadingDialog2();
            }
        }
        return instance;
    }

    private LoadingDialog2() {
    }

    /**
     * Returns the held dialog field rather than the call's result, so with a null or finishing
     * activity it returns whatever dialog was held before, possibly null.
     */
    public Dismissable show(Activity activity) {
        showDialogWithCallback( activity, null);
        return dialog;
    }

    // the dialog for a task: it shows and dismisses the dialog itself
    public Dismissable create(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (dialog == null) {
            dialog = LoadingDialog3.create(activity, false, null);
        }
        return dialog;
    }

    /**
     * The dismiss callback is replaced on every call, even with null, before the dialog is shown.
     */
    public Dismissable showDialogWithCallback(Activity activity, ApiBase callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if(dialog == null) {
            dialog = LoadingDialog3.create(activity,false, callback);
        }
        dialog.setDismissCallback(callback);
        dialog.showSafely();
        return dialog;
    }

    public void dismiss(){
        if(dialog != null){
            dialog.dismissSafely();
            dialog = null;
        }
    }
}
