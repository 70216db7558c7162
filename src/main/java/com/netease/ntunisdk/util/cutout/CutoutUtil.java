/*
 * Reads the display cutout from the decor view's root window insets. getCutout returns null for a
 * null activity or window, before API 28, or while insets are unavailable. Both public methods
 * treat null as no cutout.
 */
package com.netease.ntunisdk.util.cutout;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

/** The display cutout (notch) of the screen an activity is on (Android 9+). */
public class CutoutUtil {

    private static DisplayCutout getCutout(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < 28 || activity.getWindow() == null) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    public static boolean hasCutout(Activity activity) {
        DisplayCutout cutout = getCutout(activity);
        // A cutout with no bounding rectangles also counts as none.
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    /** @return {width, height} of the (first) cutout as in portrait, {0, 0} without one */
    public static int[] getCutoutWidthHeight(Activity activity) {
        int[] wh = new int[]{0, 0};
        DisplayCutout cutout = getCutout(activity);
        if (cutout == null) {
            return wh;
        }
        List<Rect> rects = cutout.getBoundingRects();
        if (!rects.isEmpty()) {
            Rect r = rects.get(0);
            // The longer side is reported as the width so the result does not depend on
            // orientation; for example, an 80x200 rectangle in landscape gives {200, 80}.
            wh[0] = Math.max(r.width(), r.height());
            wh[1] = Math.min(r.width(), r.height());
        }
        return wh;
    }
}
