/*
 * Shows a modal alert whose look comes from a custom layout placed into an AlertDialog, with up to
 * two text buttons wired to the caller's listeners. The dialog width is 80% of the shorter screen
 * side. alert builds and shows the dialog, then sets its content; DialogInfo measures the screen
 * from the activity, swapping width and height to match the requested orientation. The window is
 * made non-focusable before show and focusable again once the layout is set.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.ma100asia.R;
import com.netease.ntunisdk.base.UniSdkUtils;

public class Alerts {

    /**
     * Nothing is shown when msg is null or empty. context must be an Activity because it is cast
     * for screen metrics. A null ok_text or cancel_text hides that button.
     */
    public static void alert(final Context context, CharSequence msg,
                             final String ok_text, final DialogInterface.OnClickListener ok_listener,
                             final String cancel_text, final DialogInterface.OnClickListener cancel_listener, final boolean cancelable) {
        if(TextUtils.isEmpty(msg)){
            return;
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setCancelable(cancelable);

        // A back-press cancel is mapped to a button. With a non-empty cancel_text, cancel_listener
        // gets BUTTON_NEGATIVE. Otherwise, with a non-empty ok_text, ok_listener gets
        // BUTTON_POSITIVE; with neither, no listener runs. For example, cancel_text "" still shows
        // the cancel button (the buttons check only null), but a cancel reaches ok_listener.
        if (cancelable) {
            dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!TextUtils.isEmpty(cancel_text)) {
                        if (null != cancel_listener) {
                            cancel_listener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                        }
                    } else if (TextUtils.isEmpty(cancel_text) && !TextUtils.isEmpty(ok_text)) {
                        if (null != ok_listener) {
                            ok_listener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                        }
                    }
                }
            });
        }

        AlertDialog dlgAlert = dlgBuilder.create();
        // Touching outside never dismisses the dialog, even when it is cancelable, so only back or
        // a button closes it.
        dlgAlert.setCanceledOnTouchOutside(false);

        Window dialogWin = dlgAlert.getWindow(); // 获取 dialog 的 window
        clearDialogFocusable(dialogWin); // 显示期间暂时让窗口不可获取焦点

        try {
            // If show throws, the method returns before inflating content, so no buttons are
            // wired.
            dlgAlert.show();
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // The builder sets no message or buttons. What the user sees is this layout, installed
        // with setContentView after show.
        View dialogView = inflater.inflate(R.layout.share_twitter_dialog, null, false);

        DialogInfo mDialogInfo = new DialogInfo();
        Activity gameActivity = (Activity) context;
        mDialogInfo.getScreenInfo(gameActivity);
        // Example: a 1080x2340 screen has a shorter side of 1080, giving menuWidth 864 px.
        double screenMinSize = Math.min(mDialogInfo.mScreenWidth, mDialogInfo.mScreenHeight);
        int menuWidth = (int) (screenMinSize * 0.8);

        dlgAlert.setContentView(dialogView,
                new ViewGroup.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (null != dialogWin) {
            // A transparent window background leaves only the layout's own background visible, and
            // setLayout applies the same width to the window.
            dialogWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWin.setLayout(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            /**
             * center the dialog content view.
             * */
            dialogWin.setGravity(Gravity.CENTER);
        }

        // This pairs with clearDialogFocusable above; the window cannot take focus between the two
        // calls.
        resetDialogFocusable(dialogWin); // 重新获取输入焦点

        TextView txtContent = (TextView) dialogView.findViewById(R.id.share_twitter__alert_message);
        txtContent.setText(msg);

		TextView mPositiveBtn = (TextView) dialogView.findViewById(R.id.share_twitter__positive_button);
		if (null != ok_text) {
			mPositiveBtn.setText(ok_text);
			mPositiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != ok_listener) {
						// The listener gets dlgAlert as its DialogInterface and runs before the
						// dialog is dismissed.
						ok_listener.onClick(dlgAlert, AlertDialog.BUTTON_POSITIVE);
					}
					dlgAlert.dismiss();
				}
			});
			mPositiveBtn.setVisibility(View.VISIBLE);
		}else {
			mPositiveBtn.setVisibility(View.GONE);
		}

		TextView mNegativeBtn = (TextView) dialogView.findViewById(R.id.share_twitter__negative_button);
		if (null != cancel_text) {
			mNegativeBtn.setText(cancel_text);
			mNegativeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != cancel_listener) {
						cancel_listener.onClick(dlgAlert, AlertDialog.BUTTON_NEGATIVE);
					}
					dlgAlert.dismiss();
				}
			});
			mNegativeBtn.setVisibility(View.VISIBLE);
		}else {
			mNegativeBtn.setVisibility(View.GONE);
		}
    }

    /**
     * 暂时让 dialog 窗口不可获取焦点
     * */
    public static void clearDialogFocusable(Window dialog) {
        // A null window is ignored.
        if (null == dialog) {
            return;
        }
        dialog.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * 重新获取输入焦点
     * */
    public static void resetDialogFocusable(Window dialog) {
        if (null == dialog) {
            return;
        }
        dialog.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * A class represents main info of sdk display params such as screen width,
     * height, density,etc ...
     * */
    public static class DialogInfo {
        private static final String TAG = "Twitter SDK";

        public float mDensity;

        /**
         * The default 350 holds only until getScreenInfo recomputes it.
         */
        public int mViewPortWidth = 350;

        private WindowManager.LayoutParams mDialogLayoutParams;

        private int mScreenWidth;

        private int mScreenHeight;

        /**
         * get current device display params info.
         * */
        private void getScreenInfo(Activity gameActivity) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            gameActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            // A density of 0 falls back to 3, which also keeps the viewport division below away
            // from zero.
            mDensity = outMetrics.density == 0 ? 3 : outMetrics.density;
            mScreenWidth = outMetrics.widthPixels;
            mScreenHeight = outMetrics.heightPixels;
            int densityDpi = outMetrics.densityDpi;
            String brand = Build.MODEL;
            // For one specific Build.MODEL at 320 dpi reporting 2201x1080 in either order, the
            // size is replaced by 1467x720 in the same order.
            if ("vivo X21UD A".equals(brand)) {
                if (densityDpi == 320 && mScreenWidth == 2201 && mScreenHeight == 1080) {
                    mScreenWidth = 1467;
                    mScreenHeight = 720;
                }else if (densityDpi == 320 && mScreenWidth == 1080 && mScreenHeight == 2201) {
                    mScreenWidth = 720;
                    mScreenHeight = 1467;
                }
            }

            // This uses the requested orientation, not the current one. Only the fixed and sensor
            // portrait or landscape values trigger a swap; any other value keeps the raw metrics.
            // Example: requested portrait with metrics 2340x1080 becomes 1080x2340.
            int orientation = getGameActivityScreenOrientation(gameActivity);
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                    orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) { // 竖屏
                if (mScreenWidth > mScreenHeight) {
                    int width = mScreenWidth;
                    mScreenWidth = mScreenHeight;
                    mScreenHeight = width;
                    UniSdkUtils.d(TAG,
                        "correct-- width:" + mScreenWidth + ",height:" + mScreenHeight + ",density:" + mDensity + ",densityDpi:" + densityDpi);
                }
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) { // 横屏
                if (mScreenWidth < mScreenHeight) {
                    int width = mScreenWidth;
                    mScreenWidth = mScreenHeight;
                    mScreenHeight = width;
                    UniSdkUtils.d(TAG,
                        "correct-- width:" + mScreenWidth + ",height:" + mScreenHeight + ",density:" + mDensity + ",densityDpi:" + densityDpi);
                }
            }

            if(isWideScreen()) {
                // Example: 2340x1080 at density 3 has a ratio of about 2.17, which counts as wide,
                // so the viewport is 2340 / 3.5 = 668.
                mViewPortWidth = (int) ((double) mScreenWidth / (0.5 + mDensity));
            }else {
                mViewPortWidth = (int) (mScreenWidth / mDensity);
            }
        }

        /**
         * 获取当前Activity请求的屏幕方向标识
         * */
        private int getGameActivityScreenOrientation(Activity gameActivity) {
            int orientation = gameActivity.getRequestedOrientation();
            return orientation;
        }

        /**
         * 判断当前环境是否宽屏
         * */
        private boolean isWideScreen() {
            // About 16:9; only a strictly larger width-to-height ratio counts as wide.
            final float WIDE_SCREEN_RATIO = 1.77777778f;
            // This is float division, so a zero height raises no exception.
            float wpHRatio = 1f * mScreenWidth / mScreenHeight;
            if (wpHRatio > WIDE_SCREEN_RATIO) {
                return true;
            }
            return false;
        }
    }

}
