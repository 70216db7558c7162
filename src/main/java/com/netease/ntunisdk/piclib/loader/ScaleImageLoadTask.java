/*
 * Scales a picked image down to fit a requested display size, writes it into the app's external
 * cache and reports the new entity through a callback. doInBackground fills in missing dimensions
 * with a bounds-only decode, resolves orientation and target size, then decodes with power-of-two
 * subsampling in createScaleBitmap. It compresses the bitmap as JPEG or PNG and copies EXIF data
 * into the file. The entity passed to onSuccess is kept, and onDone hands it, or a blank entity
 * when none was produced, to the listener with the caller's taskTag. The input field is shared so
 * onFailure can close a stream an exception left open.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.FileProvider;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.PriorityTask;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ScaleImageLoadTask extends PriorityTask<MediaInfoEntity> {

    private static final String TAG = "ScaleImageLoadTask";
    /**
     * Source entity; its width, height and orientation are filled in place when they are zero.
     */
    private final MediaInfoEntity localEntity;
    private final WeakReference<Context> contextRef;
    /**
     * Set by onSuccess and read by onDone; null there means no output file was produced.
     */
    private MediaInfoEntity entity;
    /**
     * Held weakly, so a listener that has been collected simply gets no callback.
     */
    private final WeakReference<OnScaleCallbackListener> listenerRef;
    /**
     * Index 0 and 1 are the display width and height handed to getRealShowWH.
     */
    private final int[] showSize;
    private String outputFileName;
    private final long taskTag;
    /**
     * Kept as a field rather than a local so onFailure can close whichever stream was open when an
     * exception escaped.
     */
    private InputStream input;

    public ScaleImageLoadTask(Context context, MediaInfoEntity entity, OnScaleCallbackListener listener, int[] showSize, String outputFileName, long taskTag) {
        localEntity = entity;
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
        this.showSize = showSize;
        this.outputFileName = outputFileName;
        this.taskTag = taskTag;
    }

    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        UniSdkUtils.d(TAG, "localEntity.uri: " + localEntity.uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        MediaInfoEntity result = null;
        // Zero width or height means the size is unknown; inJustDecodeBounds reads only the header
        // without allocating pixels, and the stream is closed because a fresh one is needed for
        // the real decode.
        if (localEntity.width == 0 || localEntity.height == 0) {
            input = contextRef.get().getContentResolver().openInputStream(localEntity.uri);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // store the decoded dimensions back into the media store
            ContentValues cv = new ContentValues();
            cv.put("width", options.outWidth);
            cv.put("height", options.outHeight);
            try {
                contextRef.get().getContentResolver().update(localEntity.uri, cv, null, null);
            } catch (SecurityException | UnsupportedOperationException e) {
                // a uri the app may read but not write keeps its stored dimensions
            }
            // The entity takes the decoded size even when the provider refused the update.
            localEntity.width = options.outWidth;
            localEntity.height = options.outHeight;
        }

        // If the size is still zero nothing is written and the result stays null.
        if (localEntity.width != 0 && localEntity.height != 0) {
            ThreadUtils.ScreenRelative screenRelative = new ThreadUtils.ScreenRelative();

            // Orientation 0 is treated as unknown and looked up from the uri or path.
            if (localEntity.orientation == 0) {
                localEntity.orientation = screenRelative.getOrientation(contextRef.get(), localEntity.uri, localEntity.absolutePath);
            }

            UniSdkUtils.d(TAG, "showSize: < " + showSize[0] + " , " + showSize[1] + " >");
            int[] realShowWH = screenRelative.getRealShowWH(showSize[0], showSize[1], localEntity.width, localEntity.height, localEntity.orientation);
            input = contextRef.get().getContentResolver().openInputStream(localEntity.uri);
            // createScaleBitmap closes this stream itself.
            Bitmap scaleBitmap = createScaleBitmap(input, localEntity.width, realShowWH[0], realShowWH[1]);
            boolean compress = false;
            File file = null;
            FileOutputStream fos = null;
            if (scaleBitmap != null) {
                UniSdkUtils.d(TAG, "scaleBitmap: < " + scaleBitmap.getWidth() + " , " + scaleBitmap.getHeight() + " >");
                File attachDir = contextRef.get().getExternalCacheDir();

                // JPEG names are kept at quality 80; any other name gets its extension replaced by
                // .png, e.g. "a.webp" becomes "a.png" and "photo" becomes "photo.png", while a
                // leading dot gives lastIndex 0 so ".tmp" becomes ".tmp.png".
                if (outputFileName.endsWith(".jpg") || outputFileName.endsWith(".jpeg")) {
                    file = new File(attachDir, outputFileName);
                    fos = new FileOutputStream(file);
                    compress = scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } else {
                    int lastIndex = outputFileName.lastIndexOf(".");
                    if (lastIndex > 0) {
                        outputFileName = outputFileName.substring(0, lastIndex) + ".png";
                    } else {
                        outputFileName = outputFileName + ".png";
                    }
                    file = new File(attachDir, outputFileName);
                    fos = new FileOutputStream(file);
                    compress = scaleBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                // The stream is closed before EXIF is copied and the file length is read, so both
                // see the complete file.
                fos.flush();
                fos.close();

                if (compress) {
                    ThreadUtils.ExifRelative exifRelative = new ThreadUtils.ExifRelative();
                    exifRelative.saveExif(contextRef.get(), localEntity.uri, file, scaleBitmap.getWidth(), scaleBitmap.getHeight());
                    // Copies the source entity, then replaces name, path, uri, size and dimensions
                    // with those of the scaled file; FileProvider throws if this authority is not
                    // configured.
                    result = new MediaInfoEntity(localEntity);
                    result.name = file.getName();
                    result.absolutePath = file.getAbsolutePath();
                    result.uri = FileProvider.getUriForFile(contextRef.get(),
                            contextRef.get().getPackageName() + ".piclib.OtherWayFileProvider", file);
                    result.width = scaleBitmap.getWidth();
                    result.height = scaleBitmap.getHeight();
                    result.bucketName = null;
                    result.size = file.length();
                }
                // Recycled only after its width and height have been read for the result.
                scaleBitmap.recycle();
            }
        }

        return result;
    }

    /**
     * Picks the largest power-of-two sample size that keeps the decoded width at or above
     * targetWidth: origin 4000, target 1000 halves to 2000 (size 2) and 1000 (size 4); origin 3000
     * halves to 1500 (size 2), then 750 is below target so size stays 2 and the 1500-wide decode
     * is scaled down exactly. RGB_565 halves memory per pixel but drops alpha.
     */
    public static Bitmap createScaleBitmap(InputStream inputStream, int originWidth, int targetWidth, int targetHeight) throws IOException {
        int sampleSize = 1;

        while (originWidth > targetWidth) {
            originWidth /= 2;
            if (originWidth >= targetWidth) {
                sampleSize *= 2;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap originBitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        if (originBitmap != null) {
            if (originBitmap.getWidth() > targetWidth) {
                // mid scaled bitmap
                Bitmap midBitmap = Bitmap.createScaledBitmap(originBitmap, targetWidth, targetHeight, false);
                // createScaledBitmap can return the same instance, which must not be recycled.
                if (originBitmap != midBitmap) {
                    originBitmap.recycle();
                }
                return midBitmap;
            }
            return originBitmap;
        }
        return null;
    }

    /**
     * Picks the largest 1024-based unit the value reaches, e.g. 1536 gives 1.5 KB; values up to
     * 1024 keep their raw number.
     */
    private void transfer(float byteSize, String tag) {
        String byteStr = "";
        if (byteSize >= 1024f * 1024 * 1024) {
            float value = byteSize / (1024f * 1024 * 1024);
            byteStr = value + " GB";
        } else if (byteSize >= 1024f * 1024) {
            float value = byteSize / (1024f * 1024);
            byteStr = value + " MB";
        } else if (byteSize > 1024f) {
            float value = byteSize / (1024f);
            byteStr = value + " KB";
        } else {
            byteStr = byteSize + " bit";
        }
        UniSdkUtils.d(TAG, tag + byteStr);
    }

    @Override
    public void onSuccess(MediaInfoEntity resultEntity) {
        this.entity = resultEntity;
    }

    @Override
    protected void onDone() {
        super.onDone();
        // A blank entity is sent instead of null so the listener is called whether or not scaling
        // succeeded.
        if (entity == null) {
            UniSdkUtils.w(TAG, "ScaleImageLoadTask failed");
            entity = new MediaInfoEntity();
        }
        // selectedIndex is copied so the caller can match the result to the picked item.
        entity.selectedIndex = localEntity.selectedIndex;
        if (listenerRef.get() != null) {
            listenerRef.get().onCallback(entity, taskTag);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        UniSdkUtils.e(TAG, "ScaleImageLoadTask onFailure");
        if (t != null) {
            UniSdkUtils.e(TAG, "ScaleImageLoadTask onFailure -> " + t.getMessage());
        }
        // Closes the stream left open when decoding or opening threw.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancel() {

    }

    public interface OnScaleCallbackListener {
        void onCallback(MediaInfoEntity resultEntity, long taskTag);
    }
}
