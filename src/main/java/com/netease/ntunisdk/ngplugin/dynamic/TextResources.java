/*
 * Resources subclass that can replace string lookups with text from the shared TextCache map. Each
 * override turns the id into its entry name through the original Resources and looks that name up
 * in TextCache's textHashMap. If the name is found, it returns the cached text; otherwise it falls
 * back to the normal lookup on this instance. Replacement only happens while enableDynamicText is
 * true.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import java.util.Map;

public class TextResources extends Resources {
    /**
     * Used only to turn an id into its entry name, which is the key of the text map.
     */
    private final Resources originResources;

    private boolean enableDynamicText = false;

    public TextResources(AssetManager assetManager, DisplayMetrics displayMetrics, Configuration configuration, Resources originResources, boolean enableDynamicText) {
        super(assetManager, displayMetrics, configuration);
        this.originResources = originResources;
        this.enableDynamicText = enableDynamicText;
    }

    public void setEnableDynamicText(boolean enableDynamicText) {
        this.enableDynamicText = enableDynamicText;
    }

    @Override
    public String getString(int i) throws NotFoundException {
        // The top byte filters ids: 0x7f0a0001 >> 24 is 127 and passes, while 0x01040000 >> 24 is
        // 1 and goes straight to super. getResourceEntryName throws NotFoundException for an
        // unknown id, and that exception is not caught here.
        if (i >> 24 >= 126 && this.enableDynamicText) {
            String string = this.originResources.getResourceEntryName(i);
            Map<String, String> hashMap = TextCache.getInstance().textHashMap;
            if (hashMap != null && hashMap.containsKey(string)) {
                String valueStr = hashMap.get(string);
                // A key mapped to null also falls through to the normal lookup.
                if (valueStr != null) {
                    PluginLogger.detail("getString key: " + string + " value: " + valueStr);
                    return SkinUtils.getTextFromHtml(valueStr);
                }
            }
        }
        return super.getString(i);
    }

    @Override
    public String getString(int i, Object... objArr) throws NotFoundException {
        if (i >> 24 >= 126 && this.enableDynamicText) {
            String string = this.originResources.getResourceEntryName(i);
            Map<String, String> hashMap = TextCache.getInstance().textHashMap;
            if (hashMap != null && hashMap.containsKey(string)) {
                String valueStr = hashMap.get(string);
                if (valueStr != null) {
                    PluginLogger.detail("getString key: " + string + " value: " + valueStr);
                    // The cached text is converted first and then used as the format pattern, so
                    // its placeholders must match objArr.
                    return String.format(SkinUtils.getTextFromHtml(valueStr), objArr);
                }
            }
        }
        return super.getString(i, objArr);
    }

    @Override
    public CharSequence getText(int i) throws NotFoundException {
        if (i >> 24 >= 126 && this.enableDynamicText) {
            String string = this.originResources.getResourceEntryName(i);
            Map<String, String> hashMap = TextCache.getInstance().textHashMap;
            if (hashMap != null && hashMap.containsKey(string)) {
                String valueStr = hashMap.get(string);
                if (valueStr != null) {
                    PluginLogger.detail("getText key: " + string + " value: " + valueStr);
                    // Unlike getString, this returns the CharSequence from SkinUtils.parseString
                    // rather than the String from getTextFromHtml.
                    return SkinUtils.parseString(valueStr);
                }
            }
        }
        return super.getText(i);
    }
}
