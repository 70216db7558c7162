/*
 * Shows a dialog that asks for a verification code and hands the code to a VerifyListener. The
 * result comes back through a VerifyConfig, which is the VerifyCallback the caller keeps. show()
 * binds the dialog, the message view and the submit button into that config, so onSuccess closes
 * the dialog and onFailure re-enables submit and shows the error. Submit is enabled only while the
 * trimmed input is non-empty, and each submit disables it until onFailure. The skip button
 * dismisses the dialog and calls onClose; a cancel calls onCancel.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class VerifyDialog {
    /**
     * Optional. When null, show() uses a fresh VerifyConfig that the caller holds no reference to,
     * so no onSuccess or onFailure can reach that dialog.
     */
    private VerifyConfig config;

    public interface VerifyListener {
        void onSubmit(String code);

        void onCancel();

        void onClose();
    }

    public interface VerifyCallback {
        void onSuccess();

        void onFailure(String message);
    }

    /**
     * Holds the views of the dialog it was last bound to. They are set in show(), so onSuccess or
     * onFailure before any show() does nothing.
     */
    public static class VerifyConfig implements VerifyCallback {
        private AlertDialog dialog;
        private TextView messageView;
        private View submitView;

        public static VerifyConfig create() {
            return new VerifyConfig();
        }

        @Override
        public void onSuccess() {
            // Only a showing dialog is dismissed, and a failing dismiss is logged.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }

        @Override
        public void onFailure(String message) {
            // Submit is re-enabled even when the message is empty; an empty message leaves the
            // current text unchanged.
            if (submitView != null) {
                submitView.setEnabled(true);
            }
            if (messageView != null && !TextUtils.isEmpty(message)) {
                messageView.setText(message);
            }
        }
    }

    public VerifyDialog setConfig(VerifyConfig config) {
        this.config = config;
        return this;
    }

    public void show(final Activity activity, final VerifyListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A config passed to several show() calls is rebound to the newest dialog below, so later
        // results go to that dialog.
        final VerifyConfig verifyConfig = config != null ? config : VerifyConfig.create();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        ViewUtil.setNotFocusable(dialog.getWindow());
        // On BadTokenException nothing is shown, silently; other failures are logged. In both
        // cases no listener is called and the config keeps the views it held before.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignore) {
            return;
        } catch (Exception e) {
            Logger.logException(e);
            return;
        }
        View verifyView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__login_second_confirm_dialog, null, false);
        int width = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        dialog.setContentView(verifyView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // Clearing these two flags lets the EditText take focus and bring up the soft keyboard
            // inside the dialog window.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            ViewUtil.enableImmersiveMode(window);
            ViewUtil.clearNotFocusable(window);
        }

        TextView message = verifyView.findViewById(R.id.netease_mpay_oversea__alert_message);
        message.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__set_security_verify));
        final EditText inputView = verifyView.findViewById(R.id.netease_mpay_oversea__alert_input);
        inputView.setSingleLine(true);
        final TextView positive = verifyView.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(positive.getBackground(), positive);
        positive.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure));
        // Starts disabled. The TextWatcher enables it once the text has non-blank content: "  "
        // keeps it off, " 12 " turns it on.
        positive.setEnabled(false);
        TextView negative = verifyView.findViewById(R.id.netease_mpay_oversea__negative_button);
        ViewUtil.setDefaultRipple(negative.getBackground(), negative);
        negative.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_skip));

        // This binding is what lets the caller's onSuccess and onFailure act on this dialog.
        verifyConfig.dialog = dialog;
        verifyConfig.messageView = message;
        verifyConfig.submitView = positive;

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                positive.setEnabled(s != null && !TextUtils.isEmpty(s.toString().trim()));
            }
        });
        positive.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // The code sent is trimmed, so " 1234 " is sent as "1234". The empty check returns
                // without disabling the button or calling onSubmit.
                String code = inputView.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                // Submit stays disabled until onFailure re-enables it, so only one code is in
                // flight at a time; onSuccess dismisses the dialog instead.
                positive.setEnabled(false);
                if (listener != null) {
                    listener.onSubmit(code);
                }
            }
        });
        negative.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // dismiss() does not trigger the OnCancelListener, so skip reports only onClose,
                // never onCancel.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }
}
