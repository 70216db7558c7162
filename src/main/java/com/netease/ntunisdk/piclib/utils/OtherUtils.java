/*
 * Static helpers for the picture library: emoji and MIME checks, path splitting, permission
 * checks, free space, bitmap rotation, language-to-Locale mapping and error-code text. File,
 * screen, media and cursor work goes to four shared ThreadUtils helper objects. Each wrapper locks
 * the helper it calls, so calls that share a helper run one at a time, while calls on different
 * helpers can overlap. The Android-version check is worked out once and kept in a static field.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLanguage;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.loader.ImageLoader;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 其他功能合集
 */
public class OtherUtils {

    private static final String TAG = "OtherUtils";

    /**
     * Cached result of higherThanQ: -1 means not yet checked, 0 means below Android Q, and 1 means
     * Q or later.
     */
    private static int isHigherThanQ = -1;

    /**
     * Shared helper instances; each one also serves as the lock object for the wrappers that call
     * it.
     */
    private final static ThreadUtils.FileRelative fileRelative = new ThreadUtils.FileRelative();
    private final static ThreadUtils.ScreenRelative screenRelative = new ThreadUtils.ScreenRelative();
    private final static ThreadUtils.MediaRelative mediaRelative = new ThreadUtils.MediaRelative();
    private final static ThreadUtils.CursorRelative cursorRelative = new ThreadUtils.CursorRelative();

    /**
     * 尝试删除文件
     */
    public static void deleteFiles(List<String> files) {
        // Locking on the file helper keeps deletions from overlapping with one another.
        synchronized (fileRelative) {
            fileRelative.deleteFiles(files);
        }
    }

