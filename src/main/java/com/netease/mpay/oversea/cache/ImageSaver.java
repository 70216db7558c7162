/*
 * Saves a bitmap as PNG or JPEG into shared storage and reports success as a boolean. The branch
 * depends on the SDK context's device helper. When it reports an Android Q target, the image is
 * inserted through MediaStore. Otherwise it is written as a plain file under the caller's
 * directory, and a media-scan broadcast is sent. Either way the bitmap is recycled before
 * returning, so callers must not draw or reuse it afterwards. getCameraDirectory gives the public
 * DCIM/Camera path that callers can pass as the directory for the file branch.
 */
package com.netease.mpay.oversea.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.netease.mpay.oversea.config2.DeviceInfo2;
import com.netease.mpay.oversea.config2.SdkContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver extends PrefsCodecStore {
    private final static String MPAY_IMAGE_RELATIVE_PATH = Environment.DIRECTORY_PICTURES + "/" + "NetEaseGame";

    protected ImageSaver() {
        super(null);
    }

    /**
     * save the bitmap to system album
     * description the new  API use in Android Q to save a file
     *
     * @param imageBitmap     the bitmap that will be saved
     * @param saveDir         save directory
     * @param imageName       save image name
     * @param imageType       image type such as "image/png"
     * @return boolean        true if complete, false if not
     */
    public static boolean saveBitmap(Bitmap imageBitmap, String saveDir, String imageName, String imageType) {

        // The helper comes from the SdkContext singleton and supplies the target flag, the Context
        // and the package name used below.
        DeviceInfo2 deviceInfo2 = SdkContext.getInstance().getActivityHelper();
        //To get the output stream
        OutputStream outputStream = null;
        try {
            // In this branch saveDir is ignored; the image's location comes only from the
            // MediaStore columns set here.
            if (deviceInfo2.isAndroidQTarget()) {
                ContentResolver resolver = deviceInfo2.getContext().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, imageType);
                contentValues.put(MediaStore.MediaColumns.TITLE, "MPAY");
                // OWNER_PACKAGE_NAME and RELATIVE_PATH are only set on API 29 and above. This
                // runtime check is separate from the target flag, so on older devices the row gets
                // no relative path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, deviceInfo2.getPackageName());
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
                }
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                outputStream = resolver.openOutputStream(uri);
            } else {
                // The file branch creates any missing parent directories and an empty file first.
                // FileOutputStream then truncates whatever the file held before.
                File file = new File(saveDir, imageName);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                outputStream = new FileOutputStream(file);
                //Notify the system to refresh
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                deviceInfo2.getContext().sendBroadcast(intent);
            }
            // Only the exact string "image/png" selects PNG. Any other type, for example
            // "image/jpeg" or "image/webp", is written as JPEG at quality 100. A null imageType
            // throws here and ends in the catch, returning false.
            if (imageType.equals("image/png")) {
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } else {
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // The bitmap is recycled on success and on failure alike, so ownership passes to this
            // method.
            if (null != imageBitmap && !imageBitmap.isRecycled()) {
                imageBitmap.recycle();
            }
        }
        // True means every step ran without throwing.
        return true;
    }

    /**
     * Builds the public DCIM/Camera directory, creating only the last level with mkdir, and
     * returns its absolute path whether or not creation succeeded.
     */
    public static String getCameraDirectory() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getAbsolutePath();
    }
}
