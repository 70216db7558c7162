/*
 * Stream and file helpers built on one private copy loop: copying an asset to disk, extracting a
 * zip, reading a file or asset into a String, and picking a cache path for images. Failures are
 * logged and turned into false or null, except in unZipFolder, which throws to its caller. Streams
 * that a helper opens itself it also closes through close, which ignores errors from closing.
 */
package com.netease.unisdk.gmbridge5.utils;

import android.content.Context;

import com.netease.unisdk.gmbridge5.log.NgLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    private static final String TAG = "gm_bridge#file";

    /**
     * 把 assets 中的文件复制到 destPath
     */
    public static boolean copyFileFromAssets(Context context, String assetName, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            File dest = new File(destPath);
            // Parent directories are created, so a new destination folder needs no separate setup.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            out = new FileOutputStream(dest);
            copy(in, out);
            return true;
        } catch (IOException e) {
            NgLog.w(TAG, "copyFileFromAssets " + assetName + " : " + e.getMessage());
            // The partly written destination is deleted on failure.
            new File(destPath).delete();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * 把 zip 解压到 outDir
     */
    public static void unZipFolder(String zipFile, String outDir) throws Exception {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        // Canonical paths resolve .. and symlinks, so the check below compares real locations.
        String outPath = new File(outDir).getCanonicalPath();
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                String filePath = file.getCanonicalPath();
                // An entry such as ../x resolves outside outDir and aborts extraction with an
                // IOException; entries already written stay on disk.
                if (!filePath.equals(outPath) && !filePath.startsWith(outPath + File.separator)) {
                    throw new IOException("zip entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Zips need not list directory entries, so each file's parent is created here.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // copy reads zis only up to the end of the current entry.
                    copy(zis, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    public static String readFile(String path, String charset) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // An unknown charset name raises UnsupportedEncodingException, which is an
            // IOException, so it too yields null.
            return new String(readAll(in), charset);
        } catch (IOException e) {
            NgLog.w(TAG, "readFile " + path + " : " + e.getMessage());
            return null;
        } finally {
            close(in);
        }
    }

    public static String readAssetsFileAsString(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            NgLog.w(TAG, "readAssetsFileAsString " + name + " : " + e.getMessage());
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * 图片（拍照、压缩后的上传图）的保存路径，在 GmFileProvider 共享的 cache/gmbridge 目录下
     */
    public static String getImgSavePath(Context context) {
        File dir = new File(context.getCacheDir(), "gmbridge");
        dir.mkdirs();
        // Only the directory is created; the name comes from the current time in milliseconds, and
        // the file itself is not made.
        return new File(dir, "img_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /**
     * Reads to the end of the stream but leaves it open; the caller closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks; neither stream is closed here.
        byte[] buffer = new byte[8 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    public static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
