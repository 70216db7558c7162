/*
 * Keeps a map from tag to a light or dark choice for the system bars, and applies the choice for
 * one tag to the window of a weakly held activity. updateState stores a choice and applies it at
 * once. refreshState makes a tag current and applies its choice, and refreshCurrentState applies
 * the current tag again, for example after a rotation. The portrait or landscape setter is picked
 * from the current configuration. Each setter uses the setSystemUiVisibility flags when
 * useLegacyWay holds (API 30 or lower, or the cached HarmonyOS check), and WindowInsetsController
 * otherwise.
 */
package com.netease.ntunisdk.piclib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SysStatusController {
    private static final String TAG = "SystemUiController";
    /**
     * Weak, so the controller does not keep the activity reachable; once it is cleared,
     * refreshState returns without touching any window.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Tag to true for white bars or false for black bars; putting an existing tag again overwrites
     * its choice.
     */
    private final HashMap<String, Boolean> states = new HashMap<>();

    public SysStatusController(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * 添加一个状态
     *
     * @param tag     标记，唯一
     * @param isWhite 是否是白色
     */
    public void updateState(String tag, boolean isWhite) {
        states.put(tag, isWhite);
        // Applies the new choice at once and makes this tag the current one.
        refreshState(tag);
    }

    /**
     * 移除一个状态
     *
     * @param tag 标记，唯一
     */
    public void removeState(String tag) {
        // Neither clears currentTag nor re-applies anything, so the window keeps its last look; a
        // later refresh of this tag returns early because it has no entry.
        states.remove(tag);
    }

    /**
     * 刷新当前状态
     */
    public void refreshCurrentState() {
        if (currentTag != null) {
            refreshState(currentTag);
        }
    }

    /**
     * Set by refreshState before the map lookup, so a tag with no stored choice still becomes
     * current.
     */
    private String currentTag;

    /**
     * 刷新状态
     *
     * @param tag 标记，唯一
     */
    public void refreshState(String tag) {
        currentTag = tag;
        boolean isWhite;

        Boolean isWhiteObj = states.get(tag);
        if (isWhiteObj == null) {
            return;
        }
        isWhite = isWhiteObj;

        if (activityRef.get() == null) {
            return;
        }

        Resources resources = activityRef.get().getResources();
        Window window = activityRef.get().getWindow();
        int orientation = resources.getConfiguration().orientation;
        // Any other orientation value, such as undefined, leaves the bars unchanged.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitStatus(window, isWhite);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeStatus(window, isWhite);
        }
    }

    /**
     * 设置横屏状态栏和导航栏为白色
     *
     * @param window 不能为空
     */
    public void setLandscapeStatusWhite(Window window) {
        setLandscapeStatus(window, true);
    }

    /**
     * 设置横屏状态栏和导航栏为黑色
     *
     * @param window 不能为空
     */
    public void setLandscapeStatusBlack(Window window) {
        setLandscapeStatus(window, false);
    }

    /**
     * 设置横屏状态栏和导航栏的颜色
     *
     * @param window  不能为空
     * @param isWhite 是否是白色
     */
    public void setLandscapeStatus(Window window, boolean isWhite) {
        if (useLegacyWay()) {
            if (isWhite) {
                setStatusWhiteBg(window);
            } else {
                setStatusBlackBg(window);
            }
            // In landscape the full-screen flag also hides the status bar, on top of the flags set
            // just above.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // useLegacyWay is true for every level up to R, so this test holds whenever this
            // branch runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsetsController insetsController = window.getDecorView().getWindowInsetsController();
                // Landscape hides both bars; a swipe shows them for a short time because of the
                // behavior set below.
                insetsController.hide(WindowInsets.Type.statusBars());
                insetsController.hide(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                // The mask limits the change to the light-status-bar bit, so passing 0 clears only
                // that bit and leaves other appearance bits as they were.
                insetsController.setSystemBarsAppearance(isWhite ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                insetsController.setSystemBarsAppearance(isWhite ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                window.setStatusBarColor(isWhite ? Color.WHITE : Color.BLACK);
                window.setNavigationBarColor(isWhite ? Color.WHITE : Color.BLACK);
            }
        }
    }

    /**
     * 设置竖屏状态栏和导航栏为白色
     *
     * @param window 不能为空
     */
    public void setPortraitStatusWhite(Window window) {
        setPortraitStatus(window, true);
    }

    /**
     * 设置竖屏状态栏和导航栏为黑色
     *
     * @param window 不能为空
     */
    public void setPortraitStatusBlack(Window window) {
        setPortraitStatus(window, false);
    }

    /**
     * 设置竖屏状态栏和导航栏的颜色
     *
     * @param window  不能为空
     * @param isWhite 是否是白色
     */
    public void setPortraitStatus(Window window, boolean isWhite) {
        if (useLegacyWay()) {
            if (isWhite) {
                setStatusWhiteBg(window);
            } else {
                setStatusBlackBg(window);
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsetsController insetsController = window.getDecorView().getWindowInsetsController();
                // Portrait keeps the status bar visible but still hides the navigation bar.
                insetsController.show(WindowInsets.Type.statusBars());
                insetsController.hide(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insetsController.setSystemBarsAppearance(isWhite ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                insetsController.setSystemBarsAppearance(isWhite ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                window.setStatusBarColor(isWhite ? Color.WHITE : Color.BLACK);
                window.setNavigationBarColor(isWhite ? Color.WHITE : Color.BLACK);
            }
        }
    }

    /**
     * 设置白色状态栏
     */
    public void setStatusWhiteBg(Window window) {
        // The flags are built from zero and setSystemUiVisibility replaces the whole set, so
        // earlier flags such as FLAG_FULLSCREEN-like UI flags are dropped; on API 26 and above the
        // result is LIGHT_STATUS_BAR | LIGHT_NAVIGATION_BAR | IMMERSIVE_STICKY | HIDE_NAVIGATION.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.setStatusBarColor(Color.WHITE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flag = flag | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.setNavigationBarColor(Color.WHITE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flag = flag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * 设置黑色状态栏
     */
    public void setStatusBlackBg(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(Color.BLACK);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.setNavigationBarColor(Color.BLACK);
        }
        // Leaves out the light-bar flags that setStatusWhiteBg sets; below KITKAT the flag stays 0
        // and clears every UI flag.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * 判断是否使用旧方式
     */
    private boolean useLegacyWay() {
        // Android 11 及以下使用 {@link View#setSystemUiVisibility(int)} 的方式
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return true;
        }

        // 鸿蒙系统同样使用 {@link View#setSystemUiVisibility(int)} 的方式
        if (isHarmonyOS()) {
            return true;
        }
        return false;
    }

    /**
     * Cached result of isHarmonyOS; null means it has not been checked yet. Because the field is
     * public, a caller can preset it and skip the reflection.
     */
    public Boolean isHarmonyOS = null;

    /**
     * 这里只是判断鸿蒙系统，不判断是否是华为手机
     */
    @SuppressLint("PrivateApi")
    public boolean isHarmonyOS() {
        if (isHarmonyOS != null) {
            return isHarmonyOS;
        }

        try {
            // The class is looked up by name at run time; if it, or the method, is absent, the
            // exception is logged and false is cached, so later calls do not retry.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is called with the class as the receiver, which a static method ignores;
            // only the exact string "harmony" counts as a match.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            isHarmonyOS = "harmony".equals(osBrand);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "isHarmonyOS -> e: " + e.getMessage());
            isHarmonyOS = false;
        }

        return isHarmonyOS;
    }

    public String model;

    public String brand;

    /**
     * Reads Build.MODEL and logs it once, then returns the cached value; getBrand below does the
     * same with Build.BRAND.
     */
    public String getModel() {
        if (model == null) {
            model = Build.MODEL;
            UniSdkUtils.d(TAG, "getModel -> model: " + model);
        }

        return model;
    }

    public String getBrand() {
        if (brand == null) {
            brand = Build.BRAND;
            UniSdkUtils.d(TAG, "getBrand -> brand: " + brand);
        }

        return brand;
    }

}
