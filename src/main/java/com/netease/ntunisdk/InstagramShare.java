/*
 * Builds and launches an Instagram "add to story" intent from a ShareInfo. The title is read as a
 * sticker file path, text and desc as top and bottom background colours, the link as content URL,
 * and the image or video (depending on the share type) as background media. A bit mask records
 * which media were attached. A bitmap without a file path is first saved asynchronously and share
 * is re-entered with the returned info. Every outcome ends either in startActivityForResult with
 * CODE or in inst.shareFinished(false).
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;

class InstagramShare {
    private static final String TAG = "InstagramShare";
    /**
     * Request code for startActivityForResult; masking with 0xffff keeps it in 0..65535 whatever
     * the sign of the hash.
     */
    static final int CODE = Math.abs(TAG.hashCode()) & 0xffff;

    private static final String MEDIA_TYPE_VIDEO = "video/*";
    private static final String MEDIA_TYPE_IMAGE = "image/*";

    /**
     * Bit flags OR-ed into a local mask; TYPE_FT_ONLY alone means that only a sticker was
     * attached.
     */
    private static final int TYPE_NONE = 0x0;
    private static final int TYPE_FT_ONLY = 0x1;
    private static final int TYPE_BG_IMAGE = 0x2;
    private static final int TYPE_BG_VIDEO = 0x4;

    static void share(final Activity activity, ShareInfo info, final SdkFacebook inst) {
        String shareType = info.getType();
        String photo = info.getImage();
        String video = info.getVideoUrl();
        String ft_image = info.getTitle();
        String bg_image_top = info.getText();
        String bg_image_bottom = info.getDesc();
        String content_link = info.getLink();

        String fb_appid;
        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        fb_appid = SdkMgr.getInst().getPropStr("FACEBOOK_APPID");
        // The FACEBOOK_APPID property wins; the facebook_app_id string resource is the fallback
        // when that property is empty.
        intent.putExtra("source_application", TextUtils.isEmpty(fb_appid)? activity.getString(R.string.facebook_app_id): fb_appid);

        // setFlags replaces all flags, so NEW_TASK must be added afterwards with addFlags rather
        // than set first.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!TextUtils.isEmpty(content_link)) {
            intent.putExtra("content_url", content_link);
        }

        try {
            int type = TYPE_NONE;
            boolean ready = false;

            // The sticker is attached only if its file exists; a path that does not exist is
            // skipped without error.
            if (!TextUtils.isEmpty(ft_image)) {
                if (new File(ft_image).exists()) {
                    ready = true;
                    type |= TYPE_FT_ONLY;
                    Uri uri = inst.getUriForFile(ft_image);
                    intent.putExtra("interactive_asset_uri", uri);
                    intent.setType(MEDIA_TYPE_IMAGE);
                    // Read access to the content URI is granted explicitly to the Instagram
                    // package, in addition to the intent flag.
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // Only values starting with "#" are passed on, e.g. "#33AA00"; any other text is
            // ignored.
            if (!TextUtils.isEmpty(bg_image_top)) {
                if (bg_image_top.startsWith("#"))
                    intent.putExtra("top_background_color", bg_image_top);
            }

            if (!TextUtils.isEmpty(bg_image_bottom)) {
                if (bg_image_bottom.startsWith("#"))
                    intent.putExtra("bottom_background_color", bg_image_bottom);
            }

            if ("TYPE_IMAGE".equals(shareType)) {
                // With no image path but a bitmap present, the bitmap is saved and share is called
                // again with the new info; returning here discards this half-built intent, and a
                // failed save ends the share as failed.
                if (TextUtils.isEmpty(photo) && null != info.getShareBitmap()) {
                    SaveBitmapAsyncTask.save(activity, info, new FbMediaProcessCallback() {

                        @Override
                        public void done(boolean success, ShareInfo newInfo) {
                            if (success) {
                                share(activity, newInfo, inst);
                            } else {
                                inst.shareFinished(false);
                            }
                        }

                    });
                    return;
                } else {
                    if (!TextUtils.isEmpty(photo) && new File(photo).exists()) {
                        ready = true;
                        type |= TYPE_BG_IMAGE;
                        Uri uri = inst.getUriForFile(photo);
                        // setDataAndType overrides the image type that the sticker branch may have
                        // set.
                        intent.setDataAndType(uri, MEDIA_TYPE_IMAGE);
                        activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            }

            if ("TYPE_VIDEO".equals(shareType)) {
                if (!TextUtils.isEmpty(video) && new File(video).exists()) {
                    ready = true;
                    type |= TYPE_BG_VIDEO;
                    Uri uri = inst.getUriForFile(video);
                    intent.setDataAndType(uri, MEDIA_TYPE_VIDEO);
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // Not ready means no existing file was found for the sticker or for the media of the
            // declared share type.
            if (!ready) {
                UniSdkUtils.e(TAG, "parameters not ready, please check your ShareInfo: " + info);
                inst.shareFinished(false);
                return;
            }

            // only a sticker was given: use any available media as background
            if (type == TYPE_FT_ONLY) {
                // This covers a missing file for the declared type or an unrecognised type; the
                // image is preferred over the video whatever the share type says.
                if (!TextUtils.isEmpty(photo) && new File(photo).exists()) {
                    Uri uri = inst.getUriForFile(photo);
                    intent.setDataAndType(uri, MEDIA_TYPE_IMAGE);
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else if (!TextUtils.isEmpty(video) && new File(video).exists()){
                    Uri uri = inst.getUriForFile(video);
                    intent.setDataAndType(uri, MEDIA_TYPE_VIDEO);
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // The resolve check only blocks the launch below API 30; from API 30 on, the intent is
            // started even when resolveActivity returns null.
            if (null == activity.getPackageManager().resolveActivity(intent, 0) && Build.VERSION.SDK_INT < 30) {
                UniSdkUtils.e(TAG, "can not handle this intent: " + intent);
                inst.shareFinished(false);
            } else {
                activity.startActivityForResult(intent, CODE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            inst.shareFinished(false);
        }
    }
}
