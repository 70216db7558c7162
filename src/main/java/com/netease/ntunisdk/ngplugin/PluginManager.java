/*
 * Keeps one plugin manager per plugin key and routes skin, sound and dynamic-text work for that
 * key through it. A host calls initPlugin, which runs a one-time setup and then loads the plugin
 * file. When loading reports back, it turns the skin on or off, refreshes resources and sounds,
 * and runs each queued finish callback once on the UI thread. String, id, dimension, typeface and
 * inflation calls are delegated to the SkinManager built for the same key. Dynamic text is
 * registered with the shared TextCache, and the static setters change text-server settings in
 * PluginConstant, which all instances share.
 */
package com.netease.ntunisdk.ngplugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.PluginConstant;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.common.dynamic.DynamicTextLanguage;
import com.netease.ntunisdk.ngplugin.common.res.SoundBox;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.core.PluginCore;
import com.netease.ntunisdk.ngplugin.core.PluginFile;
import com.netease.ntunisdk.ngplugin.core.PluginFileCallBack;
import com.netease.ntunisdk.ngplugin.core.PluginInfo;
import com.netease.ntunisdk.ngplugin.core.PluginLanguage;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.skin.ProxyActivity;
import com.netease.ntunisdk.ngplugin.skin.ProxyFragmentActivity;
import com.netease.ntunisdk.ngplugin.skin.SkinActivity;
import com.netease.ntunisdk.ngplugin.skin.SkinManager;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PluginManager {
    public static final String TAG = "PluginManager";
    public static final String VERSION = "1.5.3";
    public static final String SDK_NAME = "NGPLUGIN";
    public static final String FORCE_SWITCH_SKIN = "force_switch_skin";

    /**
     * Registry of live managers, one per plugin key; getInstance is the only place that adds to
     * it.
     */
    private static final Map<String, PluginManager> pluginManagerMap = new ConcurrentHashMap<>();  // 存放多个pluginManager: kv形式是 pluginKey, pluginManager

    private final String pluginKey;

    private PluginLanguage pluginLanguage;  // 语言信息
    /**
     * Finish callbacks queued by initPlugin while a load is pending; they are all run together and
     * then removed once the plugin file reports back.
     */
    private final CopyOnWriteArrayList<PluginCallback> skinCallbackList; // 插件加载完成后要通知的回调
    private final SkinManager skinManager;  // 存放皮肤信息
    private final SoundBox soundBox;  // 存放音效信息
    private final PluginFile pluginFile;
    /**
     * Game id from the last accepted registerDynamic call; a later call with the same id skips
     * re-registration.
     */
    private String jfGameId; // 游戏的ID
    /**
     * Guards the one-time setup in init(Context); reset() sets it back so the next initPlugin or
     * registerDynamic repeats the setup.
     */
    private boolean init = false; // 本次是否init过

    /**
     * skinManager must be assigned before setDynamicTextSwitch runs, because that call delegates
     * to it; dynamic text starts enabled for every new manager.
     */
    private PluginManager(String pluginKey) {
        this.pluginKey = pluginKey;
        soundBox = new SoundBox();
        pluginFile = new PluginFile(pluginKey);
        skinManager = new SkinManager(pluginKey);
        skinCallbackList = new CopyOnWriteArrayList<>();

        // 动态文字默认打开
        setDynamicTextSwitch(true);
    }

    /**
     * Double-checked creation: the unsynchronized containsKey keeps the common path lock-free, and
     * the second check inside the lock stops two threads from both building a manager for a new
     * key. On any exception, a fresh manager keyed "null" is returned; it is not stored, so
     * callers never receive null.
     */
    public static PluginManager getInstance(String pluginKey) {
        PluginManager instance;
        try {
            if (!pluginManagerMap.containsKey(pluginKey)) {  // 每个pluginKey只创建一个实例
                synchronized (pluginManagerMap) {
                    if (!pluginManagerMap.containsKey(pluginKey)) {
                        PluginLogger.d("start create PluginManager");
                        instance = new PluginManager(pluginKey);
                        pluginManagerMap.put(pluginKey, instance);
                    }
                }
            }
            return pluginManagerMap.get(pluginKey);
        } catch (Exception e) {
            PluginLogger.d("get PluginManager，return null PluginManager");
            PluginLogger.logStackTrace(e);
            return new PluginManager("null");
        }

    }

    private PluginFile getPluginFile() {
        return pluginFile;
    }

    /**
     * Sets up the TextCache config, PluginCore and the SoundBox only on the first call after
     * construction or reset(); later calls just log.
     */
    private void init(Context context) {
        if (!init) {
            PluginLogger.d("PluginManagerfirst create, init the PluginManager");
            TextCache.getInstance().initConfig(context);
            PluginCore.init(context);
            if (soundBox != null) {
                soundBox.init(context);  // 初始化soundbox
            }
            init = true;
        } else {
            PluginLogger.d("PluginManager has been init and will not be initialized again");
        }
    }

    // 读插件文件，更新皮肤信息
    public void initPlugin(final Activity context, Resources resources, String pluginFilePath, SkinCheckInfo skinCheckInfo, final PluginCallback onFinish) {
        try {
            PluginLogger.d("start initPlugin");
            PluginLogger.d("Plugin file path：" + pluginFilePath);
            init(context);

            // The skin manager is initialised with the host resources before the path check, so
            // the origin resources are set even when no plugin is used.
            skinManager.init(context, resources);
            if (pluginFilePath == null || TextUtils.isEmpty(pluginFilePath)) {
                PluginLogger.d("the plugin of path id null or empty string");
                skinManager.setApplySkin(false);  // 不使用皮肤
                if (onFinish != null) {
                    onFinish.onFinish();
                }
                return;
            }
            if (onFinish != null) {
                skinCallbackList.add(onFinish);
            }
            pluginFile.init(context, pluginFilePath, pluginLanguage, skinCheckInfo, new PluginFileCallBack() {
                @Override
                public void onFinish(boolean success, PluginInfo pluginInfo) {
                    PluginLogger.d("plugin loading success: " + success);
                    // Order matters here: the apply flag and the upgraded resources must be in
                    // place before the sounds are read from the skin asset manager and before
                    // callbacks let the host draw.
                    skinManager.setApplySkin(success);  // 加载成功才使用皮肤
                    skinManager.upgradeResource(context, pluginInfo, pluginLanguage);
                    soundBox.loadSounds(skinManager.getAssetManager());  // 加载soundbox
                    callAllSkinCallback(context, skinCallbackList);  // 一次性回调
                }
            });
        } catch (Exception e) {
            PluginLogger.d("init plugin failed");
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * Same flow as the overload above, but it also passes a package file path to PluginFile; only
     * pluginFilePath decides whether loading happens at all.
     */
    public void initPlugin(final Activity context, Resources resources, String packageFilePath, String pluginFilePath, SkinCheckInfo skinCheckInfo, final PluginCallback onFinish) {
        try {
            PluginLogger.d("start initPlugin");
            PluginLogger.d("Plugin file path：" + pluginFilePath + "Package file path：" + packageFilePath);
            init(context);

            skinManager.init(context, resources);
            if (pluginFilePath == null || TextUtils.isEmpty(pluginFilePath)) {
                PluginLogger.d("the plugin of path id null or empty string");
                skinManager.setApplySkin(false);  // 不使用皮肤
                if (onFinish != null) {
                    onFinish.onFinish();
                }
                return;
            }
            if (onFinish != null) {
                skinCallbackList.add(onFinish);
            }
            pluginFile.init(context, pluginFilePath, packageFilePath, pluginLanguage, skinCheckInfo, new PluginFileCallBack() {
                @Override
                public void onFinish(boolean success, PluginInfo pluginInfo) {
                    PluginLogger.d("plugin loading success: " + success);
                    skinManager.setApplySkin(success);  // 加载成功才使用皮肤
                    skinManager.upgradeResource(context, pluginInfo, pluginLanguage);
                    soundBox.loadSounds(skinManager.getAssetManager());  // 加载soundbox
                    callAllSkinCallback(context, skinCallbackList);  // 一次性回调
                }
            });
        } catch (Exception e) {
            PluginLogger.d("init plugin failed");
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * Runs the callbacks on the UI thread because PluginFile may report completion from another
     * thread. A null entry is skipped, and the list is emptied afterwards so each callback fires
     * only once.
     */
    private static void callAllSkinCallback(final Activity context, final CopyOnWriteArrayList<PluginCallback> pluginCallbackList) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PluginCallback callback : pluginCallbackList) {
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
                clearSkinCallbackList(pluginCallbackList);  // 回调后清空，只执行一次
            }
        });
    }

    /**
     * Removing while iterating is allowed because a CopyOnWriteArrayList iterator walks a
     * snapshot. The loop removes exactly the callbacks it just ran.
     */
    private static void clearSkinCallbackList(CopyOnWriteArrayList<PluginCallback> skinCallbackList) {
        for (PluginCallback callback : skinCallbackList) {
            skinCallbackList.remove(callback);
        }
    }

    public synchronized void reset() {
        this.init = false;
    }

    public void setPluginLanguage(String region, String country, String textValue) {
        pluginLanguage = new PluginLanguage(region, country, textValue);
    }

    /**
     * Falls back to en/US with an empty text value when no language has been set, without storing
     * that default.
     */
    private PluginLanguage getPluginLanguage() {
        if (pluginLanguage == null) {
            return new PluginLanguage("en", "US", "");
        }
        return pluginLanguage;
    }

    public SoundBox getSoundBox() {
        return soundBox;
    }

    public void initSoundBox(Context context) {
        soundBox.init(context);
    }

    /**
     * Reloads sounds from whatever asset manager the skin manager currently exposes, for example
     * after the skin changes.
     */
    public void loadSoundBox() {
        if (skinManager != null && soundBox != null) {
            soundBox.loadSounds(skinManager.getAssetManager());
        }
    }

    public boolean getApplySkin() {
        return getSkinManager().getApplySkin();
    }

    // 是否开启动态文字的能力
    public synchronized boolean getDynamicTextSwitch() {
        return skinManager.getDynamicTextSwitch();
    }

    // 是否开启动态文字的能力
    public void setDynamicTextSwitch(boolean able) {
        skinManager.enableDynamicText(able);
    }

    /**
     * 注册动态字样
     *
     * @param context         context
     * @param projectKey      项目key
     * @param cv              文本版本号
     * @param jfGameId        游戏ID
     * @param dynamicLanguage 语言信息
     * @param onFinish        结果回调
     * @return PluginHandler
     */
    public PluginHandler registerDynamic(Context context, String projectKey, String cv, String jfGameId, DynamicTextLanguage dynamicLanguage, PluginCallback onFinish) {
        PluginHandler h;
        try {
            PluginLogger.detail("registerDynamic Text");
            PluginLogger.detail("the module init status: language: " + dynamicLanguage.getLanguage() + " region: " + dynamicLanguage.getRegion());

            if (TextUtils.isEmpty(projectKey) || TextUtils.isEmpty(cv) || TextUtils.isEmpty(jfGameId)) {
                PluginLogger.detail("There are nulls in the three configuration parameters, dynamic register  failed");
            } else {
                if (TextUtils.isEmpty(this.jfGameId) || !jfGameId.equals(this.jfGameId)) {  // jfGameId变化时才重新注册
                    // The id is stored before the request is made, so a second call with the same
                    // id is skipped even if this registration later fails.
                    this.jfGameId = jfGameId;

                    PluginLogger.detail("the module init status: language: " + dynamicLanguage.getLanguage() + " region: " + dynamicLanguage.getRegion());
                    PluginLogger.detail("start register dynamic text, project:" + projectKey + " version: " + cv + " appId: " + jfGameId);
                    init(context);
                    // With projectKey "p", cv "3", jfGameId "g" and app mode 1, the query becomes
                    // TEXT_SERVER_REGION + "p&cv=3&cp=a&app_id=g&app_mode=1".
                    String url = PluginConstant.TEXT_SERVER_REGION + projectKey + "&cv=" + cv + "&cp=a" + "&app_id=" + jfGameId + "&app_mode=" + PluginConstant.TEXT_APP_MODE;
                    TextCache.getInstance().register(true, url, dynamicLanguage.getTextValue(), onFinish);
                }
            }

            h = new PluginHandler(pluginKey, projectKey, cv, jfGameId);
        } catch (Exception e) {
            PluginLogger.d("dynamic text register failed ");
            PluginLogger.logStackTrace(e);
            h = new PluginHandler(pluginKey, projectKey, cv, jfGameId);
        }
        return h;
    }

    // 更新动态文字语言
    public void updateText(PluginHandler handler, DynamicTextLanguage dynamicLanguage) {
        try {
            PluginLogger.d("dynamic text start updateText, Language : " + dynamicLanguage.getTextValue());
            if (handler != null) {
                TextCache.getInstance().updateRegion(handler.getUrlKey(), dynamicLanguage.getTextValue());
            }
        } catch (Exception e) {
            PluginLogger.d("dynamic text updateText Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * Prefers the skin resources whenever the skin manager has any, and otherwise uses the
     * context. If that lookup throws, it retries on the context, and if that also fails it returns
     * an empty string, so the result is never null.
     */
    public String getString(Context context, final int id) {
        String string;
        try {
            string = getSkinManager() != null && getSkinManager().getResources() != null ? getSkinManager().getResources().getString(id) : context.getString(id);
        } catch (Exception e) {
            PluginLogger.d("PluginManager getString failed");
            PluginLogger.logStackTrace(e);
            try {
                string = context.getString(id);
            } catch (Exception ex) {
                PluginLogger.d("PluginManger getOriginString failed");
                PluginLogger.logStackTrace(ex);
                // 保证返回值非null
                string = "";
            }
        }
        return string;
    }

    /**
     * Looks the string up by resource name through the skin manager; on any exception it returns
     * an empty string.
     */
    public String getString(Context context, final String name) {
        try {
            return getSkinManager().getString(name);
        } catch (Exception e) {
            PluginLogger.d("PluginManger getString for string name");
            PluginLogger.logStackTrace(e);
        }
        return "";
    }

    /**
     * Same fallback chain as getString(Context, int), with the arguments applied as Android
     * resource format arguments.
     */
    public String getString(Context context, int id, Object... formatArgs) {
        String string;
        try {
            string = getSkinManager() != null && getSkinManager().getResources() != null ? getSkinManager().getResources().getString(id, formatArgs) : context.getString(id, formatArgs);
        } catch (Exception e) {
            PluginLogger.d("PluginManger getString for id and format string");
            PluginLogger.logStackTrace(e);
            try {
                string = context.getString(id, formatArgs);
            } catch (Exception ex) {
                PluginLogger.d("PluginManger getOriginString for id and format string");
                PluginLogger.logStackTrace(ex);
                string = "";
            }

        }
        return string;
    }

    /**
     * Inflates through a cloned inflater so the hook installed for this plugin key does not change
     * the context's shared LayoutInflater. If inflation throws, the layout is inflated again with
     * the plain, unhooked inflater.
     */
    public View onCreatedViewGroup(Context context, int id, ViewGroup viewGroup, boolean decorLoading) {
        View view;
        try {
            PluginLogger.d("start onCreatedViewGroup");
            LayoutInflater layoutInflater = null;
            if (context != null) {
                layoutInflater = LayoutInflater.from(context).cloneInContext(context);
                SkinUtils.hookLayoutInflater(layoutInflater, pluginKey);
            }
            if (layoutInflater != null) {
                view = layoutInflater.inflate(id, viewGroup, decorLoading);
            } else {
                view = LayoutInflater.from(context).cloneInContext(context).inflate(id, viewGroup, decorLoading);
            }
        } catch (Exception e) {
            PluginLogger.d("onCreatedViewGroup failed, return origin viewGroup");
            PluginLogger.logStackTrace(e);
            view = LayoutInflater.from(context).inflate(id, viewGroup, decorLoading);
        }

        return view;
    }

    // 更新语言信息
    public void updatePluginLanguage(String region, String country, String textValue) {
        PluginLanguage pluginLanguage = new PluginLanguage(region, country, textValue);
        try {
            this.pluginLanguage = pluginLanguage;
            skinManager.updateLanguage(pluginLanguage);
        } catch (Exception e) {
            PluginLogger.d("updatePluginLanguage failed");
            PluginLogger.logStackTrace(e);
        }
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    // 变更app_mode参数
    public static void setDynamicTextAppMode(int appMode) {
        if (appMode == 1 || appMode == 2) {
            PluginConstant.TEXT_APP_MODE = appMode;
        }
    }

    // 设置动文服务器标记，并重新注册全部动文
    public static void setTextServerFlag(final String flag) {
        if (!TextUtils.isEmpty(flag)) {
            PluginConstant.TEXT_SERVER_FLAG = flag;
            TextCache.getInstance().registerAll();
        }
    }

    /**
     * An absent or empty host leaves the flag as it is, since optString returns an empty string
     * for a missing key. For example, "x-os.example" sets "1" and "x.example" sets "0". Unlike
     * setTextServerFlag, nothing is re-registered here.
     */
    public static void updateConfig(final JSONObject jsonObj) {
        // host 含 "-os" 时使用外服标记
        String host = jsonObj.optString("host");
        if (!TextUtils.isEmpty(host)) {
            if (host.contains("-os")) {
                PluginConstant.TEXT_SERVER_FLAG = "1";
            } else {
                PluginConstant.TEXT_SERVER_FLAG = "0";
            }
        }
    }

    // 以下为接口包装 ********************************
    public Typeface getTypeface() {
        return skinManager.getTypeface();
    }

    public int getId(int id) {
        return skinManager.getId(id);
    }

    public int getId(String type, String name) {
        return skinManager.getId(type, name);
    }

    /**
     * Reads assets from the origin resources, not from the skin.
     */
    public AssetManager getOriginAssets() {
        return skinManager.getOriginResources().getAssets();
    }

    public Resources getOriginResources() {
        return skinManager.getOriginResources();
    }

    public Resources getSkinResources() {
        return skinManager.getSkinResources();
    }

    public int getDimensionPixelOffset(String name) {
        return skinManager.getDimensionPixelOffset(name);
    }

    /**
     * Unlike the name-based overload, this reads the dimension straight from the origin resources
     * by id.
     */
    public int getDimensionPixelOffset(int id) {
        return skinManager.getOriginResources().getDimensionPixelOffset(id);
    }

    public void playSound(int index) {
        soundBox.playSound(index);
    }

    public void loadSounds(AssetManager am) {
        soundBox.loadSounds(am);
    }

    public void setPlaySoundVolume(float volume) {
        soundBox.setPlaySoundVolume(volume);
    }

    // 需要时用ProxyActivity包装activity以应用皮肤
    public Activity getProxyActivity(String pluginKey, Activity activity) {
        if (activity instanceof SkinActivity) {
            return activity;
        }
        if (activity instanceof ProxyActivity || activity instanceof ProxyFragmentActivity) {
            return activity;
        } else {
            try {
                Class<?> clz = Class.forName("androidx.appcompat.app.AppCompatActivity");
                if (clz.isAssignableFrom(activity.getClass())) {
                    return activity;
                }
            } catch (Exception e) {
                PluginLogger.detail("android AppCompatActivity is not allowed to skin like this");
            }
            try {
                Class<?> clz = Class.forName("android.support.v7.app.AppCompatActivity");
                if (clz.isAssignableFrom(activity.getClass())) {
                    return activity;
                }
            } catch (Exception e) {
                PluginLogger.detail("support AppCompatActivity is not allowed to skin like this");
            }
            if (getApplySkin()) {
                return new ProxyActivity(pluginKey, activity);
            }
        }
        return activity;
    }
}
