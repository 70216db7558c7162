/*
 * Manages a single overlay button kept in static fields, together with the request flow for the
 * overlay permission. reqPermission opens the system setting and stores a callback that
 * onActivityResult fires once for the matching request code. startSingle adds the button through
 * the application context's WindowManager, and stop removes it. A tap on the button relaunches the
 * app's launch activity and then removes the button.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * The "back to game" button: while the player is in the app the game shared to, it floats over that app
 * (an overlay window, which needs the "draw over other apps" permission) and one tap brings the game back.
 */
class FloatingButtonUtil {
    private static final String TAG = "UniSDK share_compat";

    /**
     * hashCode can be negative; the mask keeps the code in 0..65535 even if abs overflows, so it
     * stays a small non-negative request code.
     */
    private static final int REQ_CODE = Math.abs("FloatingButtonUtil".hashCode()) & 0xffff;

    interface Callback {
        void done();
    }

    /**
     * Non-null only while a button is added; it blocks a second button and is what stop removes.
     */
    private static View sButton;
    private static Callback sCallback;
    /**
     * Set by the first reqPermission call and never reset, so shouldReqPermission is true at most
     * once per process.
     */
    private static boolean sRequested = false;

    /** the app declares the overlay permission at all */
    static boolean hasFloatingPermission(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (null != info.requestedPermissions) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** the player let the app draw over other apps */
    static boolean canShowFloatBtn(Context ctx) {
        // Before Android 6 the overlay permission is granted at install time, so no runtime check
        // applies.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx);
    }

    /** the player is asked once a run */
    static boolean shouldReqPermission(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !sRequested;
    }

    /** opens the system's overlay setting for the app; done() is called when the player comes back from it */
    static void reqPermission(Activity activity, Callback callback) {
        // Marked as requested before the launch, so a launch that fails still counts as the one
        // request.
        sRequested = true;
        sCallback = callback;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQ_CODE);
        } catch (Throwable t) {
            UniSdkUtils.w(TAG, "reqPermission: " + t.getMessage());
            // If the settings screen can't be opened, the stored callback runs at once, so the
            // caller still gets done().
            onActivityResult(REQ_CODE);
        }
    }

    static void onActivityResult(int requestCode) {
        // Other request codes, or no stored callback, are ignored. sCallback is cleared before
        // done(), so a repeated result does not call it again, and a new request made inside
        // done() keeps its own callback.
        if (REQ_CODE != requestCode || null == sCallback) {
            return;
        }
        Callback callback = sCallback;
        sCallback = null;
        callback.done();
    }

    /** shows the button, one at most */
    static void startSingle(final Context ctx) {
        if (null != sButton || !canShowFloatBtn(ctx)) {
            return;
        }
        final Context appCtx = ctx.getApplicationContext();
        // Built on the application context, so the overlay holds no reference to the activity that
        // asked for it.
        TextView button = new TextView(appCtx);
        button.setText("< " + appCtx.getApplicationInfo().loadLabel(appCtx.getPackageManager()));
        button.setTextColor(0xffffffff);
        button.setBackgroundColor(0xb0000000);
        // 10 dp converted to pixels, so at density 3.0 it is 30 px.
        int padding = (int) (10 * appCtx.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = appCtx.getPackageManager().getLaunchIntentForPackage(appCtx.getPackageName());
                if (null != intent) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    appCtx.startActivity(intent);
                }
                // The overlay is removed after the relaunch intent is sent, even when there is no
                // launch intent.
                stop(appCtx);
            }
        });

        // TYPE_APPLICATION_OVERLAY is required from Android 8 on, and TYPE_PHONE is used below
        // that. FLAG_NOT_FOCUSABLE leaves key input and focus to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        try {
            ((WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE)).addView(button, params);
            // Stored only after addView succeeds, so a failed add leaves startSingle free to try
            // again.
            sButton = button;
        } catch (Throwable t) {
            UniSdkUtils.w(TAG, "startSingle: " + t.getMessage());
        }
    }

    static void stop(Context ctx) {
        if (null == sButton) {
            return;
        }
        try {
            ((WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(sButton);
        } catch (Throwable t) {
            UniSdkUtils.w(TAG, "stop: " + t.getMessage());
        }
        // Cleared even when removeView fails, so a later startSingle can add a new button.
        sButton = null;
    }
}
