/*
 * Reads the EXIF orientation tag from JPEG bytes or from a file and converts it to a clockwise
 * rotation of 0, 90, 180 or 270 degrees. Both entry points return 0 on null, empty or missing
 * input and on any read failure, so callers always get a usable angle.
 */
package com.netease.mpay.oversea.h.system;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class ExifUtil {

    /** Returns the clockwise rotation in degrees that the EXIF data of a JPEG asks for, or 0. */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) {
            return 0;
        }
        try {
            return toDegrees(new ExifInterface(new ByteArrayInputStream(jpeg)));
        } catch (IOException e) {
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int getFileOrientation(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        try {
            return toDegrees(new ExifInterface(file.getAbsolutePath()));
        } catch (IOException e) {
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int toDegrees(ExifInterface exif) {
        // A missing tag defaults to normal, which gives 0.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored orientations such as flip or transpose also land here and give 0.
            default:
                return 0;
        }
    }
}
