/*
 * Supplies a bitmap on demand, such as PosterRenderer's poster for ImageUploadTask.
 */
package com.netease.mpay.oversea.profile;

import android.graphics.Bitmap;

public interface BitmapSource {
    public Bitmap createBitmap();
}