    /**
     * Turns off change animations so that rebinding an item does not cross-fade. The current item
     * animator must be a DefaultItemAnimator or null, because any other type makes the cast throw.
     */
    public static void cancelItemAnimator(RecyclerView recyclerView) {
        DefaultItemAnimator animator = (DefaultItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
    }

    /**
     * 检测是否为emoji表情
     */
    public static boolean containsEmoji(String source) {
        // Null and empty strings count as emoji-free.
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        int len = source.length();
        // Scans UTF-16 chars one at a time. A character above U+FFFF, such as U+1F600, is stored
        // as the surrogate pair 0xD83D 0xDE00. Its first half falls outside every accepted range,
        // so the method returns true at that char.
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isEmojiCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }

    /**
     * After the first call this returns the cached answer. The first call compares SDK_INT with
     * Android Q (API 29) and stores 1 or 0.
     */
    public static boolean higherThanQ() {
        if (isHigherThanQ != -1) {
            return isHigherThanQ != 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isHigherThanQ = 1;
            return true;
        } else {
            isHigherThanQ = 0;
            return false;
        }
    }

    public static void cancelPending(Context context, Uri pendingUri) {
        synchronized (mediaRelative) {
            mediaRelative.cancelPending(context, pendingUri);
        }
    }

    /**
     * Example: "dir/a.b.JPG" with "." gives {"dir/a.b", "jpg"}, with the suffix lower-cased. A
     * null or empty path gives two empty strings. A path without the separator is returned whole
     * as the prefix, with an empty suffix.
     */
    public synchronized static String[] getPreSufFix(String path, String splitSrc) {
        if (TextUtils.isEmpty(path)) {
            return new String[]{"", ""};
        }
        // 取最后一个分隔符之前的部分作为前缀，后面的为后缀
        int index = path.lastIndexOf(splitSrc);
        if (index < 0) {
            return new String[]{path, ""};
        }
        return new String[]{path.substring(0, index), path.substring(index + 1).toLowerCase()};
    }

    public static int getIntValueFromCursor(Cursor cursor, int index) {
        synchronized (cursorRelative) {
            return cursorRelative.getIntValueFromCursor(cursor, index);
        }
    }


    public static long getLongValueFromCursor(Cursor cursor, int index) {
        synchronized (cursorRelative) {
            return cursorRelative.getLongValueFromCursor(cursor, index);
        }
    }

    public static String getStringValueFromCursor(Cursor cursor, int index) {
        synchronized (cursorRelative) {
            return cursorRelative.getStringValueFromCursor(cursor, index);
        }
    }

    /**
     * Matches only the two exact spellings "image/gif" and "image/GIF"; null or any other casing
     * gives false.
     */
    public static boolean isGif(String mimeType) {
        return "image/gif".equals(mimeType) || "image/GIF".equals(mimeType);
    }

    public static boolean isVideo(String mimeType) {
        // Null gives false; any MIME string containing "video/" counts, wherever the substring
        // appears.
        return mimeType != null && mimeType.contains("video/");
    }

    /**
     * True when every result is PERMISSION_GRANTED, so an empty array also yields true, unlike
     * checkPermission.
     */
    public static boolean isPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs each permission as it goes and stops at the first one not granted. A null or empty
     * permission list returns false rather than true.
     */
    public static boolean checkPermission(Context context, String... permissions) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        for (String permission : permissions) {
            UniSdkUtils.i(TAG, "checkPermission: " + permission);
            if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {
        // Free bytes on the data partition, computed as available blocks times block size. From
        // API 18 the long-returning getters are used; below that, the deprecated int ones are
        // used.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? stat.getBlockSizeLong() : stat.getBlockSize();
        long availableBlocks = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Returns a bitmap rotated by degree, with filtering on, over the whole source area. For 90 or
     * 270 degrees the width and height swap, so 400x300 becomes 300x400.
     */
    public synchronized static Bitmap rotateBitmap(int degree, Bitmap bm) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * Exact, case-sensitive match against ConstLanguage.SUPPORTED_LANGUAGE; null or empty input is
     * never supported.
     */
    public static boolean checkLanguage(String language) {
        if (!TextUtils.isEmpty(language)) {
            for (String languageTmp : ConstLanguage.SUPPORTED_LANGUAGE) {
                if (languageTmp.equals(language)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String languageMap(String language) {
        // Only "id" is rewritten, to "in", the code older Java Locale versions use for Indonesian;
        // any other value, null included, passes through unchanged.
        return "id".equals(language) ? "in" : language;
    }

    public static int[] getShowSize(Context context, ImageLoader.SizeType sizeType) {
        synchronized (screenRelative) {
            return screenRelative.getShowSize(context, sizeType);
        }
    }

    public static int[] getRealShowWH(int vw, int vh, int w, int h, int rotation) {
        synchronized (screenRelative) {
            return screenRelative.getRealShowWH(vw, vh, w, h, rotation);
        }
    }

    public static int[] getShowSize(Context context, int size) {
        synchronized (screenRelative) {
            return screenRelative.getShowSize(context, size);
        }
    }

    public static Uri createMediaUri(final Context context, String fileName, ConstLegacy.MediaType mediaType, boolean pending, String suffix, String folder) {
        synchronized (mediaRelative) {
            return mediaRelative.createMediaUri(context, fileName, mediaType, pending, suffix, folder);
        }
    }

    public static Locale createLocal(String language) {
        // The script tags zh-Hans and zh-Hant map to the CHINA and TAIWAN locales. Any other tag
        // goes through languageMap and becomes a language-only Locale, so "id" yields a Locale
        // with language "in".
        if ("zh-Hans".equals(language)) {
            return Locale.CHINA;
        } else if ("zh-Hant".equals(language)) {
            return Locale.TAIWAN;
        }
        return new Locale(languageMap(language));
    }

    /**
     * 该字符是否为普通字符（返回false时视为Emoji）
     */
    private static boolean isEmojiCharacter(char codePoint) {
        // Accepts NUL, tab, LF, CR and the ranges 0x20–0xD7FF and 0xE000–0xFFFD. Surrogate halves
        // 0xD800–0xDFFF, other control characters, and 0xFFFE and 0xFFFF are rejected.
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000)
                && (codePoint <= 0x10FFFF));
    }

    /**
     * Code 0 yields null, and codes 1 to 9 each map to a fixed Chinese message. Any other code,
     * including negative ones, gets the generic unknown-error text.
     */
    public static String parseErrorByCode(int errorCode) {
        String errorMsg;
        switch (errorCode) {
            case 1:
                errorMsg = "取消";
                break;
            case 2:
                errorMsg = "设备空间不足";
                break;

            case 3:
                errorMsg = "请求照片资源失败";
                break;
            case 4:
                errorMsg = "资源导出失败";
                break;
            case 5:
                errorMsg = "本地文件资源不存在";
                break;
            case 6:
                errorMsg = "保存媒体到相册失败";
                break;
            case 7:
                errorMsg = "没有写入相册权限";
                break;
            case 8:
                errorMsg = "没有读写相册权限";
                break;
            case 9:
                errorMsg = "用户尚未对获取权限做出选择";
                break;
            case 0:
                errorMsg = null;
                break;
            default:
                errorMsg = "未知错误";
                break;
        }
        return errorMsg;
    }
}
