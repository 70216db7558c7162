/*
 * Classifies downloads by type. parseType derives a type string from the dot-separated labels of a
 * url, and the predicates decide which download steps apply to a DownFile or BaseModel based on
 * its type flags.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;

public class DownloadTypeUtil {

    public static boolean isValidBaseType(String type) {
        // Accepts four of the types; the Gdl and Gph values return false here.
        return DownloadType.Other.value.equals(type)
                || DownloadType.Patch.value.equals(type)
                || DownloadType.List.value.equals(type)
                || DownloadType.Update.value.equals(type);
    }

    public static String parseType(String url) {
        // A null or empty url maps to Other, and any url that is not matched below maps to Patch.
        if (TextUtils.isEmpty(url)) {
            return DownloadType.Other.value;
        }
        if (url.contains(".netease.") || url.contains(".easebar.")) {
            // the label after the first dot selects the type.
            String[] split = url.split("\\.");
            if (split.length > 2) {
                String type = split[1];
                if (TextUtils.equals("update", type)) {
                    return DownloadType.Update.value;
                }
                if (TextUtils.equals("gdl", type)) {
                    return DownloadType.Gdl.value;
                }
                if (TextUtils.equals("gph", type)) {
                    return DownloadType.Gph.value;
                }
                if (TextUtils.equals("gsf", type)) {
                    return DownloadType.Gph.value;
                }
            }
        }
        return DownloadType.Patch.value;
    }

    public static boolean shouldUseHostConfig(DownFile downFile) {
        return !downFile.isOtherType();
    }

    public static boolean hasRetryMode(DownFile downFile) {
        return !downFile.isOtherType();
    }

    public static boolean shouldDoConfig(BaseModel baseModel) {
        return !baseModel.isOtherType();
    }

    public static boolean shouldDoHead(DownFile downFile) {
        // just patch files without @filepack.
        return downFile.isPatchType() && !downFile.targeturl.contains("@filepack");
    }

    public static boolean shouldFirstLast(DownFile downFile) {
        // First-last handling is turned off for list downloads even when the file is flagged for
        // it.
        return !downFile.isListType() && downFile.isFirstLastType();
    }

    public static boolean shouldContinueFromBreakPoint(DownFile downFile) {
        // Resuming needs a non-list file, disk mode rather than RAM mode, and existing parted data
        // as reported by dlParted.
        return !downFile.isListType() && !downFile.base.rammode && downFile.dlParted();
    }
}
