/*
 * Writes the share's bitmap, or its thumbnail when there is none, to the inherited filePath as an
 * 80-quality JPEG on the task's background thread. It then points the ShareInfo's image at that
 * file and hands the path on as the result.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.ntunisdk.base.ShareInfo;

import java.io.FileOutputStream;
import java.io.IOException;

/** Saves the ShareInfo's bitmap as a JPEG file and sets the file as its image (the share helpers need a file). */
class SaveBitmapAsyncTask extends DownloadImageAsyncTask {

    static void save(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        new SaveBitmapAsyncTask(context, shareInfo, callback).execute();
    }

    SaveBitmapAsyncTask(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        super(context, shareInfo, callback);
    }

    @Override
    protected String doInBackground(Void... params) {
        Bitmap bitmap = shareInfo.getShareBitmap();
        if (bitmap == null) {
            bitmap = shareInfo.getShareThumb();
        }
        if (bitmap == null) {
            // An empty result means nothing was written: there was no bitmap and no thumbnail, or
            // the write below failed.
            return "";
        }
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();

            String result = filePath.getPath();
            // The image is switched to the file only once the JPEG has been written and the stream
            // closed.
            shareInfo.setImage(result);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
