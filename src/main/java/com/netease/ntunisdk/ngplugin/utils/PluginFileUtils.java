/*
 * Turns a plugin package, either a zip file on disk or an app asset, into a usable file path. Both
 * unzip methods scan entries in archive order and stop at the first one whose name contains
 * AndroidManifest.xml, or at any entry when no font name is given. In that case they hand back the
 * whole package: the disk path as is, or the asset copied under the external files directory that
 * spliceSkinPath builds. Otherwise the first entry ending with the font name is extracted into
 * dstDir. Failures end in null rather than a thrown exception.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class PluginFileUtils {

    private static final String ANDROID_MANIFEST = "AndroidManifest.xml";

    /**
     * Returns pluginDir, the extracted font's absolute path, or null. With an empty fontName the
     * first entry returns pluginDir, so an archive with no entries gives null. Example: entries
     * "res/" and "fonts/a.ttf" with fontName "a.ttf" write dstDir/a.ttf and return its path.
     */
    public static String unzip(String pluginDir, String dstDir, String fontName) {
        ZipInputStream inZip = null;
        try {
            FileInputStream insolationZip = new FileInputStream(pluginDir);
            inZip = new ZipInputStream(new BufferedInputStream(
                    insolationZip, 1024));
            ZipEntry zipEntry = null;
            for (;(zipEntry = inZip.getNextEntry()) != null;) {
                String szName = zipEntry.getName();
                PluginLogger.detail("unzip, name:" + szName + ", size:" + zipEntry.getSize());
                // This check runs before the directory test and matches on substring, so
                // "sub/AndroidManifest.xml" also ends the scan; a font entry listed before the
                // manifest is still extracted.
                if (szName.contains(ANDROID_MANIFEST) || TextUtils.isEmpty(fontName)) {//插件包本身或未指定字体,直接返回原文件
                    return pluginDir;
                }
                if (!zipEntry.isDirectory()) {
                    if (!TextUtils.isEmpty(szName) && szName.endsWith(fontName)) {
                        // The output is named after fontName, not the entry path, so folder
                        // prefixes inside the archive are dropped; any older copy is deleted
                        // first.
                        File file = new File(dstDir, fontName);
                        if (file.exists()) {
                            PluginLogger.detail("delete result: " + file.delete());
                        }

                        FileOutputStream out = new FileOutputStream(file);
                        int len = -1;
                        byte[] bufferByte = new byte[1024];
                        // ZipInputStream.read returns only the current entry's bytes and ends at
                        // that entry's boundary, so this loop copies exactly one entry.
                        for (; (len = inZip.read(bufferByte, 0, 1024)) > 0;) {
                            out.write(bufferByte, 0, len);
                        }
                        out.flush();
                        out.close();
                        return file.getAbsolutePath();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Same scan as unzip but reads an asset; the whole-package case copies the asset out through
     * copyPluginFromAssets. After a font is extracted, the CommonRes copy result is only logged
     * and does not change the returned path.
     */
    public static String unzipCopyFromAssets(Context context, String assetsName, String dstDir, String fontName) {
        ZipInputStream inZip = null;
        try {
            InputStream insolationZip = context.getAssets().open(assetsName);
            inZip = new ZipInputStream(new BufferedInputStream(insolationZip));

            ZipEntry zipEntry = null;
            for (; (zipEntry = inZip.getNextEntry()) != null; ) {
                String szName = zipEntry.getName();
                PluginLogger.detail("unzip, name:" + szName + ", size:" + zipEntry.getSize());

                if (szName.contains(ANDROID_MANIFEST) || TextUtils.isEmpty(fontName)) {//插件包本身或未指定字体,直接复制整个文件
                    return copyPluginFromAssets(context, assetsName);
                }
                if (!zipEntry.isDirectory()) {
                    if (!TextUtils.isEmpty(szName) && szName.endsWith(fontName)) {
                        File file = new File(dstDir, fontName);
                        if (file.exists()) {
                            PluginLogger.detail("delete result: " + file.delete());
                        }
                        FileOutputStream out = new FileOutputStream(file);
                        int len = -1;
                        byte[] bufferByte = new byte[1024];
                        for (; (len = inZip.read(bufferByte, 0, 1024)) > 0; ) {
                            out.write(bufferByte, 0, len);
                        }
                        out.flush();
                        out.close();

                        boolean loadFontResult = CommonRes.getInstance().copyFontFormAssets(context, dstDir,assetsName);
                        PluginLogger.detail("loadFontResult : " + loadFontResult);
                        return file.getAbsolutePath();
                    }
                }
            }
        } catch (Exception e) {
            PluginLogger.detail("unzipCopyFromAssets: " + e.getMessage());

            // An asset that is not a valid zip raises ZipException; copying it raw still yields a
            // path, while other exceptions end in null.
            if (e instanceof ZipException) {
                try {
                    return copyPluginFromAssets(context, assetsName);
                }catch (Exception e1){
                }
            }

        }finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Streams the asset in 1024-byte chunks to externalFilesDir/assetPath and returns that
     * absolute path; an empty name or an IOException gives null.
     */
    public static String copyPluginFromAssets(Context context, String assetPath) {
        if (TextUtils.isEmpty(assetPath)) {
            return null;
        }
        // assetPath is checked as a filesystem path here, not the copy target built below; a match
        // is only scheduled for deletion when the VM exits.
        if (fileIsExists(assetPath)) {
            File file = new File(assetPath);
            file.deleteOnExit();
        }
        File file = new File(spliceSkinPath(context, assetPath));
        String output = file.getAbsolutePath();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetPath);
            // FileOutputStream truncates any earlier copy at this path, so repeated calls
            // overwrite it.
            out = new FileOutputStream(output);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return output;
        } catch (IOException e) {
            PluginLogger.d("Skin pack copy failed, temporarily use the default skin");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True only when the path exists; any exception, such as a null path rejected by the File
     * constructor, gives false.
     */
    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String spliceSkinPath(Context context, String assetPath) {
        // Concatenation uses the File's string form; with directory "/ext/files" and assetPath
        // "skin.zip" the result is "/ext/files/skin.zip".
        String diskPath = context.getExternalFilesDir(null) + File.separator + assetPath;
        return diskPath;
    }

    public static String spliceSkinPath(Context context) {
        // Same directory with a trailing separator and no file name, for example "/ext/files/",
        // ready for a name to be appended.
        String diskPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
        return diskPath;
    }

}
