/*
 * Serves resource lookups for a plugin by routing each id between two sources: the inherited
 * Resources built over the AssetManager given to the constructor, and the host's Resources kept in
 * originResource. Routing uses the package byte of the id (id >> 24). Ids with 127 belong to the
 * host and, when skinning is on, are remapped by entry name and type into the skin package through
 * getId. Ids with 126 are read from the inherited tables as they are, and lower values go to
 * originResource. Text getters first check the shared TextCache map by entry name when dynamic
 * text is enabled, and most getters catch lookup failures, falling back to the other source and
 * then to an empty or default value.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public class PluginResources extends Resources {

    /**
     * Package searched by every name lookup made through getIdentifier, including the host-id
     * remapping done by getId.
     */
    private final String skinPackageName;
    /**
     * When true, the text getters look in TextCache for an override before reading resource
     * tables; setEnableDynamicText can change it at runtime, and later calls see the new value.
     */
    private boolean enableDynamicText;
    /**
     * Gates the remapping in getId; when false, host ids reach the inherited lookups unchanged.
     */
    private boolean applySkin;
    /**
     * Host Resources used for ids below 126, for reading entry and type names of host ids, and as
     * the last fallback for 127 ids. The text getters test it for null, while the other getters
     * call it directly.
     */
    private final Resources originResource;

    public PluginResources(Resources realRes, AssetManager assets, DisplayMetrics metrics,
                           Configuration config, String packageName, boolean applySkin, boolean enableDynamicText) {
        // The superclass is built over the given AssetManager, so every super call reads that
        // table rather than realRes.
        super(assets, metrics, config);
        this.skinPackageName = packageName;
        this.applySkin = applySkin;
        this.enableDynamicText = enableDynamicText;
        this.originResource = realRes;
    }

    public void setEnableDynamicText(boolean enableDynamicText){
        this.enableDynamicText = enableDynamicText;
    }

    public void setApplySkin(boolean applySkin){
        this.applySkin = applySkin;
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // defPackage is ignored, so every lookup, including the private getIdentifier(int),
        // searches skinPackageName. As with Resources.getIdentifier, 0 comes back for an unknown
        // name, which later makes super getters throw and triggers the fallbacks.
        return super.getIdentifier(name, defType, skinPackageName);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        // The arithmetic shift keeps the package byte: 0x7f012345 gives 127, 0x7e012345 gives 126,
        // and 0x01040000 gives 1. Ids with the top bit set shift to negative numbers and take the
        // under-126 paths.
        int i = id >> 24;
        try{
            // Dynamic override path: the entry name keys the TextCache map and is read from
            // originResource for host ids and from the inherited table for 126 ids. A key mapped
            // to null is treated like a missing key.
            if (i >= 126 && enableDynamicText && originResource != null) {
                String idName = (i >= 127 ? originResource.getResourceEntryName(id) : this.getResourceEntryName(id));
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(idName)) {
                    String value = TextCache.getInstance().textHashMap.get(idName);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + idName + " value: " + value);
                        return SkinUtils.getTextFromHtml(value);
                    }
                }
            }
            // Reached when dynamic text is off, the key is absent or its value is null; this call
            // uses the raw id, not the one from getId.
            return super.getString(id);

        }catch(Exception e){
            // Failure handling by package byte: below 126 the inherited table is retried, with ""
            // on failure. For 126 and up the id from getId is tried, and after that 127 ids read
            // the host's string, which may itself throw, while 126 ids get "".
            if(i < 126 ){
                try{
                    return super.getString(id);
                }catch(Exception e1){
                    return "";
                }
            }else{
                try{
                    return super.getString(getId(id));
                }catch(Exception e1){
                    return i >= 127 ? originResource.getString(id) : "";
                }
            }
        }
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        int i = id >> 24;
        try{
            if (i >= 126 && enableDynamicText && originResource != null) {
                String idName = (i >= 127 ? originResource.getResourceEntryName(id) : this.getResourceEntryName(id));
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(idName)) {
                    String value = TextCache.getInstance().textHashMap.get(idName);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + idName + " value: " + value);
                        // The cached text is converted from HTML first and then used as the format
                        // pattern, so placeholders such as %1$s in the cached value are filled
                        // from formatArgs. A pattern that does not match the arguments throws and
                        // lands in the fallback below.
                        return String.format(SkinUtils.getTextFromHtml(value), formatArgs);
                    }
                }
            }
            return super.getString(id, formatArgs);

        }catch(Exception e){
            // Same fallback order as getString(int), with formatArgs passed through at every step.
            if(i < 126 ){
                try{
                    return super.getString(id, formatArgs);
                }catch(Exception e1){
                    return "";
                }
            }else{
                try{
                    return super.getString(getId(id), formatArgs);
                }catch(Exception e1){
                    return i >= 127 ? originResource.getString(id, formatArgs) : "";
                }
            }
        }
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        int i = id >> 24;

        try{
            if (i >= 126 && enableDynamicText && originResource != null) {
                String idName = (i >= 127 ? originResource.getResourceEntryName(id) : this.getResourceEntryName(id));
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(idName)) {
                    String value = TextCache.getInstance().textHashMap.get(idName);
                    if (value != null) {
                        PluginLogger.detail("getText key: " + idName + " value: " + value);
                        // Returns the CharSequence built by SkinUtils.parseString, not the
                        // getTextFromHtml result that the string getters use.
                        return SkinUtils.parseString(value);
                    }
                }
            }
            return super.getText(id);

        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getText(id);
                }catch(Exception e1){
                    return "";
                }
            }else{
                try{
                    return super.getText(getId(id));
                }catch(Exception e1){
                    // Last resort for host ids is the host's styled text, and for 126 ids an empty
                    // string.
                    return i >= 127 ? originResource.getText(id) : "";
                }
            }
        }
    }

    /**
     * Non-text getters share one pattern. Ids of 126 and up read the inherited table with the id
     * from getId, and lower ids read originResource. On failure, lower ids retry the inherited
     * table, 127 ids retry originResource and 126 ids retry the inherited table. The last fallback
     * is a fixed default, 0 here.
     */
    public int getDimensionPixelSize(int id) throws NotFoundException {
        int i = id >> 24;
        try{
            if(i >= 126){
                // With applySkin on, host id 0x7f050003 becomes the skin package's id for the same
                // type and name. If the skin lacks it, getId yields 0, the super call throws, and
                // the catch returns the host value.
                return super.getDimensionPixelSize(getId(id));
            }else{
                return originResource.getDimensionPixelSize(id);
            }
        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getDimensionPixelSize(id);
                }catch(Exception e1){
                    return 0;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getDimensionPixelSize(id) : super.getDimensionPixelSize(getId(id));
                }catch(Exception e1){
                    return 0;
                }
            }
        }
    }


    /**
     * Same routing as getDimensionPixelSize, but the last default is true.
     */
    public boolean getBoolean(int id) throws NotFoundException {
        int i = id >> 24;
        try{
            if(i >= 126){
                return super.getBoolean(getId(id));
            }else{
                return originResource.getBoolean(id);
            }
        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getBoolean(id);
                }catch(Exception e1){
                    return true;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getBoolean(id) : super.getBoolean(getId(id));
                }catch(Exception e1){
                    return true;
                }
            }
        }
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        // Unlike most getters, failures are not fully caught here. Ids below 126 go straight to
        // originResource and its exception reaches the caller, and the last fallback can also
        // throw.
        int i = id >> 24;
        if(i >= 126){
            // Stays 0 when getId throws or finds no matching name, and then the raw id is loaded
            // from the inherited table instead.
            int newID = 0;
            try{
                newID = getId(id);
            }catch(Exception e){
                PluginLogger.detail("getLayout Exception: " + e.getMessage());
            }
            try {
                return newID != 0 ? super.getLayout(newID) : super.getLayout(id);
            }catch(Exception e){
                // For host ids the host layout is used after the skin lookup fails, and for 126
                // ids the raw id is retried.
                return i >= 127 ? originResource.getLayout(id) : super.getLayout(id);
            }
        }else{
            return originResource.getLayout(id);
        }
    }

    /**
     * Themed variant: any exception in the skin lookup falls to originResource, whether the id is
     * 126 or 127. Host-side failures for lower ids are printed and yield null.
     */
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        int i = id >> 24;
        if(i >= 126){
            try{
                return super.getDrawable(getId(id), theme);
            }catch(Exception e){
                return originResource.getDrawable(id, theme);
            }
        }else{
            try{
                return originResource.getDrawable(id, theme);
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * A null skin drawable also counts as a miss and is replaced by the host's drawable. The catch
     * branch itself is not guarded, so an id missing from both sources throws.
     */
    public Drawable getDrawable(int id) throws NotFoundException {
        int i = id >> 24;
        if (i >= 126) {
            try{
                Drawable d = super.getDrawable(getId(id));
                if (d != null) {
                    return d;
                } else {
                    return originResource.getDrawable(id);
                }
            }catch(Exception e){
                return i >= 127 ? originResource.getDrawable(id) : super.getDrawable(id);
            }
        }else {
            // Id 0 shifts to package byte 0 and so lands here; it returns null without asking the
            // host.
            if(id == 0) {
                return null;
            }
            return originResource.getDrawable(id);
        }
    }

    /**
     * Same routing as getDimensionPixelSize, with 0 as the last default.
     */
    public int getInteger(int id) throws NotFoundException {
        int i = id >> 24;
        try{
            if(i >= 126){
                return super.getInteger(getId(id));
            }else{
                return originResource.getInteger(id);
            }
        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getInteger(id);
                }catch(Exception e1){
                    return 0;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getInteger(id) : super.getInteger(getId(id));
                }catch(Exception e1){
                    return 0;
                }
            }
        }
    }

    /**
     * Same routing as getDimensionPixelSize, with 0 as the last default.
     */
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        int i = id >> 24;
        try {
            if(i >= 126){
                return super.getDimensionPixelOffset(getId(id));
            }else{
                return originResource.getDimensionPixelOffset(id);
            }
        } catch (Exception e) {
            if(i < 126 ){
                try{
                    return super.getDimensionPixelOffset(id);
                }catch(Exception e1){
                    return 0;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getDimensionPixelOffset(id) : super.getDimensionPixelOffset(getId(id));
                }catch(Exception e1){
                    return 0;
                }
            }
        }
    }

    /**
     * Same routing as the other getters, returning 0 when every source fails.
     */
    public int getColor(int id) throws NotFoundException {
        int i = id >> 24;
        try{
            if (i >= 126) {
                return super.getColor(getId(id));
            } else {
                return originResource.getColor(id);
            }
        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getColor(id);
                }catch(Exception e1){
                    return 0;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getColor(id) : super.getColor(getId(id));
                }catch(Exception e1){
                    return 0;
                }
            }
        }
    }

    /**
     * Resources.getColor(int, Theme) exists only from API 23 (M), so host lookups fall back to the
     * single-argument overload on older devices and ignore the theme.
     */
    public int getColor(int id, Theme theme) {
        int i = id >> 24;
        try{
            if (i >= 126) {
                return super.getColor(getId(id), theme);
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return originResource.getColor(id, theme);
                }else{
                    return originResource.getColor(id);
                }
            }
        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getColor(id, theme);
                }catch(Exception e1){
                    return 0;
                }
            }else{
                try{
                    if (i >= 127) {
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? originResource.getColor(id, theme) : originResource.getColor(id);
                    }
                    return super.getColor(getId(id), theme);
                }catch(Exception e1){
                    return 0;
                }
            }
        }
    }

    /**
     * The host branch drops the theme and calls the single-argument getColorStateList, while skin
     * lookups pass it through. The last default is null.
     */
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        int i = id >> 24;
        try{
            if (i >= 126) {
                return super.getColorStateList(getId(id), theme);
            } else {
                return originResource.getColorStateList(id);
            }

        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getColorStateList(id, theme);
                }catch(Exception e1){
                    return null;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getColorStateList(id) : super.getColorStateList(getId(id), theme);
                }catch(Exception e1){
                    return null;
                }
            }
        }
    }

    /**
     * Animations follow the shared routing, and a missing one yields null instead of throwing.
     */
    public XmlResourceParser getAnimation(int id) throws NotFoundException {
        int i = id >> 24;
        try{
            if (i >= 126) {
                return super.getAnimation(getId(id));
            } else {
                return originResource.getAnimation(id);
            }
        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getAnimation(id);
                }catch(Exception e1){
                    return null;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getAnimation(id) : super.getAnimation(getId(id));
                }catch(Exception e1){
                    return null;
                }
            }
        }
    }

    /**
     * Returns the unrounded dimension as a float, with 0 as the last default.
     */
    public float getDimension(int id) throws NotFoundException {
        int i = id >> 24;
        try{
            if (i >= 126) {
                return super.getDimension(getId(id));
            } else {
                return originResource.getDimension(id);
            }
        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getDimension(id);
                }catch(Exception e1){
                    return 0;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getDimension(id) : super.getDimension(getId(id));
                }catch(Exception e1){
                    return 0;
                }
            }
        }

    }

    /**
     * Same routing without a theme, with null as the last default.
     */
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        int i = id >> 24;
        try{
            if (i >= 126) {
                return super.getColorStateList(getId(id));
            } else {
                return originResource.getColorStateList(id);
            }
        }catch(Exception e){
            if(i < 126 ){
                try{
                    return super.getColorStateList(id);
                }catch(Exception e1){
                    return null;
                }
            }else{
                try{
                    return i >= 127 ? originResource.getColorStateList(id) : super.getColorStateList(getId(id));
                }catch(Exception e1){
                    return null;
                }
            }
        }
    }


    /**
     * Only 127 ids are translated, and only while applySkin is true. For example, 0x7f0b0007 named
     * string/title becomes the skin's string/title id, or 0 if the skin has none. Ids of 126 and
     * lower come back unchanged.
     */
    public int getId(int id){
        if (applySkin) {
            int i = id >> 24;
            // host ids are mapped by entry name to the skin package
            if (i >= 127) {
                id = getIdentifier(id);
            }
        }
        return id;
    }

    /**
     * Calls the overridden getIdentifier, so the skin package is searched. originResource throws
     * NotFoundException for unknown host ids, and that exception reaches the caller of getId.
     */
    private int getIdentifier(int id) {
        return this.getIdentifier(originResource.getResourceEntryName(id),
                originResource.getResourceTypeName(id), skinPackageName);
    }

    /**
     * Differs from getString when the key is missing: with dynamic text on and the key absent from
     * TextCache, or the map null, it returns the host's string directly instead of reading the
     * inherited table.
     */
    public String getHandleString(int id) throws NotFoundException {
        int i = id >> 24;
        try{
           if (i >= 126 && enableDynamicText && originResource != null) {
                String idName = (i >= 127 ? originResource.getResourceEntryName(id) : this.getResourceEntryName(id));
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(idName)) {
                    String value = TextCache.getInstance().textHashMap.get(idName);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + idName + " value: " + value);
                        return SkinUtils.getTextFromHtml(value);
                    }
                }else
                    return originResource.getString(id);
            }

        }catch(Exception e){
            // falls back to getString
        }
        // Reached when dynamic text is off, the id is below 126, a cached value is null, or the
        // cache path threw. getString then repeats the cache check and applies its own fallbacks.
        return getString(id);
    }

    /**
     * Formatted counterpart of getHandleString(int), with the same handling of missing keys;
     * formatArgs go to the host's getString and to the final getString call.
     */
    public String getHandleString(int id, Object... formatArgs) throws NotFoundException {
        int i = id >> 24;
        try{
            if (i >= 126 && enableDynamicText && originResource != null) {
                String idName = (i >= 127 ? originResource.getResourceEntryName(id) : this.getResourceEntryName(id));
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(idName)) {
                    String value = TextCache.getInstance().textHashMap.get(idName);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + idName + " value: " + value);
                        return String.format(SkinUtils.getTextFromHtml(value), formatArgs);
                    }
                }else
                    return originResource.getString(id, formatArgs);
            }
        }catch(Exception e){
            // falls back to getString
        }
        return getString(id, formatArgs);
    }

    /**
     * Names are read without remapping: 126 and up from the inherited table and lower ids from
     * originResource. Any failure yields an empty string.
     */
    public String getResourceName(int id) throws NotFoundException {
        int i = id >> 24;
        try{
            if(i >= 126){
                return super.getResourceName(id);
            }else{
                return originResource.getResourceName(id);
            }
        }catch(Exception e){
            return "";
        }
    }


}
