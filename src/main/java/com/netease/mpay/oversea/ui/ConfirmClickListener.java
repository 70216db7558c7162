/*
 * Reports an unbind error once the user confirms its dialog: the handler maps the stored code, and
 * the mapped code goes with the error message to the handler's callback.
 */
package com.netease.mpay.oversea.ui;

import android.content.DialogInterface;

import com.netease.mpay.oversea.net.ErrorInfo;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final UnBindHandler handler;
    final int errorCode;
    final ErrorInfo info;

    ConfirmClickListener(UnBindHandler h, int code, ErrorInfo e) {
        this.handler = h;
        this.errorCode = code;
        this.info = e;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a callback, the click reports nothing.
        if (handler.callback != null) {
            int code = handler.mapErrorCode(errorCode);
            handler.callback.onFailure(code, info.message);
        }
    }
}
