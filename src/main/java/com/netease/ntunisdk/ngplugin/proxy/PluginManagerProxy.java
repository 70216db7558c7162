/*
 * Per-key façade over PluginManager that keeps the host working when the plugin library is
 * missing. The constructor probes for PluginManager; on success each call delegates to the plugin
 * manager or its skin manager. On ClassNotFoundException, pluginAvailable stays false and calls
 * fall back to the host Resources, the host package name or a local SoundBox, or do nothing.
 * Instances are shared per key through getInstance. The fallbacks that read hostResources or
 * packageName depend on initPlugin having stored them first.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.common.dynamic.DynamicTextLanguage;
import com.netease.ntunisdk.ngplugin.common.res.SoundBox;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.skin.ProxyActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManagerProxy {

    private final String pluginKey;
    /**
     * Registry of one proxy per plugin key, shared by every caller, including the activity and
     * dialog proxies.
     */
    private static final Map<String, PluginManagerProxy> instances = new ConcurrentHashMap<>();
    private PluginManager pluginManager;
    private String packageName;
    /**
     * Set only in the constructor; it decides every branch below.
     */
    private volatile boolean pluginAvailable = false;
    private final SoundBox soundBox;
    private SkinManagerProxy skinManagerProxy;
    private Resources hostResources;

    public PluginManagerProxy(String str) {
        this.pluginKey = str;
        this.soundBox = new SoundBox();
        // Only ClassNotFoundException is caught here, so other exceptions from
        // PluginManager.getInstance or its skin manager reach getInstance, which then returns the
        // "null"-key fallback.
        try {
            Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
            this.pluginManager = PluginManager.getInstance(str);
            this.skinManagerProxy = new SkinManagerProxy(this.pluginManager.getSkinManager());
            this.pluginAvailable = true;
        } catch (ClassNotFoundException classNotFoundException) {
            this.skinManagerProxy = new SkinManagerProxy();
        }
    }

    public static PluginManagerProxy getInstance(String str) {
        try {
            // Double-checked: the unsynchronised check avoids the lock once a key exists, and the
            // second check under the lock stops two threads from both creating a proxy for the
            // same key.
            if (!instances.containsKey(str)) {
                synchronized (instances) {
                    if (!instances.containsKey(str)) {
                        instances.put(str, new PluginManagerProxy(str));
                    }
                }
            }
            return instances.get(str);
        } catch (Exception e) {
            PluginLogger.d("get PluginManagerProxy Exception");
            PluginLogger.logStackTrace(e);
            // The fallback instance is not stored in the map, so each failing call builds a fresh
            // one.
            return new PluginManagerProxy("null");
        }
    }

    public boolean getApplySkin() {
        if (!this.pluginAvailable) {
            return false;
        }
        return this.pluginManager.getApplySkin();
    }

    public Integer getColor(int i) {
        try {
            if (!this.pluginAvailable) {
                return Integer.valueOf(this.hostResources.getColor(i));
            }
            return this.skinManagerProxy.getSkinManager().getColor(i);
        }catch (Exception e){
            // Any exception from the skin manager lookup falls back to the host colour for the
            // same id.
            return Integer.valueOf(this.hostResources.getColor(i));
        }
    }

    public int getDimensionPixelOffset(int i) {
        if (!this.pluginAvailable) {
            return this.hostResources.getDimensionPixelOffset(i);
        }
        return this.pluginManager.getDimensionPixelOffset(i);
    }

    public int getDimensionPixelOffset(String str) {
        if (!this.pluginAvailable) {
            // The name is resolved as a "dimen" identifier in the host package stored by
            // initPlugin.
            int identifier = this.hostResources.getIdentifier(str, "dimen", this.packageName);
            return this.hostResources.getDimensionPixelOffset(identifier);
        }
        return this.pluginManager.getDimensionPixelOffset(str);
    }

    public Drawable getDrawable(int i) {
        try {
            if (!this.pluginAvailable) {
                return this.hostResources.getDrawable(i);
            }
            return this.skinManagerProxy.getSkinManager().getDrawable(i);
        }catch (Exception e){
            return this.hostResources.getDrawable(i);
        }
    }

    public synchronized boolean getDynamicTextSwitch() {
        if (!this.pluginAvailable) {
            return false;
        }
        return this.pluginManager.getDynamicTextSwitch();
    }

    public int getId(int i) {
        if (!this.pluginAvailable) {
            // Without the plugin the id comes back unchanged, so callers asking for a mapped id
            // get the original one.
            return i;
        }
        return this.pluginManager.getId(i);
    }

    public int getId(String str, String str2) {
        if (!this.pluginAvailable) {
            return this.hostResources.getIdentifier(str, str2, this.packageName);
        }
        return this.pluginManager.getId(str, str2);
    }

    public Activity getOriginActivity(Activity activity) {
        try {
            // Only ProxyActivity wrappers are unwrapped; a null from getOriginActivity or any
            // exception returns the activity passed in.
            if (!this.pluginAvailable || !(activity instanceof ProxyActivity)) {
                return activity;
            }
            ProxyActivity proxyActivity = (ProxyActivity) activity;
            Activity realActivity = proxyActivity.getOriginActivity();
            if (realActivity != null) {
                return realActivity;
            }
            return activity;
        } catch (Exception e) {
            PluginLogger.detail("getOriginActivity Failed, Exception: " + e);
            return activity;
        }
    }

    public AssetManager getOriginAssets() {
        if (!this.pluginAvailable) {
            return this.hostResources.getAssets();
        }
        return this.pluginManager.getOriginAssets();
    }

    public Resources getOriginResources() {
        if (!this.pluginAvailable) {
            return this.hostResources;
        }
        return this.pluginManager.getOriginResources();
    }

    public synchronized Activity getProxyActivity(Activity activity) {
        try {
            if (!this.pluginAvailable) {
                return activity;
            } else if (activity instanceof PluginActivityProxy) {
                return activity;
            } else {
                return this.pluginManager.getProxyActivity(this.pluginKey, activity);
            }
        } catch (Exception e) {
            PluginLogger.detail("getProxyActivity Failed, Exception: " + e);
            return activity;
        }

    }

    public SkinManagerProxy getSkinManagerProxy() {
        return this.skinManagerProxy;
    }

    public Resources getSkinResources() {
        if (!this.pluginAvailable) {
            // Returns null when the plugin is absent, as getTypeface does, so callers must handle
            // a null result.
            return null;
        }
        return this.pluginManager.getSkinResources();
    }

    public String getString(Context context, int i) {
        if (!this.pluginAvailable) {
            return context.getString(i);
        }
        return this.pluginManager.getString(context, i);
    }

    public String getString(Context context, int i, Object... objArr) {
        if (this.pluginAvailable) {
            return this.pluginManager.getString(context, i, objArr);
        } else {
            return context.getString(i, objArr);
        }
    }

    public String getString(Context context, String str) {
        if (!this.pluginAvailable) {
            // The name is resolved in the host package; an unknown name gives identifier 0, and
            // getString(0) throws NotFoundException.
            int identifier = this.hostResources.getIdentifier(str, "string", this.packageName);
            return this.hostResources.getString(identifier);
        }
        return this.pluginManager.getString(context, str);
    }

    public Typeface getTypeface() {
        if (!this.pluginAvailable) {
            return null;
        }
        return this.pluginManager.getTypeface();
    }

    public void initPlugin(Activity activity, Resources resources, String str, SkinCheckInfo skinCheckInfo, PluginCallback pluginCallback) {
        // Host resources and the package name are stored before the availability check, so the
        // fallback lookups work even when the plugin is absent.
        this.hostResources = resources;
        if (this.soundBox != null) {
            this.soundBox.init(activity);
        }
        try {
            // On NameNotFoundException, packageName keeps its previous value, which is null on the
            // first call.
            this.packageName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!this.pluginAvailable) {
            // Without the plugin the callback finishes at once, so callers waiting on it still get
            // onFinish.
            if (pluginCallback != null) {
                pluginCallback.onFinish();
                return;
            }
            return;
        }
        this.pluginManager.initPlugin(activity, resources, str, skinCheckInfo, pluginCallback);
    }

    /**
     * Same steps as the other initPlugin, but the extra string argument is passed through to
     * PluginManager.
     */
    public void initPlugin(Activity activity, Resources resources, String str, String str2, SkinCheckInfo skinCheckInfo, PluginCallback pluginCallback) {
        this.hostResources = resources;
        if (this.soundBox != null) {
            this.soundBox.init(activity);
        }
        try {
            this.packageName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!this.pluginAvailable) {
            if (pluginCallback != null) {
                pluginCallback.onFinish();
                return;
            }
            return;
        }
        this.pluginManager.initPlugin(activity, resources, str, str2, skinCheckInfo, pluginCallback);
    }

    public void loadSounds() {
        if (this.pluginAvailable) {
            // Sounds are loaded from the skin manager proxy's AssetManager; without the plugin
            // nothing is loaded here.
            this.pluginManager.loadSounds(this.skinManagerProxy.getAssetManager());
        }
    }

    public View onCreatedViewGroup(Context context, int i, ViewGroup viewGroup, boolean z) {
        if (!this.pluginAvailable) {
            // The fallback inflates with the standard LayoutInflater, using the same root and
            // attach arguments.
            return LayoutInflater.from(context).inflate(i, viewGroup, z);
        }
        return this.pluginManager.onCreatedViewGroup(context, i, viewGroup, z);
    }

    public void playSound(int i) {
        if (this.pluginAvailable) {
            this.pluginManager.playSound(i);
        } else if (this.soundBox != null) {
            this.soundBox.playSound(i);
        }
    }

    public PluginHandler registerDynamic(Context context, String str, String str2, String str3, DynamicTextLanguage dynamicTextLanguage, PluginCallback pluginCallback) {
        if (!this.pluginAvailable) {
            // The fallback handler is only constructed from the key and the three strings;
            // dynamicTextLanguage and the callback are not used.
            PluginHandler pluginHandler = new PluginHandler(this.pluginKey, str, str2, str3);
            return pluginHandler;
        }
        return this.pluginManager.registerDynamic(context, str, str2, str3, dynamicTextLanguage, pluginCallback);
    }

    public synchronized void reset() {
        if (this.pluginAvailable) {
            this.pluginManager.reset();
        }
    }

    /**
     * This setter, like setPluginLanguage, updatePluginLanguage, updateText and reset, does
     * nothing when the plugin is absent.
     */
    public void setDynamicTextSwitch(boolean z) {
        if (this.pluginAvailable) {
            this.pluginManager.setDynamicTextSwitch(z);
        }
    }

    public void setPlaySoundVolume(float f) {
        if (this.pluginAvailable) {
            this.pluginManager.setPlaySoundVolume(f);
        } else if (this.soundBox != null) {
            this.soundBox.setPlaySoundVolume(f);
        }
    }

    public void setPluginLanguage(String str, String str2, String str3) {
        if (this.pluginAvailable) {
            this.pluginManager.setPluginLanguage(str, str2, str3);
        }
    }

    public void setTextColor(View view, int i) {
        try {
            if (!this.pluginAvailable) {
                // A colour state list is applied when one is returned, otherwise a single colour.
                // Views that are not TextViews are left unchanged, and exceptions are only logged.
                ColorStateList colorStateList = this.hostResources.getColorStateList(i);
                if (colorStateList != null) {
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(colorStateList);
                    }
                } else {
                    int color = this.hostResources.getColor(i);
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(color);
                    }
                }
            } else {
                this.skinManagerProxy.getSkinManager().setTextColor(view, i);
            }
        } catch (Exception e) {
            PluginLogger.logStackTrace(e);
        }
    }

    public void updatePluginLanguage(String str, String str2, String str3) {
        if (this.pluginAvailable) {
            this.pluginManager.updatePluginLanguage(str, str2, str3);
        }
    }

    public void updateText(PluginHandler pluginHandler, DynamicTextLanguage dynamicTextLanguage) {
        if (this.pluginAvailable) {
            this.pluginManager.updateText(pluginHandler, dynamicTextLanguage);
        }
    }
}
