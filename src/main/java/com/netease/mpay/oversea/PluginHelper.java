/*
 * Static facade over the PluginManagerProxy named "MpayOversea", which it looks up again on every
 * call. It covers sounds, skin and origin resources, typeface, resource ids, dimensions and
 * dynamic text. initLanguage sets the plugin language, font and sound volume from SdkContext. It
 * then registers dynamic text, replacing the stored PluginHandler, and initialises the plugin with
 * the fixed skinInfo. updateLanguage later pushes a new language through the current handler.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.dynamic.DynamicTextLanguage;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;
import com.netease.ntunisdk.ngplugin.proxy.PluginTextProxy;

public class PluginHelper {

    private static final String[] skinHashes = {"d88039b97a993573bb6a2eccefbbe205", "e54eb91a3c7e3493bf3fa0d739dd56f3"};
    private static final SkinCheckInfo skinInfo = new SkinCheckInfo(450L, "3.5.0", skinHashes);
    /**
     * Default handler, used until initLanguage or setPluginHandler replaces it.
     */
    private static PluginHandler pluginHandler = new PluginHandler("MpayOversea");


    public static void setPluginHandler(PluginHandler pluginHandler) {
        PluginHelper.pluginHandler = pluginHandler;
    }

    private static PluginManagerProxy getPluginManager() {
        return PluginManagerProxy.getInstance("MpayOversea");
    }

    public static void playSound2(int soundId) {
        getPluginManager().playSound(soundId);
    }

    public static Resources getOriginResources2() {
        return getPluginManager().getOriginResources();
    }

    public static PluginHandler getPluginHandler() {
        return pluginHandler;
    }

    /**
     * The language index selects the DynamicTextLanguage. Text is updated through the current
     * handler before the plugin's language, region and font change.
     */
    public static void updateLanguage(GameLanguage gameLanguage) {
        PluginManagerProxy pluginManager = getPluginManager();
        DynamicTextLanguage language = DynamicTextLanguage.getInstance(gameLanguage.index());
        pluginManager.updateText(getPluginHandler(), language);
        pluginManager.updatePluginLanguage(gameLanguage.getLanguage(), gameLanguage.getRegion(), gameLanguage.getFont());
    }

    public static SkinCheckInfo getSkinInfo() {
        return skinInfo;
    }

    public static Resources getSkinResources2() {
        return getPluginManager().getSkinResources();
    }

    public static Typeface getTypeface2() {
        return getPluginManager().getTypeface();
    }

    /**
     * Unlike initLanguage, the caller supplies the skin info and callback here.
     */
    public static void initPlugin2(Activity game, Resources defaultResources, String gameId, SkinCheckInfo skinInfo, PluginCallback callback) {
        getPluginManager().initPlugin(game, defaultResources, gameId, skinInfo, callback);
    }

    public static void loadSounds2() {
        getPluginManager().loadSounds();
    }

    public static void resetPlugin() {
        getPluginManager().reset();
    }

    /**
     * Registers dynamic text with the gameId parameter, but initPlugin takes the game id from
     * SdkContext settings. The language and volume are set before either call.
     */
    public static void initLanguage(String gameId, Activity activity, Resources originResources) {
        GameLanguage skinLanguage = SdkContext.getInstance().getLanguage();
        PluginManagerProxy pluginManager = getPluginManager();
        pluginManager.setPluginLanguage(skinLanguage.getLanguage(), skinLanguage.getRegion(), skinLanguage.getFont());
        DynamicTextLanguage language = DynamicTextLanguage.getInstance(skinLanguage.index());
        pluginManager.setPlaySoundVolume(SdkContext.getInstance().getScale());
        pluginHandler = pluginManager.registerDynamic(activity, "netease_global_server_h5", "3.5.0", gameId, language, null);
        pluginManager.initPlugin(activity, originResources, SdkContext.getSettings().gameId, skinInfo, null);
    }

    public static int getResourceId(int resId) {
        return getPluginManager().getId(resId);
    }

    public static AssetManager getAssets2() {
        // Assets come from the origin resources, not the skin resources.
        return getPluginManager().getOriginResources().getAssets();
    }

    public static String getDynamicString(Context context, int resId) {
        return PluginTextProxy.getStringOnlyDynamic(context, resId);
    }

    public static int getIdByName(String key, String type) {
        return getPluginManager().getId(key, type);
    }

    public static boolean isSkinApplied() {
        return getPluginManager().getApplySkin();
    }

    public static int getDimensionByName(String name) {
        return getPluginManager().getDimensionPixelOffset(name);
    }

    public static int getDimensionById(int id) {
        // Reads the origin resources directly, whereas getDimensionByName asks the manager to
        // resolve the name.
        return getPluginManager().getOriginResources().getDimensionPixelOffset(id);
    }

    public static String getStringById(Context context, int resId) {
        return PluginTextProxy.getString(context, resId);
    }

    public static String getFormattedString(Context context, int resId, Object... formatArgs) {
        return PluginTextProxy.getString(context, resId, formatArgs);
    }

    public static Activity getProxyActivity2(Activity activity) {
        return getPluginManager().getProxyActivity(activity);
    }
}
