/*
 * Derives grid layout numbers from screen width: items per row, each item's pixel size, and the
 * number of bucket columns. Portrait and landscape have separate caches that are filled lazily. A
 * zero cache value means not yet computed, so the first getter for an orientation calls
 * handlePortrait or handleLandscape, which fill the item and bucket values together. reset zeroes
 * everything except MICRO_SIZE so the values are recomputed. getDisplayMetrics supplies the width
 * and guards against stale metrics right after rotation.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.netease.ntunisdk.base.UniSdkUtils;

public class ScreenAdaptation {

    private static final String TAG = "ScreenAdaptation";

    /**
     * Cached {width, height} for each orientation; zeros mean not yet measured.
     */
    private static final int[] landscapePixels = new int[2];
    private static final int[] portraitPixels = new int[2];

    private static int portraitItemCount;
    private static int portraitItemHeight;

    private static int landscapeItemCount;
    private static int landscapeItemHeight;

    private static int portraitBucketCount;
    private static int landscapeBucketCount;

    /**
     * Item size shared by callers. Once it is non-zero it is never recomputed, not even by reset,
     * so whichever of getItemHeight or getMicroSize runs first fixes it.
     */
    public static int MICRO_SIZE;

    public static void reset() {
        landscapePixels[0] = 0;
        landscapePixels[1] = 0;
        portraitPixels[0] = 0;
        portraitPixels[1] = 0;

        portraitItemCount = 0;
        portraitItemHeight = 0;

        landscapeItemCount = 0;
        landscapeItemHeight = 0;

        portraitBucketCount = 0;
        landscapeBucketCount = 0;
    }

    /**
     * Returns the cached array for the current orientation, filling it on first use. The stored
     * array itself is returned, so callers must not change it.
     */
    public static int[] getDisplayMetrics(Resources resources) {
        int currentOrientation = resources.getConfiguration().orientation;
        UniSdkUtils.d(TAG, "getDisplayMetrics -> orientation: " + currentOrientation);
        int[] pixels;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pixels = landscapePixels;
            if (pixels[0] == 0 || pixels[1] == 0) {
                // 当前宽高与竖屏记录值相同时视为宽高相反
                int width = resources.getDisplayMetrics().widthPixels;
                int height = resources.getDisplayMetrics().heightPixels;
                // Metrics that still match the portrait record are taken as not yet updated after
                // rotation. For example, with portrait 1080x2340 recorded, a landscape request
                // that still reads 1080x2340 gets a new {2340, 1080}. landscapePixels stays zero,
                // so the next call measures again.
                if (width == portraitPixels[0] && height == portraitPixels[1]) {
                    // 直接将横屏置换
                    UniSdkUtils.d(TAG, "getDisplayMetrics -> landscape transform");
                    pixels = new int[]{portraitPixels[1], portraitPixels[0]};
                } else {
                    pixels[0] = width;
                    pixels[1] = height;
                }
            }
        } else {
            pixels = portraitPixels;
            if (pixels[0] == 0 || pixels[1] == 0) {
                // 当前宽高与横屏记录值相同时视为宽高相反
                int width = resources.getDisplayMetrics().widthPixels;
                int height = resources.getDisplayMetrics().heightPixels;
                // Mirror of the landscape case: a swapped copy is returned without being stored.
                if (width == landscapePixels[0] && height == landscapePixels[1]) {
                    // 直接将竖屏置换
                    UniSdkUtils.d(TAG, "getDisplayMetrics -> portrait transform");
                    pixels = new int[]{landscapePixels[1], landscapePixels[0]};
                } else {
                    pixels[0] = width;
                    pixels[1] = height;
                }
            }
        }
        return pixels;
    }

    /**
     * Items per row for the current orientation; the first call computes that orientation's
     * values.
     */
    public static int getItemCount(Resources resources) {
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscapeItemCount == 0) {
                handleLandscape(resources);
            }
            return landscapeItemCount;
        } else {
            if (portraitItemCount == 0) {
                handlePortrait(resources);
            }
            return portraitItemCount;
        }
    }

    public static int getItemHeight(Resources resources) {
        int result;
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscapeItemHeight == 0) {
                handleLandscape(resources);
            }
            result = landscapeItemHeight;
        } else {
            if (portraitItemHeight == 0) {
                handlePortrait(resources);
            }
            result = portraitItemHeight;
        }
        // The first computed item height seeds MICRO_SIZE, unless getMicroSize has already set it.
        if (MICRO_SIZE == 0) {
            MICRO_SIZE = result;
        }
        return result;
    }

    public static int getMicroSize(Resources resources) {
        if (MICRO_SIZE == 0) {
            // Falls back to 80dp, for example 240 pixels at density 3.
            MICRO_SIZE = (int) (80 * resources.getDisplayMetrics().density);
        }
        return MICRO_SIZE;
    }

    /**
     * The caller's orientation picks the cache. The values, when computed, come from the width
     * getDisplayMetrics reports for the resources' current orientation.
     */
    public static int getBucketCount(Resources resources, int screenOrientation) {
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscapeBucketCount == 0) {
                handleLandscape(resources);
            }
            return landscapeBucketCount;
        } else {
            if (portraitBucketCount == 0) {
                handlePortrait(resources);
            }
            return portraitBucketCount;
        }
    }

    private static void handleLandscape(Resources resources) {
        int[] pixels = getDisplayMetrics(resources);
        int width = pixels[0];
        UniSdkUtils.d(TAG, "handleLandscape -> width: " + width);
        float density = resources.getDisplayMetrics().density;
        int perDp = (int) (100 * density);
        int marginDp = (int) (25 * density);

        // Columns are about 100dp, with at least one so the division below never divides by zero.
        // Worked case: width 2340 at density 3 gives perDp 300 and marginDp 75, so 7 items with
        // remainder 240.
        int itemCount = width / perDp;
        if (itemCount == 0) {
            itemCount = 1;
        }
        int remainder = width % perDp;
        // If the leftover width per item exceeds the margin, one more column is added. Item height
        // equals column width: 240/7 = 34 is not over 75, so there are 7 items of 2340/7 = 334.
        if (remainder / itemCount > marginDp) {
            itemCount++;
            landscapeItemHeight = width / itemCount;
            landscapeItemCount = itemCount;
        } else {
            landscapeItemHeight = width / itemCount;
            landscapeItemCount = itemCount;
        }

        // Buckets use 500dp slots and a 50dp margin: 2340/1500 = 1 with remainder 840, and 840
        // exceeds 150, so there are 2 buckets.
        perDp = (int) (500 * density);
        marginDp = (int) (50 * density);
        itemCount = width / perDp;
        if (itemCount == 0) {
            itemCount = 1;
        }
        remainder = width % perDp;
        if (remainder / itemCount > marginDp) {
            itemCount++;
            landscapeBucketCount = itemCount;
        } else {
            landscapeBucketCount = itemCount;
        }
        UniSdkUtils.d(TAG, "handleLandscape -> landscapeItemHeight: " + landscapeItemHeight + "  ; landscapeItemCount: " +
                landscapeItemCount + "  ; landscapeBucketCount: " + landscapeBucketCount);
    }

    private static void handlePortrait(Resources resources) {
        int[] pixels = getDisplayMetrics(resources);
        int width = pixels[0];
        float density = resources.getDisplayMetrics().density;
        int perDp = (int) (100 * density);
        int marginDp = (int) (25 * density);

        // 宽度不超过1440时固定每行4列
        if (width <= 1440) {
            // Item height equals column width, so a width of 1080 gives 270.
            portraitItemHeight = width / 4;
            portraitItemCount = 4;
        } else {
            // Wider screens follow the landscape rule: width 1600 at density 2 gives 8 columns of
            // 200 with no remainder.
            int itemCount = width / perDp;
            if (itemCount == 0) {
                itemCount = 1;
            }
            int remainder = width % perDp;
            if (remainder / itemCount > marginDp) {
                itemCount++;
                portraitItemHeight = width / itemCount;
                portraitItemCount = itemCount;
            } else {
                portraitItemHeight = width / itemCount;
                portraitItemCount = itemCount;
            }
        }

        perDp = (int) (500 * density);
        marginDp = (int) (50 * density);
        // Narrow screens always get one bucket column. Wider ones use 500dp slots: width 1600 at
        // density 2 gives one slot of 1000 with 600 left over, which exceeds the 100 margin, so
        // there are 2.
        if (width <= 1440) {
            portraitBucketCount = 1;
        } else {
            int bucketCount = width / perDp;
            if (bucketCount == 0) {
                bucketCount = 1;
            }
            int remainder = width % perDp;
            if (remainder / bucketCount > marginDp) {
                portraitBucketCount = ++bucketCount;
            } else {
                portraitBucketCount = bucketCount;
            }
        }
        UniSdkUtils.d(TAG, "handlePortrait -> portraitItemHeight: " + portraitItemHeight + "  ; portraitItemCount: " +
                portraitItemCount + "  ; portraitBucketCount: " + portraitBucketCount);
    }
}
