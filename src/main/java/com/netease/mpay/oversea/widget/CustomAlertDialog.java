package com.netease.mpay.oversea.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A dialog that does not take the input focus from the game and keeps the immersive (full screen) mode.
 */
public class CustomAlertDialog extends AlertDialog {

    public CustomAlertDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        ViewUtil.setNotFocusable(getWindow());
        super.show();
        ViewUtil.enableImmersiveMode(getWindow());
    }
}
