/*
 * Takes the first font found in a zip archive in the app's assets and writes it to dstDir as
 * plugin_font.ttf, which SkinUtils.getTypeface then reads. It uses a single shared instance and
 * keeps no state between calls.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.content.Context;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.DynamicTextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CommonRes {
    private static final String PLUGIN_FONT = "plugin_font.ttf";  // SkinUtils.getTypeface 读取的字体文件

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final CommonRes instance = new CommonRes();

    public static CommonRes getInstance() {
        return instance;
    }

    /**
     * 从 assets 中的插件压缩包取出字体，保存为 dstDir/plugin_font.ttf
     */
    public boolean copyFontFormAssets(Context context, String dstDir, String assetsName) {
        ZipInputStream inZip = null;
        try {
            inZip = new ZipInputStream(context.getAssets().open(assetsName));
            ZipEntry zipEntry;
            // Entries are scanned in archive order, and the first file whose lowercased name ends
            // in ".ttf" or ".otf" is used.
            while ((zipEntry = inZip.getNextEntry()) != null) {
                String name = zipEntry.getName().toLowerCase();
                if (!zipEntry.isDirectory() && (name.endsWith(".ttf") || name.endsWith(".otf"))) {
                    // An existing plugin_font.ttf is overwritten. dstDir has to exist already, or
                    // this throws and the method returns false.
                    OutputStream out = new FileOutputStream(new File(dstDir, PLUGIN_FONT));
                    byte[] buffer = new byte[1024];
                    int len;
                    // On a ZipInputStream, read stops at the end of the current entry, so only
                    // that font's bytes are copied.
                    while ((len = inZip.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    // Returns right after the first font, so any later font entries are ignored.
                    return true;
                }
            }
        } catch (IOException e) {
            PluginLogger.detail("copyFontFormAssets: " + e.getMessage());
        } finally {
            // The zip stream is closed on every path, including early return and exceptions.
            DynamicTextUtils.closeStream(inZip);
        }
        // Reached when no font entry exists or an IOException was caught.
        return false;
    }
}
