/*
 * Turns a file the camera has just captured into a MediaInfoEntity and routes it into the picker's
 * ViewModelPicLib. doInBackground treats paths ending in ".mp4" as video and reads width, height,
 * rotation and duration from the camera uri. Any other path is treated as an image, and its bounds
 * are read from the file without decoding pixels. onSuccess asks the media scanner to index the
 * file. It then either pushes the entity to the album view, opens the edit fragment, or adds it to
 * the selection and opens the preview, depending on the request's method type and singleJumpClip.
 * onDone hides the loading cover, and failures show a toast.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.Toast;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.thread.PriorityTask;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotographTask extends PriorityTask<MediaInfoEntity> {

    private static final String TAG = "PhotographTask";
    private final WeakReference<Context> contextRef;
    private final File file;
    private final Uri uriFromCamera;
    private final WeakReference<ViewModelPicLib> viewModelPicLibRef;

    /**
     * uriString is what the retriever reads and what is stored on the entity, while path drives
     * the extension check, the bounds decoding and the scan broadcast, so both must point at the
     * same capture.
     */
    public PhotographTask(Context context, String uriString, ViewModelPicLib viewModelPicLib, String path) {
        this.contextRef = new WeakReference<>(context);
        this.uriFromCamera = Uri.parse(uriString);
        this.viewModelPicLibRef = new WeakReference<>(viewModelPicLib);
        this.file = new File(path);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        MediaInfoEntity entity = new MediaInfoEntity();
        // Only the extension decides the branch, so an upper-case ".MP4" goes down the image path.
        if(file.getAbsolutePath().endsWith(".mp4")) {
            entity.mediaType = ConstLegacy.MediaType.VIDEO;
            entity.mediaTypeString = "video";
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(contextRef.get(), uriFromCamera);
            String supportWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String supportHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // parseInt throws if width, height or duration metadata is missing; only rotation
            // falls back to 0 when null.
            entity.width = Integer.parseInt(supportWidth);
            entity.height = Integer.parseInt(supportHeight);
            entity.orientation = orientation == null ? 0 : Integer.parseInt(orientation);
            entity.duration = Integer.parseInt(duration);
            // Returning null here makes onSuccess show the failure toast instead of routing the
            // entity.
            if(entity.width == 0 || entity.height == 0 || entity.duration == 0) return null;
        } else {
            entity.mediaType = ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
            entity.mediaTypeString = "image";
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight, without
            // allocating a bitmap; if decoding fails they are left at -1.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
            entity.name = file.getName();
            entity.width = opt.outWidth;
            entity.height = opt.outHeight;
            // Image orientation comes from the file through ThreadUtils, while video orientation
            // comes from the rotation metadata above.
            entity.orientation = new ThreadUtils.ScreenRelative().getOrientation(file.getAbsolutePath());
        }
        entity.uri = uriFromCamera;
        entity.absolutePath = file.getAbsolutePath();

        return entity;
    }

    @Override
    public void onSuccess(MediaInfoEntity result) {
        try {
            // A null result and a collected context both end here; the toast needs a live context,
            // but the log line does not.
            if (result == null || contextRef.get() == null) {
                if (contextRef.get() != null) Toast.makeText(contextRef.get(), ResUtil.getString(contextRef.get(), "picedit_add_failed"), Toast.LENGTH_SHORT).show();
                UniSdkUtils.e(TAG, "entity from camera is null.");
            } else {
                //更新相册，不然相机拍摄存储本地，相册里面是看不到拍摄的图片的；得让相册扫描本地文件并更新数据
                contextRef.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(result.absolutePath))));
                // "openAlbum" pushes the entity straight to the showing list. Other method types
                // in single-jump mode go to the editor with this entity as the target; otherwise
                // the entity joins the selection and the preview opens.
                if(viewModelPicLibRef.get().mediaRequestOptions.methodType.equals("openAlbum")) {
                    viewModelPicLibRef.get().notifyShowingDataUpdate.setValue(result);
                } else {
                    if(viewModelPicLibRef.get().singleJumpClip) {
                        viewModelPicLibRef.get().targetEditEntity = result;
                        viewModelPicLibRef.get().newFragment.setValue("com.netease.ntunisdk.piclib.fragment.EditMediaFragment");
                    } else {
                        // The preview list is rebuilt from selectedList after the add, so it shows
                        // the whole selection starting at the first item, not only the new
                        // capture.
                        viewModelPicLibRef.get().selectedHolder.addEntity(result, null, 0, null, SelectedHolder.SelectedEntityState.UPDATE);
                        viewModelPicLibRef.get().previewMediaData.list.clear();
                        viewModelPicLibRef.get().previewMediaData.list.addAll(viewModelPicLibRef.get().selectedHolder.selectedList);
                        viewModelPicLibRef.get().previewMediaData.position = 0;
                        viewModelPicLibRef.get().newFragment.setValue("com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment");
                    }
                }

            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "onSuccess -> e: " + e.getMessage());
        }
    }

    @Override
    protected void onDone() {
        // super.onDone runs first; then the loading cover is hidden if the view model is still
        // alive.
        super.onDone();
        try {
            if(viewModelPicLibRef.get() != null) viewModelPicLibRef.get().loadingCover.setValue(false);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "onDone -> e: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(Throwable t) {
        try {
            // Only the toast is shown here; the loading cover is cleared in onDone.
            if (contextRef.get() != null) Toast.makeText(contextRef.get(), ResUtil.getString(contextRef.get(), "picedit_add_failed"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "onFailure -> e: " + e.getMessage());
        }
    }

}
