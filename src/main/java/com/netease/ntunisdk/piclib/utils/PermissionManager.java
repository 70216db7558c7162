/*
 * Maps a picker mode to the runtime permissions to request, based on both the device API level and
 * the app's target SDK.
 */
package com.netease.ntunisdk.piclib.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;

/**
 * 相册、相机所需的权限
 */
public class PermissionManager {

    /**
     * Android 13 起（且 targetSdk >= 33）按媒体类型申请图片/视频读取权限，之前申请读存储权限
     *
     * @param type 只选图片、只选视频，null 为两者
     */
    public static String[] getMediaPermissions(Context context, ConstLegacy.MediaType type) {
        // Both checks are needed because the per-media permissions exist only from API 33, and
        // apps targeting a lower level keep the storage permission even on newer devices.
        if (Build.VERSION.SDK_INT >= 33 && context.getApplicationInfo().targetSdkVersion >= 33) {
            if (type == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE) {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            } else if (type == ConstLegacy.MediaType.VIDEO) {
                return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
            }
            // Any other type, including null, asks for both, as for a mixed image and video album.
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        // Before API 33, one permission covers images and videos alike.
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static String[] getCameraPermission() {
        return new String[]{Manifest.permission.CAMERA};
    }
}
