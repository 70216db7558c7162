/*
 * Copies the content behind a Uri into a file in the app's external files directory and returns
 * that file's path. getPathFromInputStreamUri opens the Uri read-only through the ContentResolver
 * and streams it into createTemporalFileFrom, which replaces any file of the same name. The result
 * is null when the Uri's authority is null or when opening or copying throws; errors are printed,
 * not propagated.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AQFileCopyUtil {
    static String getPathFromInputStreamUri(Context context, Uri uri, String fileName) {
        InputStream inputStream = null;
        String realFilePath = null;

        if (uri.getAuthority() != null) {
            try {
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fd = pfd.getFileDescriptor();
                // The stream reads from the descriptor owned by pfd, so it has to be closed after
                // the copy.
                inputStream = new FileInputStream(fd);
                File temporalFile = createTemporalFileFrom(context, inputStream, fileName);

                realFilePath = temporalFile.getPath();
                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing happens in finally, so the input is released whether the copy
                    // succeeded or threw.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return realFilePath;
    }

    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName) throws IOException {
        File targetFile = null;
        // A null stream yields a null file and nothing is written.
        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];
            targetFile = new File(context.getExternalFilesDir(null), fileName);
            if (targetFile.exists()) {
                // Any existing file of that name is removed first, so the copy starts from an
                // empty file.
                targetFile.delete();
            }

            OutputStream outputStream = new FileOutputStream(targetFile);
            // The copy runs 8 KiB at a time until read returns -1. Because read may fill less than
            // the buffer, only the first read bytes are written.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            try {
                outputStream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }
        return targetFile;
    }
}
