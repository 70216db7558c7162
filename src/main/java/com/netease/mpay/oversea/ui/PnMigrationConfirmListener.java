/*
 * Dialog click listener that, for any button, starts the migration on the runnable's outer object
 * with the runnable's token.
 */
package com.netease.mpay.oversea.ui;

import android.content.DialogInterface;

class PnMigrationConfirmListener implements DialogInterface.OnClickListener {

    final PnMigrationRunnable runnable;

    PnMigrationConfirmListener(PnMigrationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.outer.startPnMigration(runnable.token);
    }
}
