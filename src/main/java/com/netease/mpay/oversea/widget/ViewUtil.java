/*
 * Static helpers for the SDK's UI. They build pressed/disabled state drawables from cached bitmaps
 * and apply ripple or press-effect backgrounds by API level. They set system UI, cutout and focus
 * flags on windows, and test whether touches fall inside or outside views. They feed web-page
 * layouts to LayoutAdjuster and open URLs, app settings or a Custom Tabs capable browser. Shared
 * state is limited to the BROWSER_PACKAGES list used by findCustomTabsPackage and the static click
 * timestamp inside DebouncedClickListener. Most window and launch helpers swallow their
 * exceptions, so callers get no failure signal.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.netease.mpay.oversea.BrowserLauncher;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.cache.BitmapCache2;
import com.netease.mpay.oversea.widget.notch.LayoutAdjuster;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ViewUtil {

    /**
     * Only the normal image is required: an empty normalUrl or a cache miss for it returns null.
     * Pressed and disabled images fall back to the normal bitmap when their URL is empty or not
     * cached. For example, a normal and a disabled URL with no pressed URL give a drawable whose
     * pressed state shows the normal image. All three bitmaps are requested at the same width and
     * height.
     */
    public static StateListDrawable loadStateDrawable(Context context, String normalUrl, String pressedUrl, String disabledUrl, int width, int height) {
        if (TextUtils.isEmpty(normalUrl)) {
            return null;
        }
        Bitmap normalBm = BitmapCache2.getInstance().getBitmap(normalUrl, width, height);
        if (normalBm == null) {
            return null;
        }
        Bitmap pressedBm = null;
        if (!TextUtils.isEmpty(pressedUrl)) {
            pressedBm = BitmapCache2.getInstance().getBitmap(pressedUrl, width, height);
        }
        if (pressedBm == null) {
            pressedBm = normalBm;
        }
        Bitmap disabledBm = null;
        if (!TextUtils.isEmpty(disabledUrl)) {
            disabledBm = BitmapCache2.getInstance().getBitmap(disabledUrl, width, height);
        }
        if (disabledBm == null) {
            disabledBm = normalBm;
        }
        return ViewUtil.buildStateListDrawable(context, normalBm, pressedBm, disabledBm);
    }

    /**
     * Fills the cutout area on API 28+ and hides the navigation bar with sticky immersive behavior
     * on API 19+. It adds its flags to the decor view's current flags instead of replacing them.
     * Unlike enableImmersiveMode, it does not lay content out behind the bars and does not hide
     * the status bar.
     */
    public static void enableFullScreen(final Window window) {
        if (window == null) {
            return;
        }

        int currentapiVersion = Build.VERSION.SDK_INT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        try {
            View decorView = window.getDecorView();

            if (currentapiVersion > Build.VERSION_CODES.HONEYCOMB && currentapiVersion < Build.VERSION_CODES.KITKAT) {
                // older releases hide the navigation bar this way
                decorView.setSystemUiVisibility(View.GONE);
            } else if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

                option |= 0x0002 | // SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        0x1000;    // SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                // OR-ing with the current visibility keeps any flags already set on the decor
                // view.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Same cutout handling and API split as enableFullScreen. On API 19+ it also lays content out
     * behind the status and navigation bars and hides the status bar. DeleteWarningDialogs calls
     * it on a dialog window while that window is still not focusable.
     */
    public static void enableImmersiveMode(final Window window) {
        if (window == null) {
            return;
        }

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        try {
            View decorView = window.getDecorView();

            if (currentapiVersion > Build.VERSION_CODES.HONEYCOMB && currentapiVersion < Build.VERSION_CODES.KITKAT) {
                // older releases hide the navigation bar this way
                decorView.setSystemUiVisibility(View.GONE);
            } else if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                int option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION    // SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN    // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE        // SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | 0x0002 // SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | 0x1000 // SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | 0x0004; // SYSTEM_UI_FLAG_FULLSCREEN
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Paired with clearNotFocusable; a null window is ignored by both.
     */
    public static void setNotFocusable(final Window window) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void clearNotFocusable(final Window window) {
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so the order of addState
     * calls decides the result. An enabled pressed view matches the first entry and gets the
     * pressed image. A focused view gets the pressed image even when disabled, because the focused
     * entry comes before the disabled one. The inactive image is used only for a view that is
     * disabled, not pressed and not focused. The empty set at the end catches every other case.
     * Any Throwable while building returns null.
     */
    public static StateListDrawable buildStateListDrawable(Context context, Bitmap normal, Bitmap pressed, Bitmap inactive) {
        try {
            StateListDrawable drawable = new StateListDrawable();
            Drawable d_normal = toDrawable(context, normal);
            Drawable d_pressed = toDrawable(context, pressed);
            Drawable d_inactive = toDrawable(context, inactive);
            drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, d_pressed);
            drawable.addState(new int[]{android.R.attr.state_pressed}, d_pressed);
            drawable.addState(new int[]{android.R.attr.state_focused}, d_pressed);
            drawable.addState(new int[]{android.R.attr.state_enabled}, d_normal);
            drawable.addState(new int[]{-android.R.attr.state_enabled}, d_inactive);
            drawable.addState(new int[]{}, d_normal);
            return drawable;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The bitmap is wrapped with the context's resources so the drawable uses the display density.
     */
    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        return drawable;
    }

    /**
     * Hides the soft keyboard for the activity's window when the input method is active. A null
     * activity, a missing decor view or any other exception is swallowed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(activity.getWindow().peekDecorView().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * lastClickTime is static, so the 300 ms window is shared by every instance. A click on any
     * debounced view is dropped if another was accepted less than 300 ms before. For example,
     * after a click is accepted at 1000 ms, a click at 1250 ms is ignored and one at 1300 ms is
     * accepted, because 300 is not below 300.
     */
    public static abstract class DebouncedClickListener implements View.OnClickListener {
        private static long lastClickTime = 0;

        @Override
        synchronized public void onClick(View v) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            Logger.log("t:" + (SystemClock.elapsedRealtime() - lastClickTime));
            onDebouncedClick(v);
        }

        protected abstract void onDebouncedClick(View v);
    }

    /**
     * A color of zero or below is replaced by the default before the ripple is applied.
     */
    public static void setRippleBackground(Drawable content, View targetView, int color) {
        if (color <= 0) {
            color = 0x44000000;
        }
        applyRipple(content, targetView, color);
    }

    /**
     * Done, Send, Go and Next are all routed to onActionDone and consumed by returning true. Any
     * other action returns false so the default editor handling still runs.
     */
    public static abstract class ImeActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                onActionDone(v);
                return true;
            }
            return false;
        }

        protected abstract void onActionDone(TextView v);
    }

    /**
     * A null view counts as not outside. The bounds come from the view's position in its window
     * and are exclusive, so a touch exactly on an edge counts as outside.
     */
    public static boolean isTouchOutside(View view, MotionEvent e) {
        boolean outside = false;
        if (view != null) {
            int[] location = new int[]{0, 0};
            view.getLocationInWindow(location);
            int left = location[0], top = location[1];
            int bottom = top + view.getHeight(), right = left + view.getWidth();

            if (!(e.getX() > left && e.getX() < right && e.getY() > top && e.getY() < bottom)) {
                outside = true;
            }
        }
        return outside;
    }

    /**
     * Above API 22 the theme-aware overload is used with a null theme; older releases only have
     * the single-argument form.
     */
    public static int getColorCompat(Resources resources, int colorId) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return resources.getColor(colorId, null);
        }
        return resources.getColor(colorId);
    }

    /**
     * Returns an empty string for null or for anything starting with http, which also covers
     * https. Any other value is returned unchanged, for example a file or custom-scheme URI.
     */
    public static String filterHttpUrl(String url) {
        if (url == null || url.startsWith("http")) {
            return "";
        }
        return url;
    }

    /**
     * Reads the platform status_bar_height dimension. A missing resource (identifier 0) or any
     * failure returns defVal unchanged.
     */
    public static int getStatusBarHeight(Context context, int defVal) {
        int result = defVal;
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height",
                    "dimen", "android");

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        } catch (Throwable e) {

        }
        return result;
    }

    /**
     * Works only on a live activity whose content frame has a first child that itself has
     * children. It passes the web title bar and web content views from that child to
     * LayoutAdjuster, along with the landscape flag from resources. The title bar target also gets
     * the 22-icon dimension.
     */
    public static void adjustWebLayout(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            boolean landscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
            ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
            ViewGroup container;
            if (rootView != null) {
                container = (ViewGroup) rootView.getChildAt(0);
            } else {
                container = null;
            }
            if (container != null && container.getChildCount() > 0) {
                LayoutAdjuster.getInstance(activity).adjust(activity, activity.getWindow(), new LayoutAdjuster.LayoutTarget[]{
                        new LayoutAdjuster.LayoutTarget(container.findViewById(R.id.netease_mpay_oversea__web_title_bar), true, true, landscape, 1, activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__icon_22)),
                        new LayoutAdjuster.LayoutTarget(container.findViewById(R.id.netease_mpay_oversea__web_content), false, true, landscape, 1),
                });
            }
        }
    }

    /**
     * Same targets as adjustWebLayout, but looked up under the given container instead of the
     * activity's content frame; a null container does nothing.
     */
    public static void adjustWebLayoutForView(Activity activity, View container) {
        if (activity != null && !activity.isFinishing()) {
            if (container == null) {
                return;
            }
            boolean landscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
            LayoutAdjuster.getInstance(activity).adjust(activity, activity.getWindow(), new LayoutAdjuster.LayoutTarget[]{
                    new LayoutAdjuster.LayoutTarget(container.findViewById(R.id.netease_mpay_oversea__web_title_bar), true, true, landscape, 1, activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__icon_22)),
                    new LayoutAdjuster.LayoutTarget(container.findViewById(R.id.netease_mpay_oversea__web_content), false, true, landscape, 1),
            });
        }
    }

    /**
     * Allowlist that findCustomTabsPackage checks Custom Tabs services against; array order does
     * not matter there.
     */
    private final static String[] BROWSER_PACKAGES = {
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "org.mozilla.firefox",
        "com.microsoft.emmx"
    };

    public static void setDefaultRipple(Drawable content, View targetView) {
        applyRipple(content, targetView, 0x44cccccc);
    }

    /**
     * DMM, STEAM and INHERIT get the same ripple color as setDefaultRipple; every other type,
     * including null, gets the other color.
     */
    public static void setButtonBackground(LoginType loginType, Drawable content, View targetView) {
        int color = 0x44000000;
        if (LoginType.DMM == loginType || LoginType.STEAM == loginType || LoginType.INHERIT == loginType) {
            color = 0x44cccccc;
        }
        applyRipple(content, targetView, color);
    }

    /**
     * Does nothing when either argument is null, leaving the existing background in place.
     * Otherwise it clears the background resource first and then sets a new one. On API 22+ the
     * ripple uses the same color for pressed and selected. Older releases fall back to
     * PressEffectDrawable, set through setBackground on API 16+ and the older
     * setBackgroundDrawable below that.
     */
    private static void applyRipple(Drawable content, View targetView, int color) {
        if (targetView != null && content != null) {
            targetView.setBackgroundResource(0);
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_selected},
                        },
                        new int[]{
                                color,color
                        }
                );
                RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, content, null);
                targetView.setBackground(rippleDrawable);
            } else if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                targetView.setBackground(new PressEffectDrawable(content));
            } else {
                targetView.setBackgroundDrawable(new PressEffectDrawable(content));
            }
        }
    }

    /**
     * Opens this app's system details page. The result comes back to onActivityResult with
     * requestCode, and any failure to start it is swallowed.
     */
    public static void openAppSettings(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the package manager for services that handle the Custom Tabs action. It returns the
     * package of the first one in the allowlist, or null if none qualify. The choice follows the
     * order of the query results, not the array order.
     */
    public static String findCustomTabsPackage(Context context) {
        String packageName = null;
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        PackageManager pkgManager = context.getPackageManager();
        List<ResolveInfo> services = pkgManager.queryIntentServices(serviceIntent, 0);
        if (services != null) {
            HashSet pkgNamesSupportingCustomTabs = new HashSet(Arrays.asList(BROWSER_PACKAGES));

            for(ResolveInfo info : services) {
                ServiceInfo serviceInfo = info.serviceInfo;
                if (serviceInfo != null && pkgNamesSupportingCustomTabs.contains(serviceInfo.packageName)) {
                    packageName = serviceInfo.packageName;
                    break;
                }
            }
        }
        return packageName;
    }

    /**
     * An empty URL returns false. BrowserLauncher is tried first; if it reports failure, a plain
     * ACTION_VIEW intent is started instead. False is returned only for an empty URL or when that
     * fallback throws. Being static synchronized, calls are serialized on the class.
     */
    public static synchronized boolean openUrl(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        BrowserLauncher browserLauncher = new BrowserLauncher(url);
        if (!browserLauncher.launchBrowser(activity)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(android.net.Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Uses on-screen coordinates with inclusive bounds, so a touch exactly on an edge counts as
     * inside; unlike isTouchOutside, a null view is not checked.
     */
    public static boolean isTouchInside(View view, MotionEvent e){
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        return !(e.getX() < location[0]) && !(e.getX() > (location[0] + view.getWidth())) && !(e.getY() < location[1]) && !(e.getY() > (location[1] + view.getHeight()));
    }
}
