/*
 * Shows short messages one at a time in a non-focusable dialog pinned near the top of an activity,
 * fading each one in and out. One instance is kept per activity, keyed by the activity's hashCode
 * in a static map of soft references. While a message is on screen, show queues further messages
 * in pendingMessages. After each fade-out, the next queued message is played in the same dialog.
 * Once the queue is empty, the views are released, the cache entry is removed and the dialog is
 * dismissed, so the next show builds a new dialog.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class WelcomeMessageDialog {
    /**
     * Keyed by hashCode rather than identity; soft references let an unused instance be reclaimed
     * under memory pressure.
     */
    private static SparseArray<SoftReference<WelcomeMessageDialog>> dialogCache = new SparseArray<>();
    private Activity activity;
    private int activityHash;
    private LinkedList<CharSequence> pendingMessages = new LinkedList<>();
    private boolean isShowing;
    private View messageRoot;
    private TextView messageText;
    private Handler handler;
    private AlphaAnimation showAnimation;
    private AlphaAnimation hideAnimation;

    private WelcomeMessageDialog(Activity activity) {
        this.activity = activity;
        this.activityHash = activity.hashCode();
    }

    /**
     * A cached instance is reused only while it still holds messageRoot, meaning its dialog is
     * active. A reclaimed or finished instance is replaced by a new one under the same key.
     */
    public static synchronized WelcomeMessageDialog getInstance(Activity activity) {
        WelcomeMessageDialog dialog = null;
        SoftReference<WelcomeMessageDialog> dialogWrap = dialogCache.get(activity.hashCode());
        if (dialogWrap != null) {
            dialog = dialogWrap.get();
        }
        if (dialog == null || dialog.messageRoot == null) {
            dialog = new WelcomeMessageDialog(activity);
            dialogCache.put(dialog.activityHash,
                    new SoftReference<>(dialog));
        }
        return dialog;
    }

    /**
     * Empty messages are ignored. While a dialog is on screen, the message only joins the queue
     * and is shown later by the fade-out listener.
     */
    public synchronized void show(CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (isShowing) {
            pendingMessages.add(message);
            return;
        }
        AlertDialog dialog = new CustomAlertDialog(
                this.activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();

        // The dialog is shown before its content is set. If that fails, isShowing stays false so a
        // later call can try again, and this message is dropped.
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            this.isShowing = true;
        } catch (WindowManager.BadTokenException e) {
            Logger.logError(e);
            isShowing = false;
            return;
        } catch (Throwable e) {
            Logger.logError(e);
            isShowing = false;
            return;
        }

        try {
            View messageView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__welcome_layout, null, false);
            int width = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__welcome_width);
            dialog.setContentView(messageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (window != null) {
                WindowManager.LayoutParams param = window.getAttributes();
                // No dimming behind the dialog; with TOP gravity below, y becomes the gap from the
                // top of the screen.
                param.dimAmount = 0.f;
                param.y = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__margin_40);
                window.setAttributes(param);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                ViewUtil.setNotFocusable(window);
            }

            // Exceptions while inflating or styling are printed, and the dialog already shown
            // stays open with isShowing still true.
            animateMessage(dialog, messageView, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the message views once and reuses them for every queued message on the same dialog. A
     * new Handler is created on each call, bound to the calling thread's Looper. Each message
     * starts fading out 2500 ms after it appears, and the fade takes 600 ms. With messages A then
     * B, A fades at 2500 ms, and B starts when that fade ends, around 3100 ms.
     */
    private void animateMessage(final Dialog dialog, final View view, final CharSequence message) {
        if (messageRoot == null) {
            messageRoot = view.findViewById(R.id.netease_mpay_oversea__message_root);
        }
        if (messageText == null) {
            messageText = (TextView) view.findViewById(R.id.netease_mpay_oversea__message_text);
        }
        handler = new Handler();
        messageText.setText(message);
        showAnimation = new AlphaAnimation(0.f, 1.f);
        hideAnimation = new AlphaAnimation(1.f, 0.f);
        hideAnimation.setDuration(600);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next message reuses the same dialog and views. With none left, state is
                // cleared so getInstance and show start fresh on the next call.
                CharSequence msg = pendingMessages.poll();
                if (msg != null) {
                    animateMessage(dialog, view, msg);
                } else {
                    messageRoot = null;
                    messageText = null;
                    dialogCache.remove(activityHash);
                    dialog.dismiss();
                    isShowing = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        messageRoot.startAnimation(showAnimation);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageRoot.startAnimation(hideAnimation);
            }
        }, 2500);
    }
}
