/*
 * Shows a confirmation dialog whose positive button stays disabled until the user types the
 * localized "confirm sure" text, compared ignoring case, and optionally logs clicks through
 * MCountTracker. Callers set tracking names with the chained setters and then call
 * showConfirmDialog. That method builds an AlertDialog, shows it, and only then replaces its
 * content with the inflated layout and wires the listeners. Cancel and the negative button both go
 * to the caller's negative listener and log the cancel event, while the positive listener runs
 * only on a matching input. Tracking fields are read when each event fires, so nothing is logged
 * while category is empty.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class ConfirmInputDialog {
    /**
     * Tracking category; while it is empty no event is logged, and the input-field listeners are
     * not attached at all.
     */
    private String category;
    private String confirmEvent;
    private String cancelEvent;
    private String inputEvent;

    /**
     * Returns this so it can be chained with setInputEvent before showConfirmDialog; the values
     * are read again each time a button or cancel event fires.
     */
    public ConfirmInputDialog setTrackingEvents(String category, String confirmEvent, String cancelEvent) {
        this.category = category;
        this.confirmEvent = confirmEvent;
        this.cancelEvent = cancelEvent;
        return this;
    }

    /**
     * Event logged when the input field is tapped or gains focus; it also needs a non-empty
     * category, and both are checked once, when the dialog is shown.
     */
    public ConfirmInputDialog setInputEvent(String inputEvent) {
        this.inputEvent = inputEvent;
        return this;
    }

    public void showConfirmDialog(final Activity activity, String confirmString, final DialogInterface.OnClickListener positiveButton, final DialogInterface.OnClickListener negativeButton) {
        // For an empty or null message nothing is shown and neither listener is ever called.
        if (TextUtils.isEmpty(confirmString)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        // A back-press cancel acts like the negative button: the caller's listener gets
        // BUTTON_NEGATIVE and the cancel event is logged, while the system dismisses the dialog
        // itself.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != negativeButton) {
                    negativeButton.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                }
                if (!TextUtils.isEmpty(category)) {
                    MCountTracker.getInstance().logButtonClick(activity, category, cancelEvent);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // Touching outside does not cancel, so only back or the two buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // The window is made not focusable before show() and the flag is cleared again in the
        // window block below.
        ViewUtil.setNotFocusable(dialog.getWindow());
        try {
            // A BadTokenException, such as one thrown when the activity's window is gone, ends the
            // call quietly, and no listener will fire for this request.
            dialog.show();
        } catch (WindowManager.BadTokenException ignore) {
            return;
        } catch (Exception e) {
            Logger.logException(e);
            return;
        }
        View confirmView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__login_second_confirm_dialog, null, false);
        int dialogParentWidth = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        // Content is set after show() so the inflated layout replaces the AlertDialog's own
        // content, using the fixed dialog width from resources.
        dialog.setContentView(confirmView, new ViewGroup.LayoutParams(dialogParentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // adjust dialog
        Window window = dialog.getWindow();
        if (null != window) {
            // no background
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(dialogParentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // FLAG_ALT_FOCUSABLE_IM is cleared so the soft keyboard can reach the EditText, since
            // AlertDialog sets that flag when its original content has no text editor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Full-screen mode is applied only on API level 29 and below.
            if (Build.VERSION.SDK_INT <= 29) ViewUtil.enableFullScreen(window);
            ViewUtil.clearNotFocusable(window);
        }
        // set text
        ((TextView) confirmView.findViewById(R.id.netease_mpay_oversea__alert_message)).setText(confirmString);
        final TextView positive = confirmView.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(positive.getBackground(), positive);
        positive.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure));
        // Starts disabled; the text watcher below enables it only while the input matches.
        positive.setEnabled(false);
        TextView negative = confirmView.findViewById(R.id.netease_mpay_oversea__negative_button);
        ViewUtil.setDefaultRipple(negative.getBackground(), negative);
        negative.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel));
        final EditText inputView = confirmView.findViewById(R.id.netease_mpay_oversea__alert_input);
        inputView.setSingleLine(true);
        inputView.setHint(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__alert_hint));
        inputView.addTextChangedListener(new TextWatcher() {
            private void updatePositiveButton(String s) {
                // Compared ignoring case against the same localized string used as the button
                // label, so typing "SURE" matches a "sure" label.
                boolean isConfirmSure = s != null && s.equalsIgnoreCase(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure));
                positive.setEnabled(isConfirmSure);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePositiveButton(s != null ? s.toString() : null);
            }
        });
        // Evaluated once at show time, so setting the input event later does not change this
        // dialog.
        if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(inputEvent)) {
            inputView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCountTracker.getInstance().logButtonClick(activity, category, inputEvent);
                }
            });
            inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        MCountTracker.getInstance().logButtonClick(activity, category, inputEvent);
                    }
                }
            });
        }
        // add listener
        negative.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (null != negativeButton) {
                    negativeButton.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                }

                if (!TextUtils.isEmpty(category)) {
                    MCountTracker.getInstance().logButtonClick(activity, category, cancelEvent);
                }
                // An explicit dismiss is needed because a click on a custom content view does not
                // close the dialog.
                dialog.dismiss();
            }
        });
        positive.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                String inputText = null;
                if (inputView != null) {
                    inputText = inputView.getText().toString();
                }
                // Re-checks the text instead of relying on the enabled state; input that does not
                // match leaves the dialog open and calls nothing.
                if (inputText != null && inputText.equalsIgnoreCase(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure))) {
                    if (null != positiveButton) {
                        positiveButton.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                    if (!TextUtils.isEmpty(category)) {
                        MCountTracker.getInstance().logButtonClick(activity, category, confirmEvent);
                    }
                    dialog.dismiss();
                }
            }
        });
    }
}
