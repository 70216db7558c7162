/*
 * Creates a bitmap from the BitmapSource and saves it as a PNG under the given name and folder
 * during the background step. The Boolean it returns is then passed to onPostExecute, which calls
 * onSuccess or onFailure on the optional callback.
 */
package com.netease.mpay.oversea.profile;

import com.netease.mpay.oversea.cache.ImageSaver;
import com.netease.mpay.oversea.net.AsyncJob;

public class ImageUploadTask extends AsyncJob<Void, Void, Boolean> {

    private String folder;
    private String name;
    private BitmapSource imageSource;
    private UploadCallback listener;

    public ImageUploadTask(String folder, String name, BitmapSource imageSource, UploadCallback listener) {
        this.imageSource = imageSource;
        this.listener = listener;
        this.name = name;
        this.folder = folder;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        return ImageSaver.saveBitmap(imageSource.createBitmap(), name, folder, "image/png");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // With a null listener the file is still saved, but the outcome is dropped.
        if (listener != null) {
            if (success) {
                // Passes back the same name and folder given to the constructor.
                listener.onSuccess(name, folder);
            } else {
                listener.onFailure();
            }
        }
    }

    public interface UploadCallback {
        void onSuccess(String fileName, String folder);
        void onFailure();
    }
}
