/*
 * Turns a ShareInfo request into an Android ACTION_SEND intent aimed at the app listed for the
 * requested share channel, unless shouldIncept first hands the request to another registered SDK
 * instance. Both share and extendFunc enter doShare, which prepares the content: background tasks
 * download remote images or save in-memory bitmaps to app storage, then call doShare again with a
 * local path. Local image or video files then pass through GetFileUriAsyncTask, which gets a
 * shareable Uri for the running Android version and passes it to shareAfterUriGot to pick the
 * target package and launch it. The mShareStarted flag is set once the activity launches and is
 * shared with the lifecycle callbacks and DelayHandler, which report shareFinished(false) shortly
 * after the game resumes. init must run first, because it fills the channel sets, creates the
 * handler and starts clearing cached downloads.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SdkNGShareCompat extends SdkBase {

    final private static String CHANNEL = "ngshare_compat";
    final private static String VER = "2.6";
    final private static String TAG = "UniSDK share_compat";

    final private static String FACEBOOK_SDK = "facebook_sdk";
    final private static String TWITTER = "twitter";

    /**
     * Hashes the tag into a fixed request code; the mask keeps only the low 16 bits, so the value
     * lies in 0..65535 even when Math.abs returns a negative number for Integer.MIN_VALUE.
     */
    final private static int REQ_CODE = Math.abs(TAG.hashCode()) & 0xffff;

    /**
     * Deletes image files left by earlier downloads; init starts it once with the context as its
     * only parameter, and the work runs off the main thread.
     */
    private static class RemoveCacheAsyncTask extends AsyncTask<Context, Void, Void> {

        /**
         * Matches names of the form cached_<number>.<ext>. The seven characters of "cached_" are
         * skipped, and the text up to the last dot must parse as a non-zero long:
         * "cached_12345.png" gives 12345 and matches, while "cached_abc.png" or "cached_.png" fail
         * to parse, leave i at 0 and are kept. Names starting with saved_ or with a seconds prefix
         * never match.
         */
        private static boolean isCachedFile(String fn) {
            boolean result = false;
            if(fn.startsWith("cached_") && fn.contains(".")) {
                int dot = fn.lastIndexOf(".");
                long i = 0;
                try {
                    i = Long.parseLong(fn.substring(7, dot));
                } catch (Exception e) {}
                result = 0 != i;
            }
            return result;
        }

        @Override
        protected Void doInBackground(Context... params) {

            // With no context passed, nothing is removed.
            if(null != params && 0 < params.length) {
                Context ctx = params[0];
                // Only the top level of the app's external files directory is scanned; the filter
                // rejects subdirectories, so their contents are not searched.
                File extPath = ctx.getExternalFilesDir(null);
                if(null != extPath &&
                        extPath.exists() &&
                        extPath.isDirectory()) {
                    File[] fileList = extPath.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            boolean result = false;
                            if(!new File(dir, name).isDirectory()) {
                                result = isCachedFile(name);
                            }
                            return result;
                        }
                    });
                    if(null != fileList && 0 < fileList.length) {
                        for(File f : fileList) {
                            // The delete result is only logged, so a file that cannot be removed
                            // stays until a later init tries again.
                            boolean rv = f.delete();
                            UniSdkUtils.i(TAG, "del '" + f + "' :" + rv);
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Fetches the ShareInfo image URL on a background thread, decodes it into a Bitmap and stores
     * it as a cached_ file, then re-enters doShare with the local path. The SDK instance is held
     * through a WeakReference, so a pending download does not keep it reachable, and each callback
     * checks that it still exists.
     */
    private static class DownloadImageAsyncTask extends AsyncTask<Void, Integer, String> {

        private ProgressDialog progressDialog;
        ShareInfo shareInfo;
        WeakReference<SdkNGShareCompat> ref;
        /**
         * Set when the user cancels the progress dialog; onPostExecute checks it so that a
         * cancelled download never starts the share after failure has already been reported.
         */
        private boolean canceled = false;
        /**
         * Destination file; a subclass replaces it in its constructor before the task runs.
         */
        File filePath;

        DownloadImageAsyncTask(ShareInfo shareInfo, SdkNGShareCompat inst) {
            this.shareInfo = shareInfo;
            this.ref = new WeakReference<>(inst);
            // The name is the current time in whole seconds plus the URL's suffix: an image URL
            // ending in pic.png gives cached_<seconds>.png, which isCachedFile later recognises.
            // The constructor reads myCtx from the instance, so the task must be built on a live
            // SDK.
            filePath = new File(inst.myCtx.getExternalFilesDir(null), "cached_" + System.currentTimeMillis() / 1000 + getSuffix(shareInfo.getImage()));
        }

        @Override
        protected void onPreExecute() {
            SdkNGShareCompat instance = ref.get();
            if(null != instance) {
                // The dialog is indeterminate and cannot be dismissed by touching outside it; the
                // back key still cancels it through the listener below.
                progressDialog = new ProgressDialog(instance.myCtx);
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The flag is set before cancel(true) so onPostExecute skips the share if
                        // it still runs; the failure is reported here instead.
                        canceled = true;
                        cancel(true);
                        instance.shareFinished(false);
                    }
                });
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection conn;
            String urlStr = shareInfo.getImage();
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();
                // The stream is decoded in one pass; if the response is not a decodable image,
                // decodeStream yields null and "" is returned.
                Bitmap bmp = BitmapFactory.decodeStream(is);
                if(null == bmp) {
                    return "";
                }
                FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                // The bitmap is always written as lossless PNG, whatever suffix went into the file
                // name, and is recycled once written.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
                bmp.recycle();

                return filePath.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any IOException (bad URL, connect error or write error) also ends here with "".
            return "";
        }

        @Override
        protected void onPostExecute(String imgPath) {
            SdkNGShareCompat instance = ref.get();
            if(null != progressDialog) {
                progressDialog.dismiss();
            }
            if(!canceled && null != instance) {
                // An empty path reaches doShare too: with no image string, doShare checks the
                // share bitmap and thumb, saves one of them through SaveBitmapAsyncTask, or
                // reports failure if neither exists.
                shareInfo.setImage(imgPath);
                instance.doShare(shareInfo);
            }
        }
    }

    /**
     * Writes the ShareInfo's in-memory bitmap to a saved_ JPEG file and reuses the parent's
     * progress dialog and onPostExecute, so doShare is called again with the new local path. Files
     * with the saved_ prefix are not matched by RemoveCacheAsyncTask.
     */
    private static class SaveBitmapAsyncTask extends DownloadImageAsyncTask {

        SaveBitmapAsyncTask(ShareInfo shareInfo, SdkNGShareCompat inst) {
            super(shareInfo, inst);
            // Replaces the cached_ path chosen by the parent constructor with saved_<seconds>.jpg.
            filePath = new File(inst.myCtx.getExternalFilesDir(null), "saved_" + System.currentTimeMillis() / 1000 + ".jpg");
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                FileOutputStream fos = new FileOutputStream(filePath);
                Bitmap bitmap = shareInfo.getShareBitmap();
                if(null == bitmap) {
                    // The full bitmap is preferred; the thumb is used only when no full bitmap is
                    // set.
                    bitmap = shareInfo.getShareThumb();
                }
                // Encoded as JPEG at quality 80, matching the .jpg file name.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

                return filePath.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Turns the local image or video file of a ShareInfo into a Uri another app can read, choosing
     * the method by Android version. It then adds the Uri to the prepared send intent as
     * EXTRA_STREAM and passes both to shareAfterUriGot. While it runs, a cancellable progress
     * dialog is shown, as in DownloadImageAsyncTask.
     */
    private static class GetFileUriAsyncTask extends AsyncTask<Void, Integer, Uri> {

        private ProgressDialog progressDialog;
        private final ShareInfo shareInfo;
        private final WeakReference<SdkNGShareCompat> ref;
        private final Intent sendIntent;
        private boolean canceled = false;
        /**
         * Not final because copyFile may replace it with a copy; the later FileProvider fallback
         * then uses the copy.
         */
        private File filePath;

        GetFileUriAsyncTask(ShareInfo shareInfo, Intent sendIntent, SdkNGShareCompat inst) {
            this.shareInfo = shareInfo;
            this.ref = new WeakReference<>(inst);
            this.sendIntent = sendIntent;
            // The type is compared ignoring case; for any type other than image or video, filePath
            // stays null.
            if(shareInfo.getType().equalsIgnoreCase("TYPE_IMAGE")) {
                this.filePath = new File(shareInfo.getImage());
            } else if (shareInfo.getType().equalsIgnoreCase("TYPE_VIDEO")) {
                this.filePath = new File(shareInfo.getVideoUrl());
            }
            UniSdkUtils.i(TAG, "GetFileUriAsyncTask: " + this.filePath);
        }

        @Override
        protected void onPreExecute() {
            SdkNGShareCompat instance = ref.get();
            if(null != instance) {
                progressDialog = new ProgressDialog(instance.myCtx);
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UniSdkUtils.w(TAG, "onCancel");
                        canceled = true;
                        cancel(true);
                        instance.shareFinished(false);
                    }
                });
                progressDialog.show();
            }
        }

        /**
         * Copies filePath into the storage root it lives under, adding a "<seconds>_" prefix to
         * the name, and on success points filePath at the copy: <filesDir>/a.png becomes
         * <filesDir>/<seconds>_a.png. Roots are tested in this order: app external files, app
         * internal files, shared external storage. The app's external files directory lies inside
         * shared storage, so testing it first keeps its copies there. A path under none of the
         * roots leaves targetPath null, opening it throws, and the result is false.
         */
        private boolean copyFile(Context ctx) {
            UniSdkUtils.i(TAG, "copyFile");

            boolean result = false;

            String extPrivateStorage = ctx.getExternalFilesDir(null).getPath();
            String privateStorage = ctx.getFilesDir().getPath();
            String storage = Environment.getExternalStorageDirectory().getPath();
            File targetPath = null;
            long cur = System.currentTimeMillis() / 1000;
            if (filePath.getPath().startsWith(extPrivateStorage)) {
                targetPath = new File(extPrivateStorage, "" + cur + "_" + filePath.getName());
            } else if (filePath.getPath().startsWith(privateStorage)) {
                targetPath = new File(privateStorage, "" + cur + "_" + filePath.getName());
            } else if (filePath.getPath().startsWith(storage)) {
                targetPath = new File(storage, "" + cur + "_" + filePath.getName());
            }
            UniSdkUtils.i(TAG, "targetFilePath: " + targetPath);

            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(filePath);
                os = new FileOutputStream(targetPath);
                int sz;
                byte[] buff = new byte[1024];
                // Reads 1 KiB at a time until read returns -1; a 2500-byte file takes three reads,
                // of 1024, 1024 and 452 bytes.
                while(0 < (sz = is.read(buff))) {
                    os.write(buff, 0, sz);
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whatever happened; errors while closing are ignored, so
                // they do not change the result.
                try{
                    if(null != is) {is.close();}
                    if(null != os) {os.close();}
                } catch (Exception e) {}
            }

            UniSdkUtils.i(TAG, "copyFile: " + result);

            if(result) {
                filePath = targetPath;
            }

            return result;
        }

        private Uri getImageContentUri(Context ctx) {
            Cursor cursor = null;
            boolean foundInDB = false;
            Uri result = null;
            try {
                UniSdkUtils.i(TAG, "try query");
                ContentResolver resolver = ctx.getContentResolver();
                // The path is bound as the whole LIKE pattern, with no wildcards added around it.
                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + " LIKE ?",
                        new String[]{this.filePath.getPath()},
                        null);
                if (null != cursor && 0 < cursor.getCount()) {
                    foundInDB = true;
                    // Only the first matching row is used.
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    long id = cursor.getLong(index);

                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    result = Uri.withAppendedPath(baseUri, "" + id);
                    cursor.close();
                }

                if(!foundInDB) {
                    UniSdkUtils.i(TAG, "try insert");
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, this.filePath.getPath());
                    try {
                        result = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // insert failed: copy the file under a new name and insert the copy
                if(!foundInDB && null == result) {
                    // copyFile changes this.filePath, so the second insert below stores the copy's
                    // path, not the original.
                    if(copyFile(ctx)) {
                        UniSdkUtils.i(TAG, "copy and try insert again");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, this.filePath.getPath());
                        result = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Streams the whole of inFile into os through a 128 KiB buffer and flushes it; the input
         * stream is closed here, while os is left for the caller to close.
         */
        private static void output(File inFile, OutputStream os) throws IOException {
            byte[] tmp = new byte[128 * 1024];
            int t;
            InputStream is = new FileInputStream(inFile);

            while ((t = is.read(tmp)) > 0) {
                os.write(tmp, 0, t);
            }
            os.flush();
            is.close();
        }


        /**
         * Registers a video file with MediaStore, matched by name and size, and copies its bytes
         * into the new entry, returning the entry's content Uri. It reads no task state, so the
         * file is passed in. It returns null for a missing, non-regular or zero-length file and
         * when the lookup or insert fails; the caller then uses FileProvider.
         */
        private static Uri getQVideoContentUri(Context context, File videoFile) {
            Uri uri = null;
            ContentResolver resolver = null;
            //case1：如果文件都没有，就返回空
            if (null == videoFile || !videoFile.exists() || !videoFile.isFile()) {
                return null;
            } else if(!(0 < videoFile.length())) {//case2：如果文件有，但是大小为0，直接返回
                return null;
            }

            try {
                resolver = context.getApplicationContext().getContentResolver();

                //case3: 判断数据库是否存在
                Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DISPLAY_NAME + " LIKE ? AND " +
                                MediaStore.Video.Media.SIZE + " = ?",
                        new String[]{videoFile.getName(), "" + videoFile.length()},
                        null);
                if (null != cursor && 0 < cursor.getCount()) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    long id = cursor.getLong(index);

                    Uri baseUri = Uri.parse("content://media/external/video/media");
                    uri = Uri.withAppendedPath(baseUri, "" + id);
                    cursor.close();
                }

                //case4: 如果数据库不存在，就插入新数据
                if (null == uri) {
                    //多媒体数据库
                    Uri mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    //插入数据
                    ContentValues values = new ContentValues();
                    //设置文件名称
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
                    //设置类型
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
                    values.put(MediaStore.Video.Media.SIZE, videoFile.length());
                    values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

                    // On Android 10 and later the row is marked pending, so other apps do not see
                    // the video until its bytes are written; the update below clears the mark.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Video.Media.IS_PENDING, 1);
                    }

                    try {
                        uri = resolver.insert(mediaUri, values);

                        // Opening the new row in "rw" mode gives a descriptor to the storage
                        // MediaStore allocated; the source file is copied into it, rather than the
                        // row pointing at the original path.
                        ParcelFileDescriptor pfdw = resolver.openFileDescriptor(uri, "rw");
                        if(null != pfdw) {
                            FileDescriptor fd = pfdw.getFileDescriptor();
                            OutputStream os = new FileOutputStream(fd);
                            output(videoFile, os);
                            os.close();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // The same ContentValues are sent again in the update, now with
                                // IS_PENDING 0 on Android 10+ and a modification time in seconds.
                                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                            }

                            values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                            resolver.update(uri, values, null, null);
                        }

                    } catch (Exception e) {
                        Log.e("MediaInsert", "insert fail");
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                UniSdkUtils.e(TAG, "getQVideoContentUri -> e: " + e.getMessage());
            }

            return uri;
        }


        /**
         * Same lookup, insert and copy-then-insert fallback as getImageContentUri, but against the
         * video table; used on Android 7 to 9 for channels where PackageTable.shouldInsertUri is
         * false.
         */
        private Uri getVideoContentUri(Context ctx) {
            Cursor cursor = null;
            boolean foundInDB = false;
            Uri result = null;
            try {
                UniSdkUtils.i(TAG, "try query");
                ContentResolver resolver = ctx.getContentResolver();
                cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DATA + " LIKE ?",
                        new String[]{this.filePath.getPath()},
                        null);
                if (null != cursor && 0 < cursor.getCount()) {
                    foundInDB = true;
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    long id = cursor.getLong(index);

                    Uri baseUri = Uri.parse("content://media/external/video/media");
                    result = Uri.withAppendedPath(baseUri, "" + id);
                    cursor.close();
                }

                if(!foundInDB) {
                    UniSdkUtils.i(TAG, "try insert");
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, this.filePath.getPath());
                    try {
                        result = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // insert failed: copy the file under a new name and insert the copy
                if(!foundInDB && null == result) {
                    if(copyFile(ctx)) {
                        UniSdkUtils.i(TAG, "copy and try insert again");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DATA, this.filePath.getPath());
                        result = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Chooses the Uri by API level. Below Android 7 it uses a plain file Uri. On 7 to 9 it
         * uses a MediaStore Uri for images and videos, falling back to FileProvider when that
         * yields null. From Android 10, only videos for shouldInsertUri channels go through
         * MediaStore, and everything else uses FileProvider. Returns null when the SDK instance is
         * gone.
         */
        @Override
        protected Uri doInBackground(Void... params) {
            SdkNGShareCompat instance = this.ref.get();
            if(null == instance) {return null;}

            Uri uri = null;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                UniSdkUtils.i(TAG, "getUriForFile - case1");
                uri = Uri.fromFile(this.filePath);
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                UniSdkUtils.i(TAG, "getUriForFile - case2");
                if("TYPE_IMAGE".equals(shareInfo.getType())) {
                    uri = getImageContentUri(instance.myCtx);
                } else if("TYPE_VIDEO".equals(shareInfo.getType())) {

                    if (PackageTable.shouldInsertUri(shareInfo.getShareChannel())) {
                        uri = getQVideoContentUri(instance.myCtx, this.filePath);
                    } else {
                        uri = getVideoContentUri(instance.myCtx);
                    }
                }

                if(null == uri) {
                    // The authority is the package name plus ".compat.fileprovider", which must
                    // match a FileProvider declared in the app's manifest.
                    uri = FileProvider.getUriForFile(instance.myCtx, instance.myCtx.getPackageName() + ".compat.fileprovider", this.filePath);
                }
            } else {

                if("TYPE_VIDEO".equals(shareInfo.getType())) {
                    if (PackageTable.shouldInsertUri(shareInfo.getShareChannel())) {
                        uri = getQVideoContentUri(instance.myCtx, this.filePath);
                    }
                }

                if(null == uri) {
                    uri = FileProvider.getUriForFile(instance.myCtx, instance.myCtx.getPackageName() + ".compat.fileprovider", this.filePath);
                }

            }
            return uri;
        }

        /**
         * A null Uri means every method failed and is reported as a failed share; a cancelled task
         * or a collected instance does nothing here, since cancellation already reported failure.
         */
        @Override
        protected void onPostExecute(Uri uriForFile) {
            UniSdkUtils.i(TAG, "onPostExecute: " + uriForFile);
            if(null != progressDialog) {
                progressDialog.dismiss();
            }

            SdkNGShareCompat instance = ref.get();
            if(!canceled && null != instance) {
                if(null == uriForFile) {
                    instance.shareFinished(false);
                } else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                    instance.shareAfterUriGot(this.shareInfo, uriForFile, sendIntent);
                }
            }
        }
    }


    /**
     * Runs on the main looper and handles message 1, which sdkOnResume posts with a delay. If a
     * share launched by shareAfterUriGot is still marked as started when the message fires, it
     * removes the floating button and reports shareFinished(false); in every case it then clears
     * mShareStarted.
     */
    final private static class DelayHandler extends Handler {
        final private WeakReference<SdkNGShareCompat> instance;

        DelayHandler(SdkNGShareCompat inst) {
            super(Looper.getMainLooper());
            this.instance = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkNGShareCompat inst = instance.get();
            if(null != inst) {
                if(inst.mShareStarted) {
                    FloatingButtonUtil.stop(inst.myCtx);
                    inst.shareFinished(false);
                }
                inst.mShareStarted = false;
            }
        }
    }

    /**
     * True from a successful launch of the share activity until DelayHandler's message runs; it
     * tells the lifecycle callbacks that the game is pausing or resuming around a share.
     */
    private boolean mShareStarted = false;
    private Handler mDelayHandler;

    /**
     * Share channel ids that shouldIncept routes to the FACEBOOK_SDK instance (and, in the next
     * set, to the TWITTER instance) when those instances exist; both sets are filled in init.
     */
    private final Set<Integer> mFbChannels = new HashSet<>();
    private final Set<Integer> mTwChannels = new HashSet<>();

    /**
     * Lazily filled copy of the manager's login instances; see getLoginInstMap.
     */
    private Map<String, SdkBase> shareInstMap = null;

    @Override
    protected String getUniSDKVersion() {
        return this.getSDKVersion();
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    public SdkNGShareCompat(Context context) {
        super(context);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    /**
     * Must run before any share: it creates mDelayHandler, which sdkOnResume and the permission
     * retry in doShare use without a null check, fills the channel sets and starts removing old
     * cached downloads. Completion is reported at once with code 0.
     */
    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG,"init...");

        setFeature("FEATURE_HAS_SHARE", true);
        AppPackageUtil.init(myCtx);

        mFbChannels.add(108);
        mFbChannels.add(116);
        mFbChannels.add(115);

        mTwChannels.add(111);
        mTwChannels.add(202);

        new RemoveCacheAsyncTask().execute(myCtx);
        mDelayHandler = new DelayHandler(this);

        listener.finishInit(0);
    }

    /**
     * Completes login at once with fixed UIN and SESSION strings and LOGIN_STAT 1, so getLoginUid
     * and getLoginSession return those strings whenever hasLogin reports true.
     */
    @Override
    public void login() {
        setPropStr("UIN", "NGSshareUid");
        setPropStr("SESSION", "NGSshareSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public String getLoginSession() {
        return hasLogin()? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin()? getPropStr("UIN") : "";
    }



    /**
     * The request code is passed to FloatingButtonUtil; a matching REQ_CODE is only logged, and
     * the share outcome is reported by DelayHandler rather than here.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG,"sdkOnActivityResult..." + requestCode + "/" + resultCode);
        UniSdkUtils.i(TAG, "canShow=" + FloatingButtonUtil.canShowFloatBtn(myCtx));

        FloatingButtonUtil.onActivityResult(requestCode);

        if(REQ_CODE == requestCode) {
            UniSdkUtils.i(TAG,"bingo");
        }
    }

    @Override
    public void sdkOnPause() {
        UniSdkUtils.d(TAG,"sdkOnPause");
        UniSdkUtils.i(TAG, "canShow=" + FloatingButtonUtil.canShowFloatBtn(myCtx));

        // Removes a timeout that sdkOnResume posted, so a pause within 500 ms of a resume keeps
        // the share marked as running.
        if(null != mDelayHandler) {
            mDelayHandler.removeMessages(1);
        }
        // The floating button is started only while a share is under way and doShare decided it
        // should be shown.
        if(!mShareStarted || !mShouldShow) {
            return;
        }
        FloatingButtonUtil.startSingle(myCtx);
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.d(TAG,"sdkOnResume");
        UniSdkUtils.i(TAG, "canShow=" + FloatingButtonUtil.canShowFloatBtn(myCtx));

        if(!mShareStarted) {
            return;
        }
        // Waits 500 ms before ending the share, so a pause that follows straight away can remove
        // the message through sdkOnPause.
        mDelayHandler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void sdkOnStop() {
        UniSdkUtils.d(TAG,"sdkOnStop");

    }

    @Override
    public void sdkOnRestart() {
        UniSdkUtils.d(TAG,"sdkOnRestart");

    }

    /**
     * Removes any floating button before the base class exits.
     */
    @Override
    public void exit() {
        if(null != myCtx) {
            FloatingButtonUtil.stop(myCtx);
        }
        super.exit();
    }

    @Override
    public boolean hasPlatform(String platform) {
        UniSdkUtils.d(TAG,"call hasPlatform platform:"+ platform);
        // An empty or null name returns false without a lookup; any other name is lowercased
        // before the check.
        return !TextUtils.isEmpty(platform) && AppPackageUtil.hasPlatformInstalled(myCtx, platform.toLowerCase());
    }


    /**
     * Only the ntShare method id, in any case, is handled. Setting SHARE_WITH_COMPAT makes
     * shouldIncept return false, so the share stays in this SDK; share() clears the flag again.
     * Malformed JSON is caught and logged, with no share callback.
     */
    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG,"extendFunc: " + json);

        try {
            JSONObject jObj = new JSONObject(json);
            String methodId = jObj.optString("methodId");
            if("ntShare".equalsIgnoreCase(methodId)) {
                ShareInfo shareInfo = ShareInfo.jsonStr2Obj(json);
                setFeature("SHARE_WITH_COMPAT", true);
                doShare(shareInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An image counts as present if there is an image string or either bitmap, so doShare can save
     * a bitmap when the string is empty.
     */
    private boolean hasImage(ShareInfo shareInfo) {
        return null != shareInfo && (!TextUtils.isEmpty(shareInfo.getImage())
                || null != shareInfo.getShareBitmap()
                || null != shareInfo.getShareThumb());
    }

    private boolean hasVideo(ShareInfo shareInfo) {
        return null != shareInfo && !TextUtils.isEmpty(shareInfo.getVideoUrl());
    }

    private boolean hasLink(ShareInfo shareInfo) {
        return null != shareInfo && !TextUtils.isEmpty(shareInfo.getLink());
    }

    /**
     * Decided for each share in doShare and read by sdkOnPause to decide whether to start the
     * floating button.
     */
    private boolean mShouldShow = false;
    /**
     * Clears SHARE_WITH_COMPAT, so shouldIncept may hand the request to another SDK instance
     * first.
     */
    @Override
    public void share(ShareInfo shareInfo) {
        UniSdkUtils.d(TAG,"share: "+ shareInfo);
        setFeature("SHARE_WITH_COMPAT", false);
        doShare(shareInfo);
    }

    /**
     * Entry point for every share, and the re-entry point after downloads, bitmap saves,
     * permission grants and type guessing. It may return after starting async work, so a failure
     * is reported either here through shareFinished(false) or later by the tasks, shareAfterUriGot
     * or DelayHandler.
     */
    private void doShare(final ShareInfo shareInfo) {
        boolean rv = shouldIncept(shareInfo);
        if(rv) {
            UniSdkUtils.i(TAG,"shouldIncept=true");
            return;
        }

        // Showing the floating button needs all three conditions: the channel allows it,
        // FloatingButtonUtil reports the permission, and the manager has the
        // NGSHARE_COMPAT_BACK_GAME_BTN feature.
        mShouldShow = PackageTable.shouldShowFloating(shareInfo.getShareChannel())
                && FloatingButtonUtil.hasFloatingPermission(myCtx)
                && SdkMgr.getInst().hasFeature("NGSHARE_COMPAT_BACK_GAME_BTN");

        if(mShouldShow) {
            // When the overlay cannot be shown yet but permission may be requested, the share
            // waits. After the grant callback, a progress dialog shows for 2000 ms and doShare
            // runs again from the start. That Runnable is not message 1, so sdkOnPause does not
            // remove it.
            if (!FloatingButtonUtil.canShowFloatBtn(myCtx) && FloatingButtonUtil.shouldReqPermission(myCtx)) {

                FloatingButtonUtil.reqPermission((Activity) myCtx, new FloatingButtonUtil.Callback() {
                    @Override
                    public void done() {
                        final ProgressDialog progressDialog = new ProgressDialog(myCtx);
                        progressDialog.show();
                        mDelayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                doShare(shareInfo);
                            }
                        }, 2000);
                    }
                });

                return;
            }
        }

        String type = shareInfo.getType();
        if("TYPE_IMAGE".equalsIgnoreCase(type)) {
            // An image share with no image string and no bitmap fails at once.
            if(!hasImage(shareInfo)) {
                shareFinished(false);
                return;
            }

            String image = shareInfo.getImage();
            if(TextUtils.isEmpty(image)) {
                UniSdkUtils.i(TAG, "save bitmap and get its path");
                new SaveBitmapAsyncTask(shareInfo, this).execute();
                return;
            } else if(image.startsWith("http") || image.startsWith("ftp")) {
                UniSdkUtils.i(TAG, "http image");
                new DownloadImageAsyncTask(shareInfo, this).execute();
                return;
            }
        } else if("TYPE_VIDEO".equalsIgnoreCase(type)) {
            String videoPath = shareInfo.getVideoUrl();
            // Only local video paths are accepted; a remote URL ends the share with failure.
            if(videoPath.startsWith("http") || videoPath.startsWith("ftp")) {
                UniSdkUtils.e(TAG, "only local video path allowed");
                shareFinished(false);
                return;
            }
        } else if("TYPE_LINK".equalsIgnoreCase(type)) {
            UniSdkUtils.i(TAG, "TYPE_LINK, no other operations");
        } else {
            // For an unknown or empty type, the content decides, in this order: image, then link,
            // then video. A ShareInfo with both a link and a bitmap becomes TYPE_IMAGE. Each guess
            // re-enters doShare with the type now set, so it takes a known branch.
            UniSdkUtils.w(TAG, "share type not set or type not support:" + type);
            if(hasImage(shareInfo)) {
                shareInfo.setType("TYPE_IMAGE");
                doShare(shareInfo);
            } else if(hasLink(shareInfo)) {
                shareInfo.setType("TYPE_LINK");
                doShare(shareInfo);
            } else if(hasVideo(shareInfo)) {
                shareInfo.setType("TYPE_VIDEO");
                doShare(shareInfo);
            } else {
                shareFinished(false);
            }
            return;
        }

        UniSdkUtils.i(TAG, "pre ready");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, shareInfo.getTitle());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getDesc());
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // 把intent作为一个新任务压入栈

        String text = shareInfo.getText();

        if("TYPE_LINK".equalsIgnoreCase(type)) {
            String link = shareInfo.getLink();
            if(TextUtils.isEmpty(link)) {
                UniSdkUtils.e(TAG, "share link error");
                shareFinished(false);
                return;
            }

            // Joins text and link as "text: link": "Play now" and a link L give "Play now: L";
            // with no text, only the link is sent.
            if(!TextUtils.isEmpty(text)) {
                text += ": ";
            } else {
                text = "";
            }
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + link);
            sendIntent.setType("text/plain");

            // Links need no file, so the intent goes straight to target selection with a null Uri.
            shareAfterUriGot(shareInfo, null, sendIntent);
        } else if("TYPE_IMAGE".equalsIgnoreCase(type)) {
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            sendIntent.setType("image/*");

            // Any exception while building or checking the File, such as a null path, counts as a
            // missing file.
            boolean exist = false;
            try {
                File f = new File(shareInfo.getImage());
                exist = f.exists();
            } catch (Exception e) {}

            if(exist) {
                // For an existing file, the task gets a readable Uri and continues in
                // shareAfterUriGot.
                new GetFileUriAsyncTask(shareInfo, sendIntent, this).execute();
            } else {
                UniSdkUtils.e(TAG, "no exist image file:"+ shareInfo.getImage());
                shareFinished(false);
            }
        } else if("TYPE_VIDEO".equalsIgnoreCase(type)) {
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            sendIntent.setType("video/*");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

            boolean exist = false;
            try {
                File f = new File(shareInfo.getVideoUrl());
                exist = f.exists();
            } catch (Exception e) {}

            if(exist) {
                new GetFileUriAsyncTask(shareInfo, sendIntent, this).execute();
            } else {
                UniSdkUtils.e(TAG, "no exist video file:"+ shareInfo.getVideoUrl());
                shareFinished(false);
            }
        }
    }

    /**
     * Picks the target app for the share channel and launches the intent. The first package in
     * PackageTable's list is kept as the fallback for MarketJumper. The first installed package
     * becomes the target, as a package or as an explicit component when a class name is known, and
     * gets read access to the Uri. If none of the listed packages is installed, the share fails
     * and MarketJumper is called with the app name and that first package.
     */
    private void shareAfterUriGot(ShareInfo shareInfo, Uri uri, Intent sendIntent) {
        UniSdkUtils.i(TAG, "uri=" + uri);

        int shareChannel = shareInfo.getShareChannel();
        List<String> packageNameList = PackageTable.getPackageSet(shareChannel);
        String appName = PackageTable.getAppName(shareChannel);
        String className = PackageTable.getClassName(shareChannel);

        UniSdkUtils.i(TAG, "appName=" + appName + " / className=" + className + " / packageNameList=" + packageNameList);
        boolean installed = false;
        if(null != packageNameList) {

            String defaultPackageName = null;
            for(String packageName : packageNameList) {
                if(null == defaultPackageName) {
                    defaultPackageName = packageName;
                }

                if(!AppPackageUtil.hasPackageInstalled(myCtx, packageName)) {
                    continue;
                }
                UniSdkUtils.i(TAG, "has installed");
                installed = true;

                if(TextUtils.isEmpty(className)) {
                    sendIntent.setPackage(packageName);
                } else {
                    sendIntent.setClassName(packageName, className);
                }

                if(!"TYPE_LINK".equalsIgnoreCase(shareInfo.getType())) {
                    // Link shares carry no Uri, so no grant is made for them.
                    myCtx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                break;
            }

            // An empty package list leaves defaultPackageName null, so the intent is then launched
            // with no package restriction.
            if(!installed && !TextUtils.isEmpty(defaultPackageName)) {
                UniSdkUtils.i(TAG, "app for sharing is not installed?");
                shareFinished(false);

                MarketJumper.onNoAppInstalledProcess((Activity) myCtx, appName, defaultPackageName);

                return;
            }

        } else if(99 == shareChannel) {
            // Channel 99 with no package list uses the system chooser over every app that accepts
            // the intent.
            UniSdkUtils.i(TAG, "no specific package");
        } else {
            UniSdkUtils.e(TAG, "no package list");
            // Any other channel without a list is pinned to the literal package name shown, so
            // only an app with that package could receive the intent.
            sendIntent.setPackage("has.no.this.package");
        }

        // The chooser title is the app's own app_name string, or "Share to ..." when getIdentifier
        // finds no such resource and returns 0.
        int appNameId = myCtx.getResources().getIdentifier("app_name", "string", myCtx.getPackageName());
        String title = appNameId == 0 ? "Share to ..." : myCtx.getString(appNameId);

        try {
            // With a class name, the intent already names one component and is started directly;
            // otherwise the system chooser is shown with the title above. Both launches use
            // REQ_CODE.
            if(TextUtils.isEmpty(className)) {
                ((Activity) myCtx).startActivityForResult(Intent.createChooser(sendIntent, title), REQ_CODE);
            } else {
                ((Activity) myCtx).startActivityForResult(sendIntent, REQ_CODE);
            }
            // Set only after the launch did not throw, so the lifecycle callbacks react only to
            // shares that opened; a launch failure, including a myCtx that is not an Activity, is
            // reported as a failed share.
            mShareStarted = true;
        } catch (Throwable e) {
            UniSdkUtils.e(TAG, "" + e.getMessage());
            shareFinished(false);
        }

    }

    /**
     * Returns true when another SDK instance should handle the share and has been given it; false
     * keeps the share here, as does a null ShareInfo. Checks run in order. SHARE_WITH_COMPAT on
     * this SDK or on the manager keeps the share here. Otherwise channels in the two channel sets
     * go to the FACEBOOK_SDK or TWITTER instance. Next, channel 300 or a manager prop
     * SHARE_WITH_NATIVE or SHARE_WITH_<channel> equal to 1 sends it to the manager. Last, the
     * first login instance with either prop non-zero takes it. Example: channel 111 goes to the
     * TWITTER instance when one exists.
     */
    private boolean shouldIncept(ShareInfo shareInfo) {
        Map<String, SdkBase> loginSdkMap = getLoginInstMap();
        if(null == shareInfo || hasFeature("SHARE_WITH_COMPAT") || SdkMgr.getInst().hasFeature("SHARE_WITH_COMPAT")) {
            return false;
        } else if(mFbChannels.contains(shareInfo.getShareChannel()) && loginSdkMap.containsKey(FACEBOOK_SDK)) {
            loginSdkMap.get(FACEBOOK_SDK).share(shareInfo);
            return true;
        } else if(mTwChannels.contains(shareInfo.getShareChannel()) && loginSdkMap.containsKey(TWITTER)) {
            loginSdkMap.get(TWITTER).share(shareInfo);
            return true;
        } else if(300 == shareInfo.getShareChannel() || (
                1 == SdkMgr.getInst().getPropInt("SHARE_WITH_NATIVE", 0) ||
                        1 == SdkMgr.getInst().getPropInt("SHARE_WITH_"+ shareInfo.getShareChannel(), 0))) {
            ((SdkBase) SdkMgr.getInst()).share(shareInfo);
            return true;
        } else {
            // The map also holds the manager under its own channel, so here it matches on any
            // non-zero value, not only 1; when several instances qualify, the HashMap's iteration
            // order decides which one gets the share.
            for(SdkBase instance: loginSdkMap.values()) {
                if(0 != instance.getPropInt("SHARE_WITH_NATIVE", 0) ||
                        0 != instance.getPropInt("SHARE_WITH_"+ shareInfo.getShareChannel(), 0)) {
                    instance.share(shareInfo);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The copy is taken once, on first use, and reused for later shares.
     */
    private Map<String, SdkBase> getLoginInstMap() {
        if(null == shareInstMap) {
            shareInstMap = this.getLoginInstMapFromMain();
        }
        return shareInstMap;
    }

    /**
     * Reads SdkBase's private loginSdkInstMap field from the manager through reflection, copies
     * its entries and adds the manager under its own channel name. Any failure, including a
     * missing field or a null map, is logged and returns an empty map.
     */
    private Map<String, SdkBase> getLoginInstMapFromMain() {
        Map<String, SdkBase> result = new HashMap<>();
        try {
            Field loginSdkField = SdkBase.class.getDeclaredField("loginSdkInstMap");
            loginSdkField.setAccessible(true);

            SdkBase inst = (SdkBase) SdkMgr.getInst();
            Map<String, SdkBase> loginSdkMap = (Map<String, SdkBase>) loginSdkField.get(inst);

            result.putAll(loginSdkMap);

            // Put after the copy, so the manager replaces any login instance stored under the same
            // channel name.
            result.put(inst.getChannel(), inst);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String getSuffix(String pathName) {
        if(TextUtils.isEmpty(pathName)) {
            return "";
        }
        String path = pathName.split("[?#]", 2)[0];
        int pos = path.lastIndexOf(".");
        // pos > 0 also rejects a path whose only dot is its first character.
        return pos > 0 && pos > path.lastIndexOf("/") && pos < path.length() ? path.substring(pos) : ".jpg";
    }
}
