/*
 * Routes every resource, asset, theme and typeface lookup for one plugin key to either the host's
 * Resources or a skin plugin's Resources, depending on the applySkin flag. init must run first to
 * build the host-side TextResources; upgradeResource then builds the skin-side PluginResources
 * from a loaded skin PluginInfo, or turns the skin off. Name-based getters always resolve the id
 * in the host package and then read it from whichever Resources is active. The dynamic-text flag
 * and the apply flag are pushed into both Resources wrappers whenever they change, and the static
 * shutdown flag is shared by all instances.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.core.PluginInfo;
import com.netease.ntunisdk.ngplugin.core.PluginLanguage;
import com.netease.ntunisdk.ngplugin.core.PluginResources;
import com.netease.ntunisdk.ngplugin.dynamic.TextResources;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SkinManager {
    private final String pluginKey;
    public static final String MPAY_SKIN_DEFAULT = "default";//默认皮肤的文件夹名称
    private Resources originResources;//宿主resource，必须设置
    private Resources skinResources;//皮肤resource，可以木有
    private Context mContext;
    private Typeface skinTypeface;
    private String skinPackageName;
    private String originPackageName;
    private static final String SKIN_FONT_PATH_IN_ASSETS = "fonts/font.ttf";
    private final AtomicBoolean dynamicTextSwitch = new AtomicBoolean(false);//大字设置

    /**
     * Static, so it is shared by every SkinManager; each constructor call resets it to false, and
     * init then reloads it from SkinUtils.
     */
    private static AtomicBoolean forceShutdownSkin;//是否停用皮肤，每次创建时重置为false
    private final AtomicBoolean applySkin = new AtomicBoolean(false);//使用皮肤，默认false
    private boolean skinVersionVerify = false;//是否进行了皮肤版本号校验
    /**
     * Package-private so code in this package can set it directly; it is only stored and read
     * here, never checked by the lookups.
     */
    boolean mSkinLoaded = false; //皮肤资源加载与各降级策略都处理完成

    public SkinManager(String pluginKey) {
        forceShutdownSkin = new AtomicBoolean(false);
        this.pluginKey = pluginKey;
    }

    /**
     * 获取皮肤字体
     *
     * @return 如果允许使用皮肤，则返回皮肤字体，不允许就返回null
     */
    public Typeface getTypeface() {
        if (applySkin.get()) {
            return skinTypeface;
        } else {
            return null;
        }
    }

    /**
     * 获取assetManager
     *
     * @return 如果允许使用皮肤，则使用皮肤assetManager，不允许就使用默认assetManager
     */
    public AssetManager getAssetManager() {
        if (applySkin.get()) {
            return getSkinResources().getAssets();
        } else {
            return getOriginResources().getAssets();
        }
    }

    /**
     * 获取theme
     *
     * @return 如果允许使用皮肤且皮肤resource存在，则返回基于传入theme的皮肤theme，否则返回null
     */
    public Resources.Theme getTheme(Resources.Theme theme) {
        // A null result means the caller should keep its own theme. The skin theme is new and
        // copies the given theme's attributes via setTo, so the caller's theme is not changed.
        if (applySkin.get() && skinResources != null) {
            Resources.Theme skinTheme = skinResources.newTheme();
            skinTheme.setTo(theme);
            return skinTheme;
        }
        return null;
    }

    /**
     * 获取当前使用的资源
     *
     * @return 如果允许使用皮肤，则返回皮肤resource，不允许就返回默认resource
     */
    public Resources getResources() {
        return applySkin.get() ? getSkinResources() : getOriginResources();
    }

    /**
     * 获取原始默认resources
     */
    public Resources getOriginResources() {
        return originResources;
    }

    /**
     * 获取皮肤resources
     */
    public Resources getSkinResources() {
        return skinResources;
    }

    /**
     * Precondition: resources must be non-null whenever context is non-null, since its metrics and
     * configuration are read unguarded. The dynamic-text flag is captured as it is at this moment;
     * later changes reach the wrapper through enableDynamicText.
     */
    public void init(Context context, Resources resources) {
        if (context != null) {
            forceShutdownSkin.set(SkinUtils.getForceShutdownSkin(context));
            originResources = new TextResources(context.getApplicationContext().getAssets(),
                    resources.getDisplayMetrics(), resources.getConfiguration(),
                    resources, dynamicTextSwitch.get());
            // If the lookup fails, originPackageName stays null, and every later getIdentifier
            // call on the host side is passed a null package.
            try {
                originPackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                PluginLogger.detail("SkinResourcesManager application package name get failed");
                PluginLogger.logStackTrace(e);
            }
        } else {
            PluginLogger.detail("init SkinResourcesManager input context is null");
        }
    }

    /**
     * Replaces any previous skin Resources outright. The host's current metrics and configuration
     * are copied in, so init must have set originResources before this runs.
     */
    private void setSkinResourcesManager(Context context, PluginInfo skinInfo, PluginLanguage pluginLanguage,boolean isSkinApply,boolean isTextEnable) {
        skinPackageName = skinInfo.mPackageInfo.packageName;
        skinResources = new PluginResources(context.getApplicationContext().getResources(), skinInfo.mAssetManager,
                originResources.getDisplayMetrics(), originResources.getConfiguration(),skinPackageName,isSkinApply,isTextEnable);
        //字体文件存在，即使是默认皮肤也要加载
        skinTypeface = SkinUtils.getTypeface(pluginKey, context);
        PluginLogger.detail("load public typeface: " + skinTypeface);
        // 如果找不到字体文件，则加载原生的字体
        if (skinTypeface == null) {
            skinTypeface = SkinUtils.getTypeface(originResources.getAssets(), pluginKey, pluginLanguage);
            PluginLogger.detail("load default typeface: " + skinTypeface);
        }
    }

    /**
     * {@hide}
     */
    private int getIdentifier(int originId) {
        int identifier;
        // The shift keeps the top byte, which is the package id. Host ids such as 0x7F020001 give
        // 0x7F and are mapped by entry and type name into the skin package; framework ids such as
        // 0x01080000 give 0x01 and pass through. Because the shift is signed, a top byte of 0x80
        // or more becomes negative and also passes through.
        if ((originId >> 24) < 0x7F) {//使用宿主占位的id调用方式，不做替换
            identifier = originId;
        } else {
            String resourceEntryName = originResources.getResourceEntryName(originId);
            String resourceTypeName = originResources
                    .getResourceTypeName(originId);
            // Returns 0 when the skin has no resource with the same name and type.
            identifier = skinResources.getIdentifier(resourceEntryName, resourceTypeName,
                    skinPackageName);
        }
        return identifier;
    }

    /**
     * {@hide}
     */
    public int antiGetIdentifier(int skinId) {
        int identifier;
        // Mirrors getIdentifier with the opposite test: ids whose top byte is 0x7F or above are
        // returned as they are, and lower ones are mapped by name back into the host package.
        if ((skinId >> 24) >= 0x7F) {
            identifier = skinId;
        } else {
            String resourceEntryName = skinResources.getResourceEntryName(skinId);
            String resourceTypeName = skinResources
                    .getResourceTypeName(skinId);
            identifier = originResources.getIdentifier(resourceEntryName, resourceTypeName,
                    originPackageName);
        }

        return identifier;
    }

    /**
     * Needs skinResources to be set whenever applySkin is true, because getIdentifier reads it
     * without a null check.
     */
    public int getId(int originId) {
        if (!applySkin.get()) {
            return originId;
        }
        return getIdentifier(originId);
    }

    public int getId(String name, String defType) {
        if (applySkin.get()) {
            return getSkinId(name, defType);
        } else {
            return getOriginId(name, defType);
        }
    }

    public int getOriginId(String name, String defType) {
        return originResources.getIdentifier(name, defType, originPackageName);
    }

    public int getSkinId(String name, String defType) {
        return skinResources.getIdentifier(name, defType, skinPackageName);
    }

    public int getDimensionPixelOffset(String name) {
        // The id always comes from the host package, even when the skin is active, so the skin
        // Resources receives a host-package id. A name missing from the host gives id 0, and the
        // read then throws Resources.NotFoundException. The same pattern holds for each name-based
        // getter below.
        int id = getOriginId(name, "dimen");

        if (!applySkin.get()) {
            return originResources.getDimensionPixelOffset(id);
        } else {
            return skinResources.getDimensionPixelOffset(id);
        }
    }

    public String getString(String name) {
        int id = getOriginId(name, "string");

        if (!applySkin.get()) {
            return originResources.getString(id);
        } else {
            return skinResources.getString(id);
        }
    }

    public boolean getBoolean(String name) {
        int id = getOriginId(name, "bool");

        if (!applySkin.get()) {
            return originResources.getBoolean(id);
        } else {
            return skinResources.getBoolean(id);
        }
    }

    public int getColor(String name) {
        int id = getOriginId(name, "color");

        if (!applySkin.get()) {
            return originResources.getColor(id);
        } else {
            return skinResources.getColor(id);
        }
    }

    public int getInteger(String name) {
        int id = getOriginId(name, "integer");

        if (!applySkin.get()) {
            return originResources.getInteger(id);
        } else {
            return skinResources.getInteger(id);
        }
    }

    public int getDimensionPixelSize(String name) {
        int id = getOriginId(name, "dimen");

        if (!applySkin.get()) {
            return originResources.getDimensionPixelSize(id);
        } else {
            return skinResources.getDimensionPixelSize(id);
        }
    }

    /**
     * 根据资源名获取drawable
     */
    public Drawable getDrawable(String name) {
        int id = getOriginId(name, "drawable");

        if (!applySkin.get()) {
            return originResources.getDrawable(id);
        } else {
            return skinResources.getDrawable(id);
        }
    }

    /**
     * A non-null skinInfo turns the skin on and rebuilds the skin Resources. Null turns it off but
     * keeps the existing wrappers and only syncs the apply and dynamic-text flags into them, so a
     * later switch back through setApplySkin can reuse them.
     */
    public void upgradeResource(Context context, PluginInfo skinInfo, PluginLanguage pluginLanguage) {
        if (skinInfo != null) {
            //使用新皮肤
            applySkin.set(true);
            setSkinResourcesManager(context, skinInfo, pluginLanguage,applySkin.get(), dynamicTextSwitch.get());
        } else {
            //关闭皮肤
            applySkin.set(false);
            if (skinResources instanceof PluginResources) {
                ((PluginResources) skinResources).setApplySkin(applySkin.get());
                ((PluginResources) skinResources).setEnableDynamicText(dynamicTextSwitch.get());
            }
            if (originResources instanceof TextResources) {
                ((TextResources) originResources).setEnableDynamicText(dynamicTextSwitch.get());
            }
        }
    }

    public Typeface getSkinTypeface() {
        return skinTypeface;
    }

    /**
     * Differs from the lookup methods, which test only applySkin: here a forced shutdown also
     * reports the skin as not applied.
     */
    public synchronized boolean getApplySkin() {
        return applySkin.get() && !forceShutdownSkin.get();
    }

    /**
     * Changes only the flag; unlike setForceShutdownSkin, it does not push the value into the
     * PluginResources wrapper.
     */
    public synchronized void setApplySkin(boolean applySkin) {
        PluginLogger.d("setApplySkin：" + applySkin);
        this.applySkin.set(applySkin);
    }

    /**
     * 设置是否停用皮肤
     *
     * @param forceShutdownSkin true为停用皮肤，false为使用皮肤
     */
    public synchronized void setForceShutdownSkin(boolean forceShutdownSkin, Context context) {
        try {
            SkinManager.forceShutdownSkin.set(forceShutdownSkin);
            //停用皮肤即为不使用皮肤
            applySkin.set(!forceShutdownSkin);
            updateResources();
            if (forceShutdownSkin) {
                SkinUtils.saveForceShutdownSkin(context, true);
            }
        } catch (Exception e) {
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * The instanceof test is already false for null, so the null check adds nothing.
     */
    private void updateResources() {
        if (skinResources != null && skinResources instanceof PluginResources) {
            ((PluginResources) skinResources).setApplySkin(applySkin.get());
        }
    }

    /**
     * 获取皮肤版本校验状态
     *
     * @return true为已校验，返回false为未进行过校验
     */
    public boolean isSkinVersionVerify() {
        return skinVersionVerify;
    }

    /**
     * 设置皮肤版本校验状态
     *
     * @param skinVersionVerify true为已校验，false为未进行过校验
     */
    public void setSkinVersionVerify(boolean skinVersionVerify) {
        this.skinVersionVerify = skinVersionVerify;
    }

    /**
     * 更新宿主与皮肤Resources的配置
     */
    public void updateResourcesConfig(Configuration config, DisplayMetrics metrics) {
        if (originResources != null) {
            originResources.updateConfiguration(config, metrics);
        }
        if (skinResources != null) {
            skinResources.updateConfiguration(config, metrics);
        }
    }

    public void updateLanguage(PluginLanguage pluginLanguage){
        updateResourcesLanguage(pluginLanguage,originResources);
        updateResourcesLanguage(pluginLanguage,skinResources);
    }

    /**
     * Changes the Configuration object returned by getConfiguration in place, and does not call
     * updateConfiguration. From API 18 up it uses setLocale; older versions assign the locale
     * field directly. A null language or locale leaves the configuration untouched.
     */
    private void updateResourcesLanguage(PluginLanguage pluginLanguage,Resources resources){
        if(null != resources){
            Configuration configuration = resources.getConfiguration();
            // 将本地化的语言信息，设置到资源管理器Resources中去
            if (pluginLanguage != null && pluginLanguage.getPluginLocale() != null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.setLocale(pluginLanguage.getPluginLocale());
                } else {
                    configuration.locale = pluginLanguage.getPluginLocale();
                }
            }
        }
    }

    public synchronized boolean getDynamicTextSwitch() {
        return dynamicTextSwitch.get();
    }

    /**
     * Stores the flag first, so Resources wrappers built later by init or setSkinResourcesManager
     * start with the new value.
     */
    public void enableDynamicText(boolean enable) {
        dynamicTextSwitch.set(enable);
        if (originResources instanceof TextResources) {
            ((TextResources) originResources).setEnableDynamicText(enable);
        }
        if (skinResources instanceof PluginResources) {
            ((PluginResources) skinResources).setEnableDynamicText(enable);
        }
    }

    public boolean ismSkinLoaded() {
        return mSkinLoaded;
    }

    public void setmSkinLoaded(boolean mSkinLoaded) {
        this.mSkinLoaded = mSkinLoaded;
    }

    public void disableSkin() {
    }

    /**
     * Reads the apply state from the PluginManager instance for this key rather than from this
     * object's fields, so a forced shutdown also counts as the default skin.
     */
    public boolean isDefaultSkin() {
        return !PluginManager.getInstance(pluginKey).getApplySkin();
    }

    /**
     * 根据资源 id 获取 Drawable，找不到时返回null
     */
    public Drawable getDrawable(int drawableRes){
        try {
            // Resolves the SkinManager through PluginManager, which may be a different object from
            // this one. A missing id or a null link in that chain yields null instead of an
            // exception. The three id-based getters below follow the same pattern.
            return PluginManager.getInstance(pluginKey).getSkinManager().getResources().getDrawable(drawableRes);
        }catch (Resources.NotFoundException | NullPointerException e){
            return null;
        }
    }

    /**
     * 根据资源 id 返回一个整型颜色数值，找不到时返回null
     */
    public Integer getColor(int colorRes){
        try {
            return PluginManager.getInstance(pluginKey).getSkinManager().getResources().getColor(colorRes);
        }catch (Resources.NotFoundException | NullPointerException e){
            return null;
        }
    }

    /**
     * 根据资源 ID 返回一个 ColorStateList 对象，找不到时返回null
     */
    ColorStateList getColorStateList(int colorRes) {
        try {
            return PluginManager.getInstance(pluginKey).getSkinManager().getResources().getColorStateList(colorRes);
        }catch (Resources.NotFoundException | NullPointerException e){
            return null;
        }
    }

    /**
     * 根据资源 id 检索维度大小，找不到时返回null
     */
    public Integer getPixelSize(int dimenRes){
        try {
            return PluginManager.getInstance(pluginKey).getSkinManager().getResources().getDimensionPixelSize(dimenRes);
        }catch (Resources.NotFoundException | NullPointerException e){
            return null;
        }
    }

    public void setTextColor(View view, int colorRes){
        // Tries a ColorStateList first so state-dependent colours keep their states. Only if that
        // is null does it fall back to a single colour, and if neither is found the view is left
        // unchanged.
        ColorStateList colorStateList = getColorStateList(colorRes);
        if (colorStateList != null) {
            SkinUtils.setTextColor(view, colorStateList);
        } else {
            Integer color = getColor(colorRes);
            if (color != null) {
                SkinUtils.setTextColor(view, color.intValue());
            }
        }
    }

    public void setLinkTextColor(View view, int colorRes){
        // Same fallback order as setTextColor, applied to link text colour.
        ColorStateList colorStateList = getColorStateList(colorRes);
        if (colorStateList != null) {
            SkinUtils.setLinkTextColor(view, colorStateList);
        } else {
            Integer color = getColor(colorRes);
            if (color != null) {
                SkinUtils.setLinkTextColor(view, color.intValue());
            }
        }
    }

    public boolean isSkinReady() {
        // Like isDefaultSkin, this asks PluginManager for the apply state, so the result includes
        // the forced-shutdown check.
        boolean applySkin = PluginManager.getInstance(pluginKey).getApplySkin();
        PluginLogger.d("isSkinReady："+applySkin);
        return applySkin;
    }

}
