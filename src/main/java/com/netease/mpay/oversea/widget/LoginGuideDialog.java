/*
 * Shows a confirm dialog with a message and one login channel (its icon and title), and reports
 * the player's choice to two listeners and an optional click tracker. setTrackingKeys stores the
 * category and event names that track() sends later. show() builds the AlertDialog and shows it
 * first, and only then inflates the custom content and styles the window. The confirm button and
 * the channel row share one login path. The cancel button and a cancel of the dialog both reach
 * cancelListener with BUTTON_NEGATIVE.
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
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class LoginGuideDialog {
    private String category;
    private String confirmEvent;
    private String cancelEvent;

    /**
     * Returns this so it can be chained before show(). The keys are read when a button is clicked,
     * not when show() runs, so keys set later still apply to an open dialog.
     */
    public LoginGuideDialog setTrackingKeys(String category, String confirmEvent, String cancelEvent) {
        this.category = category;
        this.confirmEvent = confirmEvent;
        this.cancelEvent = cancelEvent;
        return this;
    }

    private void track(Activity activity, String event) {
        // Both the category and the event must be non-empty, so without a setTrackingKeys call no
        // click is tracked.
        if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(event)) {
            MCountTracker.getInstance().logButtonClick(activity, category, event);
        }
    }

    public void show(final Activity activity, String message, LoginType loginType, ChannelButtons.ButtonInfo button,
                     final DialogInterface.OnClickListener loginListener, final DialogInterface.OnClickListener cancelListener) {
        // A missing or finishing activity can't host the dialog, so nothing is shown and no
        // listener is called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        // A cancel (the back key, since cancelable is true) is reported like the cancel button:
        // cancelListener gets BUTTON_NEGATIVE, then the cancel event is tracked.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                track(activity, cancelEvent);
            }
        });
        final AlertDialog dialog = builder.create();
        // Taps outside the dialog don't close it; only the back key or the buttons do.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        ViewUtil.setNotFocusable(window);

        // show() throws BadTokenException when the activity's window token is no longer valid;
        // that case is dropped silently and other failures are logged. Either way the content is
        // never built and no listener is called.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger.logException(e);
            return;
        }
        // The content is inflated and set only after show() succeeded. Its width comes from a
        // dimension resource and its height wraps the content.
        View iDialog = activity.getLayoutInflater()
                .inflate(R.layout.netease_mpay_oversea__delete_warning_dialog, null, false);
        int w = activity.getResources()
                .getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        dialog.setContentView(iDialog, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (window != null) {
            // A fully transparent window background lets the layout's own background show at its
            // edges.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            ViewUtil.enableImmersiveMode(window);
            ViewUtil.clearNotFocusable(window);
        }

        ((TextView) iDialog.findViewById(R.id.netease_mpay_oversea__alert_message)).setText(message);

        // A button passed by the caller wins; otherwise one is built for loginType. If neither
        // gives one, the channel row is hidden.
        ChannelButtons.ButtonInfo info = button != null ? button : ChannelButtons.createLoginButton(activity, loginType, false);
        View channelView = iDialog.findViewById(R.id.netease_mpay_oversea__last_type);
        if (info != null) {
            channelView.setVisibility(View.VISIBLE);
            ((TextView) iDialog.findViewById(R.id.netease_mpay_oversea__login_type_text)).setText(info.getTitle());
            // A failure while setting the icon is logged and leaves the title in place.
            try {
                ((ImageView) iDialog.findViewById(R.id.netease_mpay_oversea__login_type)).setImageDrawable(info.getIcon());
            } catch (Exception e) {
                Logger.logException(e);
            }
            ViewUtil.setButtonBackground(loginType, channelView.getBackground(), channelView);
        } else {
            channelView.setVisibility(View.GONE);
        }

        TextView positive = iDialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(positive.getBackground(), positive);
        positive.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_continue));
        // One listener serves both the confirm button and the channel row. SafeClickListener drops
        // any tap within 500 ms of the last tap accepted by any SafeClickListener, so a double tap
        // logs in once.
        View.OnClickListener login = new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // The dialog is dismissed before loginListener runs, so it is already closing when
                // the listener acts.
                dialog.dismiss();
                if (loginListener != null) {
                    loginListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                track(activity, confirmEvent);
            }
        };
        positive.setOnClickListener(login);
        channelView.setOnClickListener(login);

        TextView negative = iDialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        ViewUtil.setDefaultRipple(negative.getBackground(), negative);
        negative.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel));
        negative.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // dismiss(), not cancel(), so the OnCancelListener above does not fire, and
                // cancelListener and the cancel tracking each run once.
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                track(activity, cancelEvent);
            }
        });
    }
}
