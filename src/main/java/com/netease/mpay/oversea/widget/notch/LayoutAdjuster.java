package com.netease.mpay.oversea.widget.notch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;

import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.WeakHashMap;

/**
 * Moves views out of the screen cutout (notch): the title bar and content of full screen pages get extra padding
 * (or margin) on the side of the notch.
 */
public abstract class LayoutAdjuster {
    public static final int MODE_MARGIN = 0;
    public static final int MODE_PADDING = 1;

    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    private static LayoutAdjuster instance;
    // the paddings/margins of the views before they were adjusted, so that adjusting again does not add up
    private static final WeakHashMap<View, int[]> originalSpacing = new WeakHashMap<>();

    // notch regions by side: left, top, right, bottom (null: no notch on that side)
    protected NotchRegion[] regions = new NotchRegion[4];

    public static class LayoutTarget {
        final View view;
        final boolean adjustTop;
        final boolean adjustSides;
        final boolean landscape;
        final int mode;
        final int minInset;

        public LayoutTarget(View view, boolean adjustTop, boolean adjustSides, boolean landscape, int mode) {
            this(view, adjustTop, adjustSides, landscape, mode, 0);
        }

        /**
         * @param adjustTop   portrait: move the view below a notch at the top
         * @param adjustSides landscape: move the view beside a notch at the left or right
         * @param landscape   whether the page is laid out in landscape
         * @param mode        {@link #MODE_PADDING} or {@link #MODE_MARGIN}
         * @param minInset    the least extra space given on a side that has a notch
         */
        public LayoutTarget(View view, boolean adjustTop, boolean adjustSides, boolean landscape, int mode, int minInset) {
            this.view = view;
            this.adjustTop = adjustTop;
            this.adjustSides = adjustSides;
            this.landscape = landscape;
            this.mode = mode;
            this.minInset = minInset;
        }
    }

    protected LayoutAdjuster() {
    }

    public static synchronized LayoutAdjuster getInstance(Context context) {
        if (instance == null) {
            LayoutAdjuster ftHandler = new FtNotchHandler();
            instance = ftHandler.isSupported(context) ? ftHandler : new CutoutAdjuster();
        }
        return instance;
    }

    protected abstract boolean isSupported(Context context);

    /**
     * Fills {@link #regions} for the current orientation.
     *
     * @return the largest inset in pixels, 0 without a notch
     */
    protected abstract int computeInsets(Context context, Window window);

    public abstract void apply(Context context, Window window, LayoutTarget[] layoutTargets);

    public void adjust(final Activity activity, final Window window, final LayoutTarget[] layoutTargets) {
        if (activity == null || window == null || layoutTargets == null || !isSupported(activity)) {
            return;
        }
        // the insets are known once the window is attached and laid out
        window.getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    regions = new NotchRegion[4];
                    computeInsets(activity, window);
                    apply(activity, window, layoutTargets);
                } catch (Throwable t) {
                    Logger.logException(t);
                }
            }
        });
    }

    protected void applyToTargets(Context context, Window window, LayoutTarget[] layoutTargets) {
        if (layoutTargets == null) {
            return;
        }
        for (LayoutTarget target : layoutTargets) {
            if (target == null || target.view == null) {
                continue;
            }
            int[] extra = new int[4];
            if (target.landscape) {
                if (target.adjustSides) {
                    extra[LEFT] = insetOf(LEFT, target.minInset);
                    extra[RIGHT] = insetOf(RIGHT, target.minInset);
                }
            } else if (target.adjustTop) {
                extra[TOP] = insetOf(TOP, target.minInset);
            }
            applySpacing(target, extra);
        }
    }

    private int insetOf(int side, int minInset) {
        NotchRegion region = regions == null || regions.length <= side ? null : regions[side];
        if (region == null || region.side <= 0) {
            return 0;
        }
        return Math.max(region.side, minInset);
    }

    private static void applySpacing(LayoutTarget target, int[] extra) {
        View view = target.view;
        if (target.mode == MODE_PADDING) {
            int[] original = originalSpacing.get(view);
            if (original == null) {
                original = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
                originalSpacing.put(view, original);
            }
            view.setPadding(original[LEFT] + extra[LEFT], original[TOP] + extra[TOP],
                    original[RIGHT] + extra[RIGHT], original[BOTTOM] + extra[BOTTOM]);
        } else {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (!(params instanceof ViewGroup.MarginLayoutParams)) {
                return;
            }
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            int[] original = originalSpacing.get(view);
            if (original == null) {
                original = new int[]{margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin};
                originalSpacing.put(view, original);
            }
            margins.setMargins(original[LEFT] + extra[LEFT], original[TOP] + extra[TOP],
                    original[RIGHT] + extra[RIGHT], original[BOTTOM] + extra[BOTTOM]);
            view.setLayoutParams(margins);
        }
    }

    /**
     * The standard cutout API of Android 9 and later.
     */
    private static class CutoutAdjuster extends LayoutAdjuster {

        @Override
        protected boolean isSupported(Context context) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        }

        @TargetApi(Build.VERSION_CODES.P)
        @Override
        protected int computeInsets(Context context, Window window) {
            View decorView = window.getDecorView();
            WindowInsets insets = decorView.getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout == null) {
                return 0;
            }
            int width = decorView.getWidth();
            int height = decorView.getHeight();
            int[] sides = {cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
            Rect[] areas = {new Rect(0, 0, sides[LEFT], height), new Rect(0, 0, width, sides[TOP]),
                    new Rect(width - sides[RIGHT], 0, width, height), new Rect(0, height - sides[BOTTOM], width, height)};
            int[] flags = {NotchRegion.FLAG_LEFT, NotchRegion.FLAG_TOP, NotchRegion.FLAG_RIGHT, NotchRegion.FLAG_BOTTOM};
            int max = 0;
            for (int i = 0; i < 4; i++) {
                if (sides[i] > 0) {
                    NotchRegion region = new NotchRegion();
                    region.setCenter(width, height);
                    region.setRegion(sides[i], flags[i], areas[i]);
                    regions[i] = region;
                    max = Math.max(max, sides[i]);
                }
            }
            return max;
        }

        @Override
        public void apply(Context context, Window window, LayoutTarget[] layoutTargets) {
            applyToTargets(context, window, layoutTargets);
        }
    }
}
