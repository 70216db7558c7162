/*
 * Maps a login page style number to three yes/no checks. Any style outside 1 to 4 answers false to
 * all three.
 */
package com.netease.mpay.oversea.platform;

/**
 * 登录页样式（game config 的 login_page_style_v2）判断
 */
public class RegionUtil {
    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_PASSPORT = 2;
    public static final int STYLE_ALL_HOME = 3;
    public static final int STYLE_PASSPORT_HISTORY = 4;

    /**
     * Style 4 passes both this check and isRegionAllowedC, so the three checks can overlap.
     */
    public static boolean isRegionAllowedA(int style) {
        return style == STYLE_PASSPORT || style == STYLE_PASSPORT_HISTORY;
    }

    public static boolean isRegionAllowedB(int style) {
        return style == STYLE_ALL_HOME;
    }

    public static boolean isRegionAllowedC(int style) {
        return style == STYLE_PASSPORT_HISTORY;
    }
}
