/*
 * Stores one record per user name as a file and keeps a second copy at a backup path, which
 * refills the main file when that file is missing. The main file sits in a folder named by the hex
 * MD5 of the game id, when one is set, while the backup sits directly in the base folder. The base
 * is the app's external cache or files folder when isGlobal is true, and otherwise a fixed
 * netease/mpay/oversea/preference folder on shared storage, whose reads and writes are skipped
 * unless NetworkUtil reports storage permission.
 */
package com.netease.mpay.oversea.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecordStore extends PrefsCodecStore {

    private Context context;
    private String[] subDirs;
    private String userName;
    private boolean external;
    private String backupPath;
    private String filePath;
    private String suffix;

    public RecordStore(Context context, String key, String userName, boolean isGlobal) {
        super(key);
        // Keeps the application context rather than the Activity; the second check falls back to
        // the given context if the application context is null.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        if (this.context == null) {
            this.context = context;
        }
        this.external = isGlobal;
        this.userName = userName;
        suffix = userName;
        String gameId = SdkContext.getInstance().getGameId();
        // With no game id, subDirs is null, so the main file and the backup resolve to the same
        // path.
        if (TextUtils.isEmpty(gameId)) {
            subDirs = null;
        } else {
            gameId = ByteCodec.toHex(ByteCodec.md5(gameId.getBytes()));
            subDirs = new String[]{gameId};
        }
        // Creates the base folder first and then the game subfolder.
        PathBuilder.ensureDir(context, null, isGlobal);
        PathBuilder.ensureDir(context, subDirs, isGlobal);
        filePath = PathBuilder.buildPath(context, subDirs, suffix, isGlobal);
        backupPath = PathBuilder.buildFilePath(context, userName, isGlobal);
    }

    public static class PathBuilder {
        /**
         * The result always ends in a separator; for example, external storage with one key gives
         * <cache or files dir>/<hex game id>/.
         */
        public static String buildDirPath(Context context, String[] keys, boolean external) {
            StringBuilder sb;
            if (external) {
                File externalCacheDir = context.getExternalCacheDir();
                // Falls back to the internal files folder when the external cache is missing or
                // not writable.
                if (externalCacheDir == null || !externalCacheDir.canWrite()) {
                    externalCacheDir = context.getFilesDir();
                }
                sb = new StringBuilder(externalCacheDir.getAbsolutePath());
            } else {
                String sdCard = Environment.getExternalStorageDirectory().getPath();
                // An empty storage path is replaced with "/sdcard".
                if (sdCard.equals("")) {
                    sdCard = "/sdcard";
                }
                sb = new StringBuilder(sdCard).append(File.separator).append("netease").append(File.separator).
                        append("mpay").append(File.separator).append("oversea").append(File.separator).append("preference");
            }
            sb.append(File.separator);

            if (keys != null) {
                for (String key : keys) {
                    sb.append(key).append(File.separator);
                }
            }

            return sb.toString();

        }

        private static String buildPath(Context context, String[] keys, String suffix, boolean external) {

            String dirPath = buildDirPath(context, keys, external);

            return dirPath + suffix;

        }

        private static void ensureDir(Context context, String[] keys, boolean external) {

            String dirPath = buildDirPath(context, keys, external);
            File dir = new File(dirPath);
            dir.mkdirs();

        }

        public static String buildFilePath(Context context, String userName, boolean external) {
            return buildPath(context, null, userName, external);
        }

    }

    // Copies the backup file into place when the record file is missing.
    private synchronized void restoreFromBackup() {
        // Without permission, shared storage is left alone; isGlobal stores skip this check.
        if (false == this.external && false == NetworkUtil.hasStoragePermission(context)) {
            return;
        }
        try {
            File file = new File(filePath);
            File backFile = new File(backupPath);
            // Copies only when the main file is absent, so the backup never overwrites an existing
            // main file.
            if (!file.exists() && backFile.exists()) {
                file.createNewFile();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(backFile);
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the file.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Writes the main file and then overwrites the backup, but only when a backup file already
     * exists; writeBackup never creates one itself.
     */
    protected void save(byte[] data) {
        restoreFromBackup();
        writeFile(subDirs, data);
        writeBackup(data);
    }

    /**
     * Returns the stored bytes as they are, without decrypting. It returns null without
     * permission, when no file exists, or on any exception.
     */
    protected byte[] load() {
        if (false == this.external && false == NetworkUtil.hasStoragePermission(context)) {
            return null;
        }

        FileInputStream fileInputStream = null;
        try {
            restoreFromBackup();
            File recordFile = new File(filePath);
            if (!recordFile.exists()) {
                return null;
            }
            fileInputStream = new FileInputStream(recordFile);
            // Sizes the buffer from available() and fills it with a single read.
            byte[] record = new byte[fileInputStream.available()];
            fileInputStream.read(record);

            return record;
        } catch (Exception e) {
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e2) {
                    Logger.log(e2);
                }
            }
        }
    }

    private void writeFile(String[] keys, byte[] data) {
        writeToPath(keys, data, filePath);
    }

    private void writeToPath(String[] keys, byte[] data, String path) {
        // Null data leaves the file untouched.
        if (data == null) {
            return;
        }
        if (false == this.external && false == NetworkUtil.hasStoragePermission(context)) {
            return;
        }

        FileOutputStream fileOutputStream = null;
        try {
            File recordFile = new File(path);
            // Deletes and recreates the file so that it holds exactly the new bytes, creating
            // parent folders first if they are missing.
            if (recordFile.exists()) {
                recordFile.delete();
            }

            File dir = recordFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            recordFile.createNewFile();
            fileOutputStream = new FileOutputStream(recordFile);

            fileOutputStream.write(data);
        } catch (Exception e) {
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e2) {
                    Logger.log(e2);
                }
            }
        }
    }

    /**
     * Refreshes the backup only if the backup file is already present.
     */
    private void writeBackup(byte[] encrypted) {
        File file = new File(backupPath);
        if (file.exists()) {
            writeToPath(null, encrypted, backupPath);
        }
    }
}
