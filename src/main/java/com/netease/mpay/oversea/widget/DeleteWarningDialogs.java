/*
 * Shows a non-cancelable two-button warning dialog about a login type, with a message, the login
 * type's icon and label, and positive and negative buttons that forward to caller listeners. With
 * no usable activity or login type, the cancel listener runs at once and nothing is shown. The
 * dialog is shown before its content is inflated and styled. Its window stays not focusable until
 * the immersive flags have been applied. Each button calls its listener with the dialog and then
 * dismisses it.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class DeleteWarningDialogs {

    public static void showDeleteWarningDialog(Activity activity, LoginType loginType,
                                               String iconName, String detailMsg,
                                               String okButtonStr, DialogInterface.OnClickListener ok,
                                               String cancelButtonStr, DialogInterface.OnClickListener cancel) {
        // A missing or finishing activity or a null login type still gives the caller a negative
        // result through cancel, but with a null DialogInterface, so cancel listeners must accept
        // null.
        if (activity == null || activity.isFinishing() || loginType == null) {
            if (cancel != null) {
                cancel.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        builder1.setCancelable(false);
        final AlertDialog dialog = builder1.create();
        // Set before show so the window cannot take focus while its system UI flags are still
        // unset; it is cleared again below, only after enableImmersiveMode has run on the same
        // window.
        ViewUtil.setNotFocusable(dialog.getWindow());
        // If show fails, for a bad window token (silently) or any other exception (logged), the
        // method returns without calling either listener, unlike the early exit above.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException be) {
            return;
        } catch (Exception e) {
            Logger.logError(e);
            return;
        }

        View contentView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__delete_warning_dialog, null, false);
        int width = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        // Content must be set after show here; the same width is applied to the view and to the
        // window layout below so the two agree.
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window param = dialog.getWindow();
        if (param != null) {
            // The transparent window background leaves only what the inflated layout draws
            // visible.
            param.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            param.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            param.setGravity(Gravity.CENTER);
            ViewUtil.enableImmersiveMode(param);
            ViewUtil.clearNotFocusable(param);
        }

        TextView msgTv = (TextView) contentView.findViewById(R.id.netease_mpay_oversea__alert_message);
        // An empty or null detail message falls back to the enum constant name of the login type.
        msgTv.setText(TextUtils.isEmpty(detailMsg) ? loginType.name() : detailMsg);

        ImageView lastTypeIcon = (ImageView) contentView.findViewById(R.id.netease_mpay_oversea__login_type);
        TextView lastTypeText = (TextView) contentView.findViewById(R.id.netease_mpay_oversea__login_type_text);

        ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(
                activity, loginType, false);
        // Any exception while setting the label or icon, such as a null ButtonInfo, hides the
        // whole last-type row; INVISIBLE keeps its space so the rest of the layout does not move.
        try {
            lastTypeText.setText(iconName);
            lastTypeIcon.setImageDrawable(buttonInfo.getIcon());
        } catch (Exception e) {
            // hide view when fail to retrieve login type icon.
            (contentView.findViewById(R.id.netease_mpay_oversea__last_type)).setVisibility(View.INVISIBLE);
        }

        TextView okBtn = (TextView) (contentView.findViewById(R.id.netease_mpay_oversea__positive_button));
        ViewUtil.setDefaultRipple(okBtn.getBackground(), okBtn);
        okBtn.setText(okButtonStr);
        // The listener runs before dismiss, so it receives a dialog that is still open; the dialog
        // is dismissed even when ok is null.
        okBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ok != null) {
                    ok.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                dialog.dismiss();
            }
        });

        TextView cancelBtn = (TextView) (contentView.findViewById(R.id.netease_mpay_oversea__negative_button));
        ViewUtil.setDefaultRipple(cancelBtn.getBackground(), cancelBtn);
        cancelBtn.setText(cancelButtonStr);
        // Same order as the positive button: the cancel callback first, then dismiss, which also
        // happens when cancel is null.
        cancelBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (cancel != null) {
                    cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });
    }

}
