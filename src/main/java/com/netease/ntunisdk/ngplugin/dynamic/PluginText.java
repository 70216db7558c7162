/*
 * Singleton front end that turns a string resource id into text. If the context's Resources is a
 * PluginResources or a TextResources, the call is delegated to it. Otherwise the id's entry name
 * is looked up in TextCache's textHashMap, the value goes through SkinUtils.getTextFromHtml and is
 * then formatted if arguments were given. When no dynamic value exists, getString falls back to
 * the context's own string, while getStringOnlyDynamic returns null.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import android.content.Context;
import android.content.res.Resources;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.core.PluginResources;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

/**
 * @description Dynamic language package
 * */

public class PluginText {

    /**
     * Double detection 单例
     * */
    private volatile static PluginText instance;
    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static PluginText getInstance() {
        if (instance == null) {
            synchronized (PluginText.class) {
                if (instance == null) {
                    instance = new PluginText();
                }
            }
        }
        return instance;
    }

    /**
     * Get the language pack
     *
     * @param context - context
     * @param resId - key index value
     *
     * @return - string you want
     */
    public String getString(Context context, int resId) {
        Resources resources = context.getResources();
        if (resources instanceof PluginResources) {
            // PluginResources are read through getHandleString, whereas the OnlyDynamic variants
            // call its plain getString.
            return ((PluginResources) resources).getHandleString(resId);
        } else if (resources instanceof TextResources) {
            return resources.getString(resId);
        } else {
            // The map is keyed by entry name, e.g. an id declared as R.string.title gives "title";
            // an unknown id throws Resources.NotFoundException.
            String key = resources.getResourceEntryName(resId);
            if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                String value = TextCache.getInstance().textHashMap.get(key);
                // A ConcurrentHashMap never stores null, so null here only means the key was
                // removed between containsKey and get.
                if (value != null) {
                    PluginLogger.detail("getString key: " + key + " value: " + value);
                    // Returns the text after HTML conversion, and only when a dynamic value
                    // exists.
                    value = SkinUtils.getTextFromHtml(value);
                    return value;
                }
            }
            // No dynamic value, so the packaged resource string is used.
            return context.getString(resId);
        }
    }

    /**
     * Get the language pack
     *
     * @param context - context
     * @param resId - key index value
     * @param formatArgs - parameters
     *
     * @return - string you want
     */
    public String getString(Context context, int resId, Object... formatArgs) {
        Resources resources = context.getResources();
        if (resources instanceof PluginResources) {
            return ((PluginResources) resources).getHandleString(resId, formatArgs);
        } else if (resources instanceof TextResources) {
            return resources.getString(resId, formatArgs);
        } else {
            String key = resources.getResourceEntryName(resId);
            if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                String value = TextCache.getInstance().textHashMap.get(key);
                if (value != null) {
                    PluginLogger.detail("getString key: " + key + " value: " + value);
                    value = SkinUtils.getTextFromHtml(value);
                    // Format placeholders are applied to the converted text, using the default
                    // locale.
                    return String.format(value, formatArgs);
                }
            }
            return context.getString(resId, formatArgs);
        }
    }

    /**
     * Get the language pack
     *
     * @param context - context
     *                You want the key's index.
     *
     * @return - string you want
     */
    public String getStringOnlyDynamic(Context context, int resId) {
        Resources resources = context.getResources();
        if (resources instanceof PluginResources || resources instanceof TextResources) {
            return resources.getString(resId);
        } else {
            String key = resources.getResourceEntryName(resId);
            if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                String value = TextCache.getInstance().textHashMap.get(key);
                if (value != null) {
                    PluginLogger.detail("getString key: " + key + " value: " + value);
                    value = SkinUtils.getTextFromHtml(value);
                    return value;
                }
            }
            // Null tells the caller there is no dynamic text, so it can choose its own fallback.
            return null;
        }
    }

    /**
     * Get the language pack
     *
     * @param context - context
     * @param resId - key index
     * @param formatArgs - parameters
     *
     * @return - string you want
     */
    public String getStringOnlyDynamic(Context context, int resId, Object... formatArgs) {
        Resources resources = context.getResources();
        if (resources instanceof PluginResources || resources instanceof TextResources) {
            return resources.getString(resId, formatArgs);
        } else {
            String key = resources.getResourceEntryName(resId);
            if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                String value = TextCache.getInstance().textHashMap.get(key);
                if (value != null) {
                    PluginLogger.detail("getString key: " + key + " value: " + value);
                    value = SkinUtils.getTextFromHtml(value);
                    return String.format(value, formatArgs);
                }
            }
            return null;
        }
    }

}
