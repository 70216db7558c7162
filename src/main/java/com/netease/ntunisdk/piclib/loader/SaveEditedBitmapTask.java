/*
 * Saves the edited bitmap from a MatrixImageView as a PNG in the app's external cache dir and
 * links it to the original entity as its edited version. doInBackground has three outcomes. It
 * returns null when cancelled, when a reference is gone or when compression fails. It returns an
 * empty MediaInfoEntity whose uri is null when the view has no edited picture. Otherwise it
 * returns a copy of the original carrying the new name, size, path and FileProvider uri. onSuccess
 * tells these outcomes apart, onFailure shows a toast, and onDone hides the loading cover. All
 * inputs are held weakly, so each is checked before use.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.thread.PriorityTask;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;
import com.netease.ntunisdk.piclib.view.MatrixImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class SaveEditedBitmapTask extends PriorityTask<MediaInfoEntity> {

    private static final String TAG = "SaveEditedBitmapTask";
    WeakReference<MatrixImageView> mViewRef;
    WeakReference<ViewModelPicLib> viewModelPicLibRef;
    WeakReference<Context> contextRef;
    WeakReference<MediaInfoEntity> oriEntityRef;
    WeakReference<Button> btEditCompleteRef;

    public SaveEditedBitmapTask(MatrixImageView mView, ViewModelPicLib viewModelPicLib, Context ctx, MediaInfoEntity oriEntity, Button btEditComplete) {
        mViewRef = new WeakReference<>(mView);
        viewModelPicLibRef = new WeakReference<>(viewModelPicLib);
        contextRef = new WeakReference<>(ctx);
        oriEntityRef = new WeakReference<>(oriEntity);
        btEditCompleteRef = new WeakReference<>(btEditComplete);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        // The cancel check comes before any bitmap or file work.
        if (isCanceled()) return null;
        if (contextRef.get() == null || mViewRef.get() == null) return null;
        Bitmap editBmp = mViewRef.get().getEditPic();
        // An empty entity means "nothing edited", as opposed to null for a failure; onSuccess
        // tells them apart by uri == null.
        if (editBmp == null) return new MediaInfoEntity();
        File file;
        if (contextRef.get() == null || oriEntityRef.get() == null) return null;
        // For an original named "photo" with suffix "jpg" this gives "photo_edited_12345.jpg". The
        // millis keep repeated saves of the same picture from overwriting each other.
        file = new File(contextRef.get().getExternalCacheDir(), oriEntityRef.get().name + "_edited_" + System.currentTimeMillis() + "." + oriEntityRef.get().suffix);
        // The authority must match a FileProvider declared as package name plus
        // ".piclib.OtherWayFileProvider"; getUriForFile throws IllegalArgumentException if the
        // file's directory is not in its paths.
        Uri editedUri = FileProvider.getUriForFile(contextRef.get(), contextRef.get().getPackageName() + ".piclib.OtherWayFileProvider", file);
        FileOutputStream fos = new FileOutputStream(file);
        int editedWidth = editBmp.getWidth();
        int editedHeight = editBmp.getHeight();
        boolean compressed;
        try {
            // The finally block closes the stream even if compress throws. Quality 100 is ignored
            // for lossless PNG.
            compressed = editBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            fos.close();
        }
        if (compressed) {
            //copy exif
            new ThreadUtils.ExifRelative().saveExif(contextRef.get(), oriEntityRef.get().uri, file, editedWidth, editedHeight);
            // Built from the original through its copy constructor, then the name, size, path and
            // uri are overwritten to describe the edited file.
            MediaInfoEntity editedInfo = new MediaInfoEntity(oriEntityRef.get());
            editedInfo.name = file.getName();
            editedInfo.width = editedWidth;
            editedInfo.height = editedHeight;
            editedInfo.absolutePath = file.getAbsolutePath();
            editedInfo.uri = editedUri;
            return editedInfo;
        } else {
            return null;
        }
    }

    @Override
    public void onSuccess(MediaInfoEntity result) {
        if(isCanceled()) return;
        ViewModelPicLib viewModelPicLib = viewModelPicLibRef.get();
        if(viewModelPicLib == null || contextRef.get() == null) return;
        if (result != null) {
            // Only the empty "nothing edited" entity has a null uri. That case clears the target's
            // edit, drops it from editedInfoMap and sends false.
            if (result.uri == null) {
                UniSdkUtils.d(TAG, "init -> getEditPic is null");
                viewModelPicLib.targetEditEntity.editedEntity = null;
                viewModelPicLib.editedInfoMap.remove(viewModelPicLib.targetEditEntity);
                viewModelPicLib.sendSelected.setValue(false);
            } else {
                if(oriEntityRef.get() == null) return;
                oriEntityRef.get().editedEntity = result;
                // Outside single-jump mode only the button text is reset. In single-jump mode the
                // target is marked as selected index 1 and appended to selectedList. sendSelected
                // then receives the singleJumpClip value.
                if (!viewModelPicLib.singleJumpClip) btEditCompleteRef.get().setText(ResUtil.getString(contextRef.get(), "picedit_finish"));
                else {
                    viewModelPicLib.targetEditEntity.selectedIndex = 1;
                    viewModelPicLib.selectedHolder.selectedList.add(viewModelPicLib.targetEditEntity);
                }
                viewModelPicLib.sendSelected.setValue(viewModelPicLib.singleJumpClip);
            }
        } else {
            Toast.makeText(contextRef.get(), ResUtil.getString(contextRef.get(), "picedit_save_failed"), Toast.LENGTH_SHORT).show();
            if (btEditCompleteRef.get() != null) btEditCompleteRef.get().setText(ResUtil.getString(contextRef.get(), "picedit_finish"));
        }
    }

    @Override
    public void onFailure(Throwable t) {
        // Uses the same guards as onSuccess. In single-jump mode it also sends false so the caller
        // leaves the send path.
        if(isCanceled()) return;
        ViewModelPicLib viewModelPicLib = viewModelPicLibRef.get();
        if(viewModelPicLib == null || contextRef.get() == null) return;
        Toast.makeText(contextRef.get(), ResUtil.getString(contextRef.get(), "picedit_save_failed"), Toast.LENGTH_SHORT).show();
        if (btEditCompleteRef.get() != null) btEditCompleteRef.get().setText(ResUtil.getString(contextRef.get(), "picedit_finish"));
        if (viewModelPicLib.singleJumpClip) {
            viewModelPicLib.sendSelected.setValue(false);
        }
    }

    @Override
    protected void onDone() {
        super.onDone();
        ViewModelPicLib viewModelPicLib = viewModelPicLibRef.get();
        // The cover is hidden only if the view model is still reachable.
        if(viewModelPicLib != null) viewModelPicLib.loadingCover.setValue(false);
    }
}
