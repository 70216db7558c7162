/*
 * Handles the cancel button of the PN migration dialog by reporting error 10001 with an empty
 * message through WebLoginCallback.onError2.
 */
package com.netease.mpay.oversea.ui;

import android.content.DialogInterface;

import com.netease.mpay.oversea.net.ErrorInfo;

class CancelClickListener implements DialogInterface.OnClickListener {

    final PnMigrationRunnable runnable;

    CancelClickListener(PnMigrationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.outer.onError2(10001, new ErrorInfo(10001, ""));
    }
}
