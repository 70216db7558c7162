/*
 * Keeps the image and video format strings that count as supported, starting from the full
 * ConstLegacy lists.
 */
package com.netease.ntunisdk.piclib.utils;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;

import java.util.HashSet;
import java.util.List;

public class FormatUtil {

    private static HashSet<String> oriImageFormats = new HashSet<> (ConstLegacy.SUPPORT_IMAGE);

    private static HashSet<String> oriVideoFormats = new HashSet<> (ConstLegacy.SUPPORT_VIDEO);

    /**
     * Each call rebuilds from the full list before removing, so its exclusions replace those of
     * earlier calls; an empty list restores every format.
     */
    public static void setIgnoredImageFormat(List<String> fmts) {
        oriImageFormats = new HashSet<>(ConstLegacy.SUPPORT_IMAGE);
        for (String fmt : fmts) {
            oriImageFormats . remove (fmt);
        }
    }
    public static void setIgnoredVideoFormat(List<String> fmts) {
        oriVideoFormats = new HashSet<>(ConstLegacy.SUPPORT_VIDEO);
        for (String fmt : fmts) {
            oriVideoFormats . remove (fmt);
        }
    }

    /**
     * Exact, case-sensitive string match.
     */
    public static boolean isSupportedImageFormat (String fmt) {
        return oriImageFormats . contains (fmt);
    }

    public static boolean isSupportedVideoFormat (String fmt) {
        return oriVideoFormats . contains (fmt);
    }

}
