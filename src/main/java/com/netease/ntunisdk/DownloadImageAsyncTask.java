/*
 * Downloads the image named by the ShareInfo's image URL, re-encodes it as JPEG at quality 80 into
 * the app's external files directory, and points the ShareInfo at the local copy. A progress
 * dialog is shown while it runs. Cancelling the dialog sets a flag, cancels the task and reports
 * failure at once, so onPostExecute skips the callback. Otherwise the callback reports success
 * when the background step returned a non-empty path.
 */
package com.netease.ntunisdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.netease.ntunisdk.base.ShareInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadImageAsyncTask extends AsyncTask<Void, Integer, String> {
    protected String defaultSuffix = ".jpg";

    private final WeakReference<Context> ref;

    protected final ShareInfo shareInfo;
    protected final File filePath;
    private final FbMediaProcessCallback callback;
    private ProgressDialog progressDialog;

    private boolean canceled = false;


    static void download(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        new DownloadImageAsyncTask(context, shareInfo, callback).execute();
    }

    DownloadImageAsyncTask(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        this.shareInfo = shareInfo;
        this.ref = new WeakReference<>(context);
        this.callback = callback;
        // The name is the current time in seconds plus the extension taken from the URL.
        String name = "unifb_" + System.currentTimeMillis() / 1000 + getSuffix(shareInfo.getImage());
        this.filePath = new File(context.getExternalFilesDir(null), name);

    }

    /**
     * Drops any query or fragment, then takes the text from the last dot, but only when that dot
     * comes after the last slash and is neither the first nor the last character; for example
     * /img/a.png?w=2 gives .png, while /img.v2/a gives the default .jpg.
     */
    protected String getSuffix(String url) {
        String suffixTemp = defaultSuffix;
        String path = url.split("[?#]", 2)[0];
        int index = path.lastIndexOf(".");
        if (index > 0 && index > path.lastIndexOf("/") && index < path.length() - 1) {
            suffixTemp = path.substring(index);
        }
        return suffixTemp;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(ref.get());
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                canceled = true;
                // The flag also stops onPostExecute from calling the callback a second time after
                // this failure report.
                cancel(true);
                if (callback != null) {
                    callback.done(false, shareInfo);
                }
            }
        });
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        // 返回本地地址，这个方法对于用户来说，是需要网络才能等待完成的
        // 这里是后台线程，不应该在其中进行 UI 操作，最多是写 Log
        URL url = null;
        try {
            url = new URL(shareInfo.getImage());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream ins = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(ins);
            // A null bitmap means the response body could not be decoded; the empty string tells
            // onPostExecute the download failed.
            if (bitmap == null) {
                ins.close();
                return "";
            }

            FileOutputStream fos = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            bitmap.recycle();
            ins.close();

            String result = filePath.getPath();
            // From here shareInfo refers to the local file, and that is what the callback
            // receives.
            shareInfo.setImage(result);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        if (!canceled && callback != null) {
            // Success is a non-empty path; both a decode failure and an IOException return the
            // empty string.
            callback.done(!s.isEmpty(), shareInfo);
        }
        progressDialog.dismiss();
    }

}
