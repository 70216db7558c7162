/*
 * Imports one media file chosen through another app's Intent: in the background it copies the
 * content into a local file, classifies it by suffix as video, GIF or still image, reads its size
 * and rotation and builds a MediaInfoEntity with a FileProvider uri. On success the entity is set
 * on the view model's notifyShowingDataUpdate, or a toast is shown when the type is not accepted
 * or loading failed. onDone dismisses the loading cover and clears the static reference to the
 * running task. Cancelling stops the file copy and passes the temporary file path to the shared
 * handler after a one-second delay.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.thread.PriorityTask;
import com.netease.ntunisdk.piclib.utils.FormatUtil;
import com.netease.ntunisdk.piclib.utils.HandlerUtils;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;
import com.netease.ntunisdk.piclib.view.LoadingCover;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;

public class LoadMediaFromOtherTask extends PriorityTask<MediaInfoEntity> {

    private static final String TAG = "LoadMediaFromOtherTask";

    /**
     * Set by the constructor and cleared in onDone, so it points at the most recently created task
     * until that task finishes.
     */
    public static LoadMediaFromOtherTask loadMediaFromOtherTask;
    private final ThreadUtils.FileRelative fileRelative = new ThreadUtils.FileRelative();
    private final Intent data;
    /**
     * Context, view model and cover are held weakly, and every callback checks each reference for
     * null before using it.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<ViewModelPicLib> viewModelPicLibRef;
    private final WeakReference<LoadingCover> loadingCoverRef;
    /**
     * Set in doInBackground; onCancel needs it to pass the partly written file on for handling.
     */
    private File targetFile = null;

    public LoadMediaFromOtherTask(Intent data,
                                  Context context, ViewModelPicLib viewModelPicLib, LoadingCover loadingCover) {
        this.data = data;
        contextRef = new WeakReference(context);
        viewModelPicLibRef = new WeakReference(viewModelPicLib);
        loadingCoverRef = new WeakReference(loadingCover);
        loadMediaFromOtherTask = this;
    }

    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        UniSdkUtils.d(TAG, "other way content provider uri: " + data.getData());
        if (contextRef.get() == null) {
            return null;
        }
        // A uri that yields no file name ends the task with a null result, which onSuccess reports
        // as a failed add.
        targetFile = fileRelative.getFileNameFromUri(contextRef.get(), data.getData());
        if (targetFile == null) {
            return null;
        }
        InputStream is = contextRef.get().getContentResolver().openInputStream(data.getData());
        // Copies the picked content into targetFile; onCancel clears writeFlag on this same
        // fileRelative to stop the copy.
        File file = fileRelative.createTemporaryFile(is, targetFile);
        if (file == null) {
            return null;
        }
        // Index 1 of the split path is taken as the suffix, and both the format checks and the
        // "gif" comparison rely on it.
        String[] fileArr = OtherUtils.getPreSufFix(targetFile.getAbsolutePath(), ".");
        // The authority is the package name plus ".piclib.OtherWayFileProvider", for example
        // "com.example.game.piclib.OtherWayFileProvider".
        Uri uri = FileProvider.getUriForFile(contextRef.get(), contextRef.get().getPackageName() + ".piclib.OtherWayFileProvider", targetFile);
        MediaInfoEntity mie = new MediaInfoEntity();
        mie.suffix = fileArr[1];
        // Order matters: video formats are tested first, then the exact lowercase "gif", then
        // still-image formats; any other suffix gives a null result.
        if (FormatUtil.isSupportedVideoFormat(fileArr[1])) {
            mie.mediaType = ConstLegacy.MediaType.VIDEO;
            mie.mediaTypeString = "video";
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(contextRef.get(), uri);
            String width = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            mie.width = Integer.parseInt(width);
            mie.height = Integer.parseInt(height);
            mie.orientation = rotation == null ? 0 : Integer.parseInt(rotation);
            mie.duration = Integer.parseInt(duration);
            // A video reporting zero width, height or duration is rejected; missing width, height
            // or duration throws in parseInt instead.
            if (mie.width == 0 || mie.height == 0 || mie.duration == 0) {
                return null;
            }
        } else if ("gif".equals(fileArr[1])) {
            mie.mediaType = ConstLegacy.MediaType.GIF;
            mie.mediaTypeString = "image";
        } else if (FormatUtil.isSupportedImageFormat(fileArr[1])) {
            mie.mediaType = ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
            mie.mediaTypeString = "image";
        } else {
            return null;
        }

        if (mie.mediaType != ConstLegacy.MediaType.VIDEO) {
            // inJustDecodeBounds fills only outWidth and outHeight without decoding pixels, so
            // large images cost no bitmap memory here.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(targetFile.getAbsolutePath(), opt);
            mie.name = targetFile.getName();
            mie.width = opt.outWidth;
            mie.height = opt.outHeight;
            ThreadUtils.ScreenRelative screenRelative = new ThreadUtils.ScreenRelative();
            mie.orientation = screenRelative.getOrientation(targetFile.getAbsolutePath());
        }
        mie.uri = uri;
        mie.absolutePath = targetFile.getAbsolutePath();
        return mie;
    }

    @Override
    protected void onDone() {
        super.onDone();
        try {
            // Cleared first so the static field never outlives the task, even if dismissing the
            // cover throws.
            loadMediaFromOtherTask = null;
            if (loadingCoverRef.get() != null) {
                loadingCoverRef.get().dismiss();
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "onDone -> e: " + e.getMessage());
        }
    }

    @Override
    public void onSuccess(MediaInfoEntity data) {
        try {
            if (data != null
                    && viewModelPicLibRef.get() != null
                    && contextRef.get() != null) {
                // Rejected when GIFs are turned off in the request options or the suffix is in
                // neither supported list; both cases show the same string.
                if ((!viewModelPicLibRef.get().mediaRequestOptions.supportGif
                        && data.mediaType == ConstLegacy.MediaType.GIF)
                        || (!FormatUtil.isSupportedImageFormat(data.suffix)
                        && !FormatUtil.isSupportedVideoFormat(data.suffix))) {
                    Toast.makeText(contextRef.get(), ResUtil.getString(contextRef.get(), "picedit_gif_not_supported"), Toast.LENGTH_SHORT).show();
                } else {
                    viewModelPicLibRef.get().notifyShowingDataUpdate.setValue(data);
                }
            } else {
                // A null result or a lost view model lands here; the toast needs only the context.
                if (contextRef.get() != null) {
                    Toast.makeText(contextRef.get(), ResUtil.getString(contextRef.get(), "picedit_add_failed"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "onSuccess -> e: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        try {
            if (contextRef.get() != null) {
                Toast.makeText(contextRef.get(), ResUtil.getString(contextRef.get(), "picedit_add_failed"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "onFailure -> e: " + e.getMessage());
        }
    }

    @Override
    public void onCancel() {
        //停止写入，并把临时文件路径延迟交给handler处理
        fileRelative.writeFlag = false;
        // targetFile is set only once doInBackground has resolved the file name, so an earlier
        // cancel has no path to pass on.
        if (targetFile != null) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = Collections.singletonList(targetFile.getAbsolutePath());
            HandlerUtils.PicHandler.getInstance().sendMessageDelayed(msg, 1000);
        }
    }
}
