/*
 * Shows an error message in a modal dialog with a single confirm button. When login info with a
 * type is given, it also shows a row with that account's channel icon and name. The dialog is
 * shown first and only then filled with the inflated layout, so a failing show leaves nothing half
 * built. Confirming dismisses the dialog and then calls the given listener with BUTTON_POSITIVE.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class ErrorDialog {

    public void show(final Activity activity, String message, LoginInfo loginInfo, final DialogInterface.OnClickListener confirmListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Neither the back key nor an outside tap closes it; only the confirm button does.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        // The window is kept from taking focus while it appears, so showing it does not pull the
        // game out of immersive mode. The flag is cleared again once immersive mode is set below.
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
                .inflate(R.layout.netease_mpay_oversea__login_new_guest_dialog, null, false);
        int w = activity.getResources()
                .getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        // Width comes from a dimension resource and height wraps the content, and the window gets
        // the same size below.
        dialog.setContentView(iDialog, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (window != null) {
            // A fully transparent window background leaves only the layout's own background
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            ViewUtil.enableImmersiveMode(window);
            ViewUtil.clearNotFocusable(window);
        }

        ((TextView) iDialog.findViewById(R.id.netease_mpay_oversea__alert_message)).setText(message);
        // The attention line of the inflated guest dialog layout is not used here.
        iDialog.findViewById(R.id.netease_mpay_oversea__alert_attention).setVisibility(View.GONE);

        View container = iDialog.findViewById(R.id.netease_mpay_oversea__current_user);
        if (loginInfo != null && loginInfo.loginType != null) {
            container.setVisibility(View.VISIBLE);
            ImageView iv = (ImageView) iDialog.findViewById(R.id.netease_mpay_oversea__login_type);
            TextView tv = (TextView) iDialog.findViewById(R.id.netease_mpay_oversea__nickname);
            ChannelButtons.ButtonInfo info = ChannelButtons.createIconButton(activity, loginInfo.loginType, false);
            // An empty nickname falls back to the channel button's title.
            tv.setText(TextUtils.isEmpty(loginInfo.nickname) ? info.getTitle() : loginInfo.nickname);
            try {
                iv.setImageDrawable(info.getIcon());
            } catch (Exception e) {
                // If the icon cannot be set, the whole account row is hidden instead of showing
                // without it.
                container.setVisibility(View.GONE);
            }
        } else {
            container.setVisibility(View.GONE);
        }

        View positive = iDialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(positive.getBackground(), positive);
        if (positive instanceof TextView) {
            ((TextView) positive).setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure));
        }
        positive.setVisibility(View.VISIBLE);
        positive.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Dismissed before the listener runs, so the dialog is already closing when the
                // listener receives it.
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        // Only the confirm button remains.
        iDialog.findViewById(R.id.netease_mpay_oversea__negative_button).setVisibility(View.GONE);
    }
}
