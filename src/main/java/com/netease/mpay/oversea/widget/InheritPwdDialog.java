/*
 * Shows a dialog asking the user to set a password of 6 to 16 characters, with confirm, skip and
 * close actions, and passes the result to a Listener. A Controller set beforehand receives the
 * dialog and its notice text view, so the caller can later dismiss the dialog through onSuccess or
 * show a message through showError after handling onConfirm. Confirm does not close the dialog
 * itself. Skip, close and back-key cancel each notify the listener, close the dialog, and reset
 * the Controller so its later calls do nothing. The close, skip and confirm buttons and the input
 * field also log clicks to MCountTracker under one page name.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;
import com.netease.mpay.oversea.widget.ViewUtil.DebouncedClickListener;

public class InheritPwdDialog {
    private Controller controller;

    /**
     * Must be called before showDialog, since showDialog and the cancel handler use the controller
     * without a null check. Returns this for chaining.
     */
    public InheritPwdDialog setController(Controller controller) {
        this.controller = controller;
        return this;
    }

    /**
     * Returns at once, showing nothing, when the activity is null or finishing, or when the window
     * cannot be shown.
     */
    public void showDialog(Activity activity, Listener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        // A back-key cancel reports onCancel and detaches the controller; cancelling already
        // closes the dialog, so no dismiss call is made here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancel();
                }
                controller.reset();
            }
        });
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        ViewUtil.setNotFocusable(window);


        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger.logException(e);
            return;
        }

        View iDialog = activity.getLayoutInflater()
                .inflate(R.layout.netease_mpay_oversea__inherit_pwd_dialog, null, false);
        int w = activity.getResources()
                .getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_with_colse_width);
        dialog.setContentView(iDialog, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // Clearing these flags lets the password field take focus and bring up the soft
            // keyboard; the keyboard starts hidden, and the window pans when it opens.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Full screen is applied only up to API level Q.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                ViewUtil.enableFullScreen(window);
            }
            ViewUtil.clearNotFocusable(window);
        }

        controller.setDialog(dialog);
        // messageView and noticeView point to the same view, so a later showError replaces the
        // warning text set below.
        controller.messageView = (TextView) iDialog.findViewById(R.id.netease_mpay_oversea__alert_notice);

        TextView msgView = (TextView) iDialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        TextView noticeView = (TextView) iDialog.findViewById(R.id.netease_mpay_oversea__alert_notice);
        View closeButton = iDialog.findViewById(R.id.netease_mpay_oversea__close_button);

        TextView positiveBtn = (TextView) iDialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        TextView negativeBtn = (TextView) iDialog.findViewById(R.id.netease_mpay_oversea__negative_button);

        final EditText inputEdit = (EditText) iDialog.findViewById(R.id.netease_mpay_oversea__alert_input);

        ToggleButton visibilityToggleButton = (ToggleButton) iDialog.findViewById(R.id.netease_mpay_oversea__clear_pwd);
        final TextView deletePwdView = (TextView) iDialog.findViewById(R.id.netease_mpay_oversea__delete_pwd);

        ViewUtil.setDefaultRipple(positiveBtn.getBackground(), positiveBtn);
        ViewUtil.setDefaultRipple(negativeBtn.getBackground(), negativeBtn);


        msgView.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_switch_account_warnning));
        noticeView.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_warning));
        inputEdit.setSingleLine(true);
        inputEdit.setHint(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_hint));
        // Copies the message's typeface to the input; any failure is ignored and the default
        // typeface stays.
        try {
            inputEdit.setTypeface(msgView.getTypeface());
        } catch (Throwable e) {
        }


        positiveBtn.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure));
        // Confirm starts disabled, and the text watcher enables it only for a valid length.
        positiveBtn.setEnabled(false);
        negativeBtn.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_skip));

        deletePwdView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if(inputEdit != null){
                    inputEdit.setText("");
                }
            }
        });

        // Checked shows the password as plain text; unchecked masks it.
        visibilityToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(isChecked);
                if (isChecked) {
                    //设置EditText的显示和隐藏
                    inputEdit.setTransformationMethod(
                            HideReturnsTransformationMethod.getInstance());
                } else {
                    //密文
                    inputEdit.setTransformationMethod(
                            PasswordTransformationMethod.getInstance());
                }
            }
        });

        closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                // Close reports onCancel like the back key, then dismisses the dialog and detaches
                // the controller.
                dialog.dismiss();
                controller.reset();

                MCountTracker.getInstance().logButtonClick(activity, "guide_transfer_code", "close");
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            // Worked example: "abc12" (5 characters) keeps confirm disabled, "abc123" (6) enables
            // it, and 17 characters disable it again. Any text shows the clear button; empty text
            // hides it and disables confirm.
            private void updateState(String txt) {
                if(!TextUtils.isEmpty(txt)){
                    deletePwdView.setVisibility(View.VISIBLE);
                    //密码规则为6-16个字符
                    if (txt.length() >= 6 && txt.length() <= 16) {
                        positiveBtn.setEnabled(true);   //确认键可以操作了
                    } else {
                        //否则按钮不可点击
                        positiveBtn.setEnabled(false);
                    }
                }else{
                    deletePwdView.setVisibility(View.GONE);
                    positiveBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable is treated as empty text.
                String txt = editable != null ? editable.toString() : "";
                updateState(txt);
            }
        });
        // A click and a gain of focus both log the same set_pw event.
        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCountTracker.getInstance().logButtonClick(activity, "guide_transfer_code", "set_pw");
            }
        });
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    MCountTracker.getInstance().logButtonClick(activity, "guide_transfer_code", "set_pw");
                }
            }
        });
        negativeBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    // Skip reports onSkip rather than onCancel, so the caller can tell skip apart
                    // from close.
                    listener.onSkip();
                }
                dialog.dismiss();
                controller.reset();

                MCountTracker.getInstance().logButtonClick(activity, "guide_transfer_code", "skip");
            }
        });

        positiveBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The dialog stays open after confirm; the caller closes it through
                // Controller.onSuccess or reports a problem through showError. onConfirm runs only
                // when the text is non-empty and a listener exists, but the click is logged either
                // way.
                String pwd = null;
                if (inputEdit != null) {
                    pwd = inputEdit.getText().toString();
                }
                if (!TextUtils.isEmpty(pwd) && listener != null) {
                    listener.onConfirm(pwd);
                }
                MCountTracker.getInstance().logButtonClick(activity, "guide_transfer_code", "confirm");
            }
        });
    }

    /**
     * Receives the user's choice: onConfirm with the typed password, onSkip for the skip button,
     * and onCancel for the close button or back key.
     */
    public interface Listener {
        void onConfirm(String pwd);

        void onSkip();

        void onCancel();
    }

    /**
     * Lets the code that handles onConfirm report back to the open dialog.
     */
    public interface Callback {
        void onSuccess();

        void showError(String msg);
    }

    /**
     * Holds the currently shown dialog and its notice view. reset clears both, so calls after
     * skip, close or cancel do nothing. onSuccess only dismisses the dialog and does not reset.
     */
    public static class Controller implements Callback {
        private TextView messageView;
        private Dialog dialog;

        public static Controller create() {
            return new Controller();
        }

        void reset() {
            messageView = null;
            dialog = null;
        }

        @Override
        public void onSuccess() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        public void showError(String msg) {
            // Makes the notice view visible with msg; does nothing before showDialog or after
            // reset.
            if (messageView != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(msg);
            }
        }

        Controller setDialog(Dialog dialog) {
            this.dialog = dialog;
            return this;
        }
    }
}
