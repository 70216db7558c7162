/*
 * Runs on the UI thread after the web page reports a PN login: it shows the page's progress, then
 * opens a non-cancelable two-button dialog with the migration protocol text. The confirm button
 * gets a PnMigrationConfirmListener holding this runnable, and so its token; the cancel button
 * gets a CancelClickListener, which reports error 10001.
 */
package com.netease.mpay.oversea.ui;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.widget.Alerter;

class PnMigrationRunnable implements Runnable {

    final WebLoginCallback outer;
    final String token;

    PnMigrationRunnable(WebLoginCallback outer, String token) {
        this.outer = outer;
        this.token = token;
    }

    @Override
    public void run() {
        ((WebLoginController) outer.owner.delegate).reloadPage();
        String positive = PluginHelper.getStringById(outer.owner.activity, R.string.netease_mpay_oversea__confirm_sure);
        String negative = PluginHelper.getStringById(outer.owner.activity, R.string.netease_mpay_oversea__confirm_cancel);
        String message = PluginHelper.getStringById(outer.owner.activity, R.string.netease_mpay_oversea__pn_migrate_protocol);
        Alerter.Builder.nonCancelableTwoButtonDialog(outer.owner.activity, message, positive, new PnMigrationConfirmListener(this), negative, new CancelClickListener(this)).runPendingTask();
    }
}
