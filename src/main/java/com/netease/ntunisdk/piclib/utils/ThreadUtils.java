/*
 * Helpers for background work in a picture-editing flow, grouped into nested classes: scaling
 * bitmaps, reading cursor columns, copying EXIF metadata between files and content Uris, staging
 * temporary copies of Uri content, adding files to the MediaStore and building media entities from
 * query rows, and working out display sizes and EXIF rotation. FileRelative shares its volatile
 * writeFlag between getFileNameFromUri, which sets it, and createTemporaryFile, which stops
 * copying once another thread clears it. ScreenRelative keeps static size caches that resetCache
 * clears. Adding to the album runs in this order: createMediaUri (pending row), stream2Album,
 * cancelPending, createEntityFromUri, then a scanner broadcast. Several methods throw when called
 * on the main thread.
 */
package com.netease.ntunisdk.piclib.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.loader.MediaLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 供异步任务使用的工具方法，按用途分组放在各个内部类中
 */
public class ThreadUtils {
    public static class BitmapRelative {
        private static final String TAG = "BitmapRelative";

        /**
         * Scales to the exact target size without bilinear filtering (the false argument). When a
         * new bitmap comes back the source is recycled, so the caller must not draw or read
         * originalBitmap after this call unless the same instance was returned.
         */
        public Bitmap createScaleBitmap(Bitmap originalBitmap, int newSizeWidth, int newSizeHeight) {
            Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, newSizeWidth, newSizeHeight, false);
            if (originalBitmap != bitmap) {
                // 返回一个与原图像不同的图像，旧的就靠自己回收了
                originalBitmap.recycle();
            }
            return bitmap;
        }
    }

    /**
     * Each getter treats a negative column index, which Cursor.getColumnIndex returns for an
     * absent column, as a missing value. It then returns null, 0L or 0 instead of letting the
     * cursor throw.
     */
    public static class CursorRelative {
        public String getStringValueFromCursor(Cursor cursor, int columnIndex) {
            if (columnIndex < 0) {
                return null;
            }
            return cursor.getString(columnIndex);
        }

        public long getLongValueFromCursor(Cursor cursor, int columnIndex) {
            if (columnIndex < 0) {
                return 0L;
            }
            return cursor.getLong(columnIndex);
        }

        public int getIntValueFromCursor(Cursor cursor, int columnIndex) {
            if (columnIndex < 0) {
                return 0;
            }
            return cursor.getInt(columnIndex);
        }
    }

    /**
     * The two overloads that take a Context open the source and destination EXIF holders from a
     * File or a content Uri. Both pass them to the four-argument overload, which does the copying
     * and saving.
     */
    public static class ExifRelative {
        private static final String TAG = "ExifRelative";

        /**
         * Reads EXIF from the old file's path and writes it to the new content Uri. The Uri is
         * opened "rw" because saving rewrites the file in place. Returns quietly when any argument
         * is null or the old file is missing. Failures are only logged.
         */
        public void saveExif(Context context, File oldFile, Uri newFileUri, int newFileWidth, int newFileHeight) {
            UniSdkUtils.i(TAG, "saveExif t2");
            if (context == null || oldFile == null || newFileUri == null || !oldFile.exists()) {
                return;
            }
            try {
                ContentResolver cr = context.getContentResolver();
                ExifInterface exifOld = new ExifInterface(oldFile.getAbsolutePath());
                // try-with-resources closes the descriptor only after the delegate has called
                // saveAttributes, so the whole write must finish inside this block.
                try (ParcelFileDescriptor pfd = cr.openFileDescriptor(newFileUri, "rw")) {
                    ExifInterface exifNew = new ExifInterface(pfd.getFileDescriptor());
                    saveExif(exifOld, exifNew, newFileWidth, newFileHeight);
                }
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "saveExif e: " + e.getMessage());
            }
        }

        /**
         * Reverse direction: EXIF is read from a stream on the old Uri and written to the new file
         * by path. The stream is only read, so it never needs write access, but the new file must
         * already exist.
         */
        public void saveExif(Context context, Uri oldFileUri, File newFile, int newFileWidth, int newFileHeight) {
            UniSdkUtils.i(TAG, "saveExif t1");
            if (context == null || oldFileUri == null || newFile == null || !newFile.exists()) {
                return;
            }
            InputStream inputStream = null;
            try {
                ContentResolver cr = context.getContentResolver();
                inputStream = cr.openInputStream(oldFileUri);
                ExifInterface exifInterfaceOld = new ExifInterface(inputStream);
                ExifInterface exifInterfaceNew = new ExifInterface(newFile.getAbsolutePath());
                saveExif(exifInterfaceOld, exifInterfaceNew, newFileWidth, newFileHeight);
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "saveExif e: " + e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        UniSdkUtils.e(TAG, "saveExif exception: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Copies every attribute that is present on the old EXIF onto the new one, then saves once
         * at the end. Any failure, such as a format that cannot be rewritten, is logged and the
         * new file is left as it was.
         */
        public void saveExif(ExifInterface exifInterfaceOld, ExifInterface exifInterfaceNew, int newFileWidth, int newFileHeight) {
            UniSdkUtils.i(TAG, "saveExif t3");
            if (exifInterfaceOld == null || exifInterfaceNew == null) {
                // 没有exif就不去保存了
                return;
            }
            try {
                String newWidth = Integer.toString(newFileWidth);
                String newHeight = Integer.toString(newFileHeight);
                // 将原文件的exif信息保存到新文件
                Field[] attributes = ExifInterface.class.getFields();
                for (Field attribute : attributes) {
                    String tagName = attribute.getName();
                    if (TextUtils.isEmpty(tagName) || !tagName.startsWith("TAG")) {
                        continue;
                    }
                    Object fieldObj = attribute.get(ExifInterface.class);
                    if (fieldObj == null) {
                        continue;
                    }
                    String tagFieldValue = fieldObj.toString();
                    String oldAttribute = exifInterfaceOld.getAttribute(tagFieldValue);
                    // Tags missing from the old file are not written, so the new file keeps its
                    // own values for them.
                    if (oldAttribute == null) {
                        continue;
                    }
                    // Dimension tags take the new size rather than the old one, so a resized image
                    // does not carry stale sizes. Example: old TAG_IMAGE_WIDTH "4000" with
                    // newFileWidth 1000 writes "1000". An old value of "0" is not written at all.
                    if (tagFieldValue.equals(ExifInterface.TAG_IMAGE_WIDTH) || tagFieldValue.equals(ExifInterface.TAG_PIXEL_X_DIMENSION)) {
                        if (!oldAttribute.equals("0")) {
                            exifInterfaceNew.setAttribute(tagFieldValue, newWidth);
                        }
                    } else if (tagFieldValue.equals(ExifInterface.TAG_IMAGE_LENGTH) || tagFieldValue.equals(ExifInterface.TAG_PIXEL_Y_DIMENSION)) {
                        if (!oldAttribute.equals("0")) {
                            exifInterfaceNew.setAttribute(tagFieldValue, newHeight);
                        }
                    } else {
                        exifInterfaceNew.setAttribute(tagFieldValue, oldAttribute);
                    }
                }
                // One save writes all the attributes set above. An exception here lands in the
                // catch below, so the caller sees no error.
                exifInterfaceNew.saveAttributes();
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "saveExif e: " + e.getMessage());
            }
        }
    }

    /**
     * Manages temporary copies of content. getFileNameFromUri builds a cache-file name and arms
     * writeFlag. createTemporaryFile fills that file and can be stopped from another thread.
     * deleteFiles removes the copies off the main thread.
     */
    public static class FileRelative {
        private static final String TAG = "FileRelative";

        /**
         * 获取uri文件的临时存放文件，后缀名一致
         *
         * @param context
         * @param uri
         * @return 返回存放的临时文件，注意用完一定要删除
         */
        public File getFileNameFromUri(Context context, Uri uri) {
            // Setting the flag here re-enables copying after an earlier cancellation, so this must
            // be called before each createTemporaryFile run. Only a File object is built: nothing
            // is created on disk.
            writeFlag = true;
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            if (documentFile == null || TextUtils.isEmpty(documentFile.getName())) {
                return null;
            }
            // The second element of getPreSufFix's result is used as the extension. For example, a
            // display name "photo.jpg" gives something like pic_edit_other_temp_<millis>.jpg in
            // the external cache directory. The timestamp keeps names from different milliseconds
            // apart.
            String[] preSufFix = OtherUtils.getPreSufFix(documentFile.getName(), ".");
            File cacheDir = context.getExternalCacheDir();
            return new File(cacheDir, "pic_edit_other_temp_" + System.currentTimeMillis() + "." + preSufFix[1]);
        }

        /**
         * Volatile, so a clear from another thread becomes visible to the copy loop on the worker
         * thread without locking.
         */
        public volatile boolean writeFlag;

        // 将输入流写入目标文件，writeFlag 为 false 时中止写入
        public File createTemporaryFile(InputStream is, File file) {
            InputStream inputStream = is;
            OutputStream outputStream = null;
            if (inputStream != null) {
                try {
                    // Copies in 8 KB chunks. The flag is checked after each read and before the
                    // write, so a cancellation drops at most the chunk in hand. The partly written
                    // file stays on disk and is still returned.
                    byte[] buffer = new byte[8192];
                    outputStream = new FileOutputStream(file);
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        if (!writeFlag) {
                            break;
                        }
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, "createTemporalFileFrom -> e: " + e.getMessage());
                } finally {
                    // Both streams are closed here, including the caller's input stream, so `is`
                    // cannot be reused after this call.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        UniSdkUtils.e(TAG, "createTemporalFileFrom -> e1: " + e.getMessage());
                    }
                }
            }
            // Returned on every path: after a failure the file may be partial, and with a null
            // input it is never created. Callers must check it before use.
            return file;
        }

        public void deleteFiles(List<String> filePaths) {
            // The empty check comes before the thread check, so an empty or null list on the main
            // thread returns without throwing.
            if (filePaths == null || filePaths.size() <= 0) {
                return;
            }
            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw new RuntimeException("File deletion cannot be performed on the main thread");
            }
            // The catch sits outside the loop, so one exception stops the remaining deletions. The
            // boolean result of delete is ignored.
            try {
                File file;
                for (String filePath : filePaths) {
                    file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }
                    UniSdkUtils.d(TAG, "deleteFiles -> delete path: " + filePath);
                    file.delete();
                }
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "deleteFiles -> " + e.getMessage());
            }
        }
    }

    /**
     * Adds files to the device media library and turns MediaStore rows into MediaInfoEntity
     * objects for the picker.
     */
    public static class MediaRelative {
        private static final String TAG = "MediaRelative";

        /**
         * 往媒体库插入文件，此时已插入的文件还不能使用,需要去更改IS_PENDING字段
         *
         * @param context 上下文
         * @param oldPath 需要插入的文件路径
         * @return 插入后的媒体实体
         */
        public MediaInfoEntity insertMedia2Album(Context context, String oldPath, ConstLegacy.MediaType mediaType, String insertAlbumDir) throws Exception {
            // The main-thread check runs first, so a call on the main thread throws even with a
            // null context. Returns null when the context is null, the source file is missing, the
            // copy fails, or the inserted row cannot be turned into an entity.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new Exception("Inserting media cannot be done on the main thread!");
            }
            if (context == null) {
                return null;
            }
            File file = new File(oldPath);
            if (!file.exists()) {
                return null;
            }
            String[] fileName = OtherUtils.getPreSufFix(file.getName(), ".");
            Uri uri = createMediaUri(context, file.getName(), mediaType, true, fileName[1], insertAlbumDir);
            UniSdkUtils.d(TAG, "insertMedia2Album -> insert: " + uri);
            // Ownership of this stream passes to stream2Album, which closes it on both its success
            // and failure paths.
            FileInputStream fis = new FileInputStream(oldPath);
            ContentResolver contentResolver = context.getContentResolver();
            // The pending flag is cleared only after every byte is written, so the gallery never
            // lists a half-written item.
            if (stream2Album(fis, contentResolver, uri)) {
                // Q及以上需要取消待处理状态，否则在相册中是不可见的
                cancelPending(context, uri);
                MediaInfoEntity mediaInfoEntity = createEntityFromUri(context, uri);
                if (mediaInfoEntity == null) {
                    return null;
                }
                // The scan broadcast uses the path read back from the inserted row, not oldPath,
                // so the scanner looks at the file's final location.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mediaInfoEntity.absolutePath)));
                context.sendBroadcast(intent);
                return mediaInfoEntity;
            }
            return null;
        }

        /**
         * 更改媒体库中的数据为可用状态
         *
         * @param context
         * @param uri
         */
        public void cancelPending(Context context, Uri uri) {
            // Does nothing below Q, because only the Q+ branch of createMediaUri sets IS_PENDING.
            // Writing 0 makes the row visible to other apps.
            if (context == null || uri == null || !OtherUtils.higherThanQ()) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            ContentResolver resolver = context.getContentResolver();
            resolver.update(uri, contentValues, null, null);
        }

        /**
         * 插入媒体库uri
         *
         * @param isPending 是否待处理
         * @return
         */
        public Uri createMediaUri(Context context, String fileName, ConstLegacy.MediaType mediaType, boolean isPending, String suffix, String insertAlbumDir) {
            // Builds the ContentValues for a new Images or Videos row and inserts it. Returns the
            // row's content Uri, or null when storage is low, the pre-Q directory cannot be made,
            // or the insert fails.
            UniSdkUtils.d(TAG, "fileName: " + fileName + " suffix: " + suffix + " folder: " + insertAlbumDir);
            if (context == null) {
                return null;
            }
            // Below 20 MB (20 * 1024 * 1024 = 20971520 bytes) a toast is shown and null is
            // returned. On this path the context must be an Activity, because it is cast to post
            // the toast to the UI thread.
            if (OtherUtils.getAvailableInternalMemorySize() < 20 * 1024 * 1024/* 20MB */) {
                ((Activity) context).runOnUiThread(() -> {
                    String show = ResUtil.getString(context, "picedit_rom_not_enough");
                    Toast.makeText(context.getApplicationContext(), show, Toast.LENGTH_LONG).show();
                });
                return null;
            }
            ContentValues contentValues = new ContentValues();
            Uri mediaUri;
            String mimeType;
            // The MIME type comes from the suffix: "mp4" gives "video/mp4" and "jpg" gives
            // "image/jpg". An empty suffix falls back to mp4 or png. Every type other than VIDEO,
            // GIF included, goes to the Images collection.
            if (mediaType == ConstLegacy.MediaType.VIDEO) {
                if (TextUtils.isEmpty(suffix)) {
                    mimeType = "video/mp4";
                } else {
                    mimeType = "video/" + suffix;
                }
                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                if (TextUtils.isEmpty(suffix)) {
                    mimeType = "image/png";
                } else {
                    mimeType = "image/" + suffix;
                }
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            UniSdkUtils.d(TAG, "createMediaUri mimeType: " + mimeType);
            // Raw MediaStore column names, written as literals and used as the ContentValues keys
            // below.
            String DISPLAY_NAME = "_display_name";
            String MIME_TYPE = "mime_type";
            String PATH = "_data";
            String IS_PENDING = "is_pending";
            String RELATIVE_PATH = "relative_path";
            // On Q and later the location is a relative path under Movies or Pictures. For
            // example, an image with a null insertAlbumDir goes to "Pictures/NtUniImage".
            if (OtherUtils.higherThanQ()) {
                String rootDir;
                if (mediaType == ConstLegacy.MediaType.VIDEO) {
                    rootDir = Environment.DIRECTORY_MOVIES;
                    contentValues.put(RELATIVE_PATH, rootDir + "/" + (insertAlbumDir != null ? insertAlbumDir : "NtUniVideo"));
                } else {
                    rootDir = Environment.DIRECTORY_PICTURES;
                    contentValues.put(RELATIVE_PATH, rootDir + "/" + (insertAlbumDir != null ? insertAlbumDir : "NtUniImage"));
                }
            }
            contentValues.put(DISPLAY_NAME, fileName);
            contentValues.put(MIME_TYPE, mimeType);
            // IS_PENDING is only set on Q and later. Before Q, the public directory is created and
            // the absolute file path is written to _data instead, and a failed mkdirs returns null
            // before any row is inserted.
            if (OtherUtils.higherThanQ()) {
                if (isPending) {
                    contentValues.put(IS_PENDING, 1);
                }
            } else {
                File targetFileDir;
                if (mediaType == ConstLegacy.MediaType.VIDEO) {
                    targetFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), (insertAlbumDir != null ? insertAlbumDir : "NtUniVideo"));
                } else {
                    targetFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), (insertAlbumDir != null ? insertAlbumDir : "NtUniImage"));
                }
                if (!targetFileDir.exists() && !targetFileDir.mkdirs()) {
                    return null;
                }
                contentValues.put(PATH, new File(targetFileDir, fileName).getAbsolutePath());
            }
            ContentResolver cr = context.getContentResolver();
            // insert returns the new row's Uri, or null if the provider rejects the values.
            Uri uri = cr.insert(mediaUri, contentValues);
            contentValues.clear();
            return uri;
        }

        /**
         * 使用输入输出流写入文件到媒体库
         *
         * @param fis
         * @param contentResolver
         * @param uri
         * @return
         */
        public boolean stream2Album(FileInputStream fis, ContentResolver contentResolver, Uri uri) {
            // Returns true only when the whole copy finishes and both streams close without error.
            // An exception, including a null output stream, leaves the result false.
            boolean result = false;
            OutputStream os = null;
            try {
                os = contentResolver.openOutputStream(uri);
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                //关闭流
                fis.close();
                os.close();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The second close in finally releases both streams when an exception stops the
                // copy partway.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * 根据uri创建实体，如果是还在加载的页面，需要作为异步任务使用，此方法不能在主线程调用
         *
         * @param context 上下文
         * @param oldUri  需要插入的文件uri
         * @return uri的实体
         */
        public MediaInfoEntity createEntityFromUri(Context context, Uri oldUri) throws Exception {
            // Queries the Uri for all columns (null projection) and maps the first row through
            // createMediaInfoEntity. Column indexes are looked up by the names at PROJECTION
            // positions 0–8 and 11, in the parameter order that method expects. isGifPage is true,
            // so GIFs are accepted. Returns null for a null or empty Uri or an empty result. The
            // context must be non-null.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new Exception("Inserting media cannot be done on the main thread!");
            }
            MediaInfoEntity result = null;
            if (oldUri == null || TextUtils.isEmpty(oldUri.toString())) {
                return null;
            }
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(oldUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = MediaRelative.createMediaInfoEntity(oldUri, cursor, cursor.getColumnIndex(MediaLoader.PROJECTION[0]), cursor.getColumnIndex(MediaLoader.PROJECTION[1]),
                        cursor.getColumnIndex(MediaLoader.PROJECTION[2]), cursor.getColumnIndex(MediaLoader.PROJECTION[3]), cursor.getColumnIndex(MediaLoader.PROJECTION[4]),
                        cursor.getColumnIndex(MediaLoader.PROJECTION[5]), cursor.getColumnIndex(MediaLoader.PROJECTION[6]), cursor.getColumnIndex(MediaLoader.PROJECTION[7]),
                        cursor.getColumnIndex(MediaLoader.PROJECTION[8]), cursor.getColumnIndex(MediaLoader.PROJECTION[11]), new MediaMetadataRetriever(), context, true);
                cursor.close();
            }
            return result;
        }

        /**
         * Builds an entity from one cursor row, or returns null to skip it. The suffix comes from
         * the path, and GIFs are rejected unless isGifPage is true. A suffix that FormatUtil
         * supports as neither image nor video also gives null.
         */
        public static MediaInfoEntity createMediaInfoEntity(Uri uri, Cursor cursor, int idColumn, int pathColumn, int mimeTypeColumn, int widthColumn, int heightColumn, int durationColumn, int sizeColumn, int folderNameColumn, int nameColumn, int orientationColumn, MediaMetadataRetriever mr, Context context, boolean isGifPage) {
            String path = OtherUtils.getStringValueFromCursor(cursor, pathColumn);
            String[] suffix = OtherUtils.getPreSufFix(path, ".");
            boolean isGif = "gif".equals(suffix[1]);
            if (!isGifPage && isGif) {
                return null;
            }
            long id = OtherUtils.getLongValueFromCursor(cursor, idColumn);
            String mimeType = OtherUtils.getStringValueFromCursor(cursor, mimeTypeColumn);
            if (FormatUtil.isSupportedImageFormat(suffix[1])) {
                if (mimeType == null || mimeType.endsWith("/*")) {
                    mimeType = "image/" + suffix[1];
                }
            } else if (FormatUtil.isSupportedVideoFormat(suffix[1])) {
                if (mimeType == null || mimeType.endsWith("/*")) {
                    mimeType = "video/" + suffix[1];
                }
            } else {
                return null;
            }

            // mimeType is non-null here because the fallback above fills it. When no Uri is given,
            // one is built from the row id: image id 42 becomes the Images collection Uri with
            // "/42" appended.
            if (uri == null) {
                boolean isImage = mimeType.startsWith("image");
                boolean isVideo = mimeType.startsWith("video");
                if (isImage) {
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (isVideo) {
                    uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else {
                    return null;
                }
            }

            MediaInfoEntity media = new MediaInfoEntity();
            media.suffix = suffix[1];
            media.uri = uri;
            media.name = OtherUtils.getStringValueFromCursor(cursor, nameColumn);
            media.absolutePath = path;
            media.mimeType = mimeType;
            media.bucketName = OtherUtils.getStringValueFromCursor(cursor, folderNameColumn);
            media.width = OtherUtils.getIntValueFromCursor(cursor, widthColumn);
            media.height = OtherUtils.getIntValueFromCursor(cursor, heightColumn);
            media.duration = OtherUtils.getIntValueFromCursor(cursor, durationColumn);
            media.size = OtherUtils.getLongValueFromCursor(cursor, sizeColumn);
            media.orientation = OtherUtils.getIntValueFromCursor(cursor, orientationColumn);
            // The type is classified from the MIME type: GIF first, then video, and anything else
            // counts as a single-frame image.
            if (OtherUtils.isGif(media.mimeType)) {
                media.mediaType = ConstLegacy.MediaType.GIF;
            } else if (OtherUtils.isVideo(media.mimeType)) {
                media.mediaType = ConstLegacy.MediaType.VIDEO;
                int duration = media.duration;
                // A zero duration from the row triggers a read through MediaMetadataRetriever. The
                // fields are parsed in order, so a null value partway leaves the earlier fields
                // updated and is only logged. The retriever belongs to the caller and is not
                // released here.
                if (duration == 0) {
                    // 有的视频无法通过之前的方法获取到可用的视频信息，需要通过MediaMetadataRetriever去获取
                    try {
                        mr.setDataSource(context, media.uri);
                        String sDuration = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        String sWidth = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String sHeight = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        String sRotation = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        UniSdkUtils.d(TAG, "new video sRotation: " + sRotation);
                        media.duration = Integer.parseInt(sDuration);
                        media.width = Integer.parseInt(sWidth);
                        media.height = Integer.parseInt(sHeight);
                        media.orientation = Integer.parseInt(sRotation);
                    } catch (Exception e) {
                        UniSdkUtils.e(TAG, "createMediaInfoEntity failed, uri: " + uri + "  path: " + path);
                    }
                    // 时长为0的视频不使用
                    if (media.duration == 0) {
                        return null;
                    }
                }
            } else {
                media.mediaType = ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
            }
            // GIFs and still images both report "image"; only VIDEO reports "video".
            media.mediaTypeString = media.mediaType == ConstLegacy.MediaType.VIDEO ? "video" : "image";
            return media;
        }
    }

    /**
     * Works out target display sizes and EXIF rotation for showing images. The static caches are
     * shared by all instances and threads.
     */
    public static class ScreenRelative {
        private static final String TAG = "ScreenRelative";

        /**
         * Cached arrays are handed straight to callers, so a caller that changes an element
         * changes every later result.
         */
        public static volatile int[] sizeMicroCache = null;   // 小图
        public static volatile int[] sizeHalfScrCache = null; // 半屏
        public static volatile int[] sizeFullScrCache = null; // 全屏
        public static volatile int[] sizeRealHalfScrCache = null; // 真实半屏
        public static volatile int[] sizeRealFullScrCache = null; // 真实全屏
        public static volatile int[] sizeDoubleFullScrCache = null; // 假双屏，屏幕两倍的界面大小

        /**
         * 重置缓存
         */
        public static void resetCache() {
            // After clearing, the next getShowSize call recomputes the cached sizes from the
            // current display metrics.
            sizeMicroCache = null;   // 小图
            sizeHalfScrCache = null; // 半屏
            sizeFullScrCache = null; // 全屏
            sizeRealHalfScrCache = null; // 真实半屏
            sizeRealFullScrCache = null; // 真实全屏
            sizeDoubleFullScrCache = null; // 假双屏，屏幕两倍的界面大小
        }

        public int[] getShowSize(Context activity, int showFlag) {
            ImageLoader.SizeType targetImageType;
            // Flag 1 maps to REAL_HALF_SCREEN and 2 to REAL_FULL_SCREEN. Any other value,
            // including 0 or a negative number, maps to REAL_DOUBLE_SCREEN.
            switch (showFlag) {
                case 1:
                    // 本地图片编辑，半屏展示
                    targetImageType = ImageLoader.SizeType.REAL_HALF_SCREEN;
                    break;
                case 2:
                    // 本地图片编辑，全屏展示
                    targetImageType = ImageLoader.SizeType.REAL_FULL_SCREEN;
                    break;
                default:
                    // 本地图片编辑，全屏且分辨率为屏幕的两倍展示
                    targetImageType = ImageLoader.SizeType.REAL_DOUBLE_SCREEN;
                    break;
            }

            return getShowSize(activity, targetImageType);
        }

        /**
         * Returns {width, height}. A null context, an unknown type or any exception gives {100,
         * 100}. That includes the Activity cast needed below R and getDisplay on a context with no
         * display.
         */
        public int[] getShowSize(Context context, ImageLoader.SizeType type) {
            if (context == null) {
                // 面对异常可以给个小尺寸做兼容
                return new int[]{100, 100};
            }
            int[] result = null;
            try {
                switch (type) {
                    case MICRO:
                        // The check and the set are not atomic, so two threads may both compute.
                        // Both would store equal values, so the last write simply wins.
                        if (sizeMicroCache == null) {
                            int microSize = ScreenAdaptation.getMicroSize(context.getResources());
                            result = new int[]{microSize, microSize};
                            sizeMicroCache = result;
                        } else {
                            result = sizeMicroCache;
                        }
                        break;
                    case HALF_SCREEN:
                        if (sizeHalfScrCache == null) {
                            // A square with half the shorter side: 1080x2340 metrics give {540,
                            // 540}.
                            int minSize = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels) / 2;
                            result = new int[]{minSize, minSize};
                            sizeHalfScrCache = result;
                        } else {
                            result = sizeHalfScrCache;
                        }
                        break;
                    case FULL_SCREEN:
                        // 这里没用缓存
                        result = new int[]{context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels};
                        break;
                    case REAL_HALF_SCREEN:
                        // display and point are declared in this case and reused by the later
                        // cases through shared switch scope, so each case assigns them again.
                        Display display = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            display = context.getDisplay();
                        } else {
                            display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        }
                        Point point = new Point();
                        // getRealSize gives the full display size. For a 1080x2400 display,
                        // REAL_HALF gives {540, 1200} and REAL_DOUBLE gives {2160, 4800}.
                        display.getRealSize(point);
                        result = new int[]{point.x / 2, point.y / 2};
                        break;
                    case REAL_FULL_SCREEN:
                        display = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            display = context.getDisplay();
                        } else {
                            display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        }
                        point = new Point();
                        display.getRealSize(point);
                        result = new int[]{point.x, point.y};
                        break;
                    case REAL_DOUBLE_SCREEN:
                        display = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            display = context.getDisplay();
                        } else {
                            display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        }
                        point = new Point();
                        display.getRealSize(point);
                        result = new int[]{point.x * 2, point.y * 2};
                        break;
                    default:
                        // 面对异常可以给个小尺寸做兼容
                        result = new int[]{100, 100};
                        break;
                }
            } catch (Exception e) {
                if (UniSdkUtils.isDebug) {
                    e.printStackTrace();
                }
                UniSdkUtils.e(TAG, "getShowSize -> e: " + e.getMessage());
                // 面对异常可以给个小尺寸做兼容
                result = new int[]{100, 100};
            }
            return result;
        }

        /**
         * @param oldFile 用于检测exif的旧文件
         * @return 旋转角度(0, 90, 180, 270)
         */
        public int getOrientation(String oldFile) {
            // oldFile must be non-null. Only a lowercase ".gif" suffix skips the EXIF read.
            // Missing tags, flip or transpose values, and read errors all give 0.
            if (oldFile.endsWith(".gif")) {
                // gif文件无需旋转
                return 0;
            }
            int degree = 0;
            try {
                ExifInterface exif = new ExifInterface(oldFile);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            } catch (IOException e) {
                UniSdkUtils.e(TAG, "getOrientation e: " + e.getMessage());
            }
            UniSdkUtils.d(TAG, "getOrientation degree: " + degree);
            return degree;
        }

        /**
         * 获取旋转角度
         *
         * @param uri Uri 格式路径
         * @param src 源路径
         * @return 旋转角度(0, 90, 180, 270)
         */
        public int getOrientation(Context context, Uri uri, String src) {
            // src is used only for the GIF suffix check and must be non-null. Rotation is read
            // through a content-resolver stream on the Uri, and a null context or Uri returns 0
            // straight away.
            if (context == null || uri == null || src.endsWith(".gif")) {
                return 0;
            }
            int degree = 0;
            InputStream inputStream = null;
            try {
                ContentResolver cr = context.getContentResolver();
                inputStream = cr.openInputStream(uri);
                ExifInterface exif = new ExifInterface(inputStream);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                UniSdkUtils.d(TAG, "getOrientation orientation: " + orientation);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            } catch (IOException e) {
                UniSdkUtils.e(TAG, "getOrientation e: " + e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        UniSdkUtils.e(TAG, "getOrientation exception: " + e.getMessage());
                    }
                }
            }
            UniSdkUtils.d(TAG, "getOrientation degree: " + degree);
            return degree;
        }

        /**
         * 获取真实原始宽高，图片带旋转的情况下
         *
         * @param oriWidth
         * @param oriHeight
         * @param orientation 当前旋转角度
         */
        public int[] getRealShowWH(int screenWidth, int screenHeight, int oriWidth, int oriHeight, int orientation) {
            // Scales the box to the image's aspect ratio. Zero source dimensions return the screen
            // size. For orientation 0 or 180 the source sides are swapped. Example: screen
            // 1080x1920, image 3000x4000, orientation 0: swapped to 4000x3000, ratio 1.33 < 1.78,
            // so height = 4000*1080/3000 = 1440, giving {1080, 1440}.
            if (oriWidth == 0 || oriHeight == 0) {
                return new int[]{screenWidth, screenHeight};
            }
            int newWidth = screenWidth;
            int newHeight = screenHeight;
            if (orientation % 180 == 0) {
                // 横
                int temp = oriWidth;
                oriWidth = oriHeight;
                oriHeight = temp;
            }
            float oriRatio = (float) oriWidth / oriHeight;
            float scrRatio = (float) screenHeight / screenWidth;
            // With image 4000x1000 at orientation 90 (no swap), ratio 4.0 >= 1.78, so width =
            // 1000*1920/4000 = 480, giving {480, 1920}.
            if (oriRatio < scrRatio) {
                // 如果width比屏幕本身窄的情况下，会按照比例改变实际显示的宽
                newHeight = (int) (oriWidth * screenWidth / (float) oriHeight);
            } else {
                // 如果宽比屏幕本身窄的情况下，会按照比例改变实际显示的高
                newWidth = (int) (oriHeight * screenHeight / (float) oriWidth);
            }
            return new int[]{newWidth, newHeight};
        }
    }
}
