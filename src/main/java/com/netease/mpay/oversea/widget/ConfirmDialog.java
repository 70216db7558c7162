/*
 * Shows a confirmation dialog with a custom layout: a fixed tip and confirm message, an optional
 * row with the current account's channel icon and nickname, and up to two buttons whose texts and
 * listeners come from show. The constructor stores the activity, login type and nickname, and show
 * builds, displays and fills the dialog in one call. When cancelable, a back-key cancel is
 * reported to the negative listener as BUTTON_NEGATIVE, the same as pressing the negative button.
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
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;
import com.netease.mpay.oversea.widget.ViewUtil.DebouncedClickListener;

public class ConfirmDialog {

    private Activity activity;
    private LoginType userInfo;
    /**
     * Nickname for the account row; when it is empty, show replaces it with the channel button
     * title, and the replacement stays for later calls.
     */
    private String nickname;

    public ConfirmDialog(Activity activity, LoginType userInfo, String nickname){
        this.activity = activity;
        this.userInfo = userInfo;
        this.nickname = nickname;
    }

    /**
     * Each button is shown only when its text is non-null, and a null listener still lets that
     * button dismiss the dialog. If the window cannot be shown, the method returns without
     * inflating anything and no listener is called.
     */
    public void show(String positiveText, final DialogInterface.OnClickListener positiveListener,
                            String negativeText, final DialogInterface.OnClickListener negativeListener, String title, boolean cancelable){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        if(cancelable) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
               public void onCancel(DialogInterface dialog) {
                   if(negativeListener != null) {
                       negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                   }
                }
            });
        }

        final AlertDialog dialog = builder.create();
        // Outside touches never cancel, so with cancelable true only the back key reaches the
        // cancel listener.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        // The window is put in the not-focusable state before show, and that state is cleared only
        // after the layout is set, so the two ViewUtil calls bracket show.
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
        // Content is replaced after show, since AlertDialog installs its own layout when it is
        // first shown. Width comes from a dimension resource and height wraps.
        dialog.setContentView(iDialog, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (window != null) {
            // A transparent background, so only the inflated layout's own drawing shows.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            ViewUtil.enableImmersiveMode(window);
            ViewUtil.clearNotFocusable(window);
        }

        ((TextView)iDialog.findViewById(R.id.netease_mpay_oversea__alert_message)).setText(
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__create_new_guest_tips));

        ((TextView)iDialog.findViewById(R.id.netease_mpay_oversea__alert_attention)).setText(
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__create_new_guest_confirm));

        // The account row appears only when a login type was given; for null it stays hidden.
        if(userInfo != null) {
            View container = iDialog.findViewById(R.id.netease_mpay_oversea__current_user);
            container.setVisibility(View.VISIBLE);

            ImageView iv = (ImageView)iDialog.findViewById(R.id.netease_mpay_oversea__login_type);
            TextView tv = (TextView)iDialog.findViewById(R.id.netease_mpay_oversea__nickname);

            ChannelButtons.ButtonInfo info = ChannelButtons.createIconButton(activity, userInfo, false);

            if(TextUtils.isEmpty(nickname)) {
                // For example, a null or empty nickname becomes the channel button's title.
                nickname = info.getTitle();
            }

            tv.setText(nickname);
            // If setting the icon throws, the whole account row is hidden even though the nickname
            // text was already set.
            try {
                iv.setImageDrawable(info.getIcon());
            } catch (Exception e) {
                iDialog.findViewById(R.id.netease_mpay_oversea__current_user).setVisibility(View.GONE);
            }
        }else {
            iDialog.findViewById(R.id.netease_mpay_oversea__current_user).setVisibility(View.GONE);
        }

        View iButton = iDialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(iButton.getBackground(), iButton);
        if(positiveText != null) {
            ((TextView)iButton).setText(positiveText);
            iButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // The listener runs before dismiss, so the dialog is still showing when it is
                    // called.
                    if(positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            iButton.setVisibility(View.VISIBLE);
        }else {
            iButton.setVisibility(View.GONE);
        }

        // The same variable is reused for the negative button, which is set up the same way.
        iButton = iDialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        ViewUtil.setDefaultRipple(iButton.getBackground(), iButton);
        if(negativeText != null) {
            ((TextView)iButton).setText(negativeText);
            iButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if(negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
            iButton.setVisibility(View.VISIBLE);
        }else {
            iButton.setVisibility(View.GONE);
        }

    }
}
