/*
 * Stands in for the host activity in places that read resources, theme and layout inflation, and
 * serves the skin identified by pluginKey. When the skin manager has nothing, each falls back to
 * the host activity. Layout inflation goes through a SkinLayoutInflater whose SkinFactory2 creates
 * the views. findViewById looks in the host's view tree and retries with a skin id mapped to the
 * host's id.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;

/**
 * 包装宿主 Activity：资源、主题与 LayoutInflater 使用皮肤，其余交给原 Activity
 */
public class ProxyActivity extends Activity {

    private final String pluginKey;
    private final Activity activity;
    private Resources.Theme skinTheme;
    private SkinLayoutInflater skinLayoutInflater;

    public ProxyActivity(String pluginKey, Activity activity) {
        this.pluginKey = pluginKey;
        this.activity = activity;
        // The base context is the host's base context, so any Context call not overridden here
        // behaves as it does for the host.
        attachBaseContext(activity.getBaseContext());
    }

    public Activity getOriginActivity() {
        return activity;
    }

    private SkinManager getSkinManager() {
        return PluginManager.getInstance(pluginKey).getSkinManager();
    }

    @Override
    public Resources getResources() {
        // The skin resources are fetched on every call, so a skin loaded or removed later is
        // picked up.
        Resources resources = getSkinManager().getResources();
        return resources != null ? resources : activity.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        // Cached once the skin manager returns a theme; while it returns null, each call asks
        // again and uses the host's theme.
        if (skinTheme == null) {
            skinTheme = getSkinManager().getTheme(activity.getTheme());
        }
        return skinTheme != null ? skinTheme : activity.getTheme();
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        if (skinLayoutInflater == null) {
            // Built once, wrapping the host's inflater with this activity as context, so layouts
            // resolve through the skin resources.
            skinLayoutInflater = new SkinLayoutInflater(activity.getLayoutInflater(), this, pluginKey);
            skinLayoutInflater.setFactory2(new SkinFactory2(pluginKey));
        }
        return skinLayoutInflater;
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            // LayoutInflater.from(this) goes through here, so it also gets the skin inflater.
            return getLayoutInflater();
        }
        return activity.getSystemService(name);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        T view = activity.findViewById(id);
        // Only ids whose top byte is at least 126 are retried. For example, 0x7f0a0001 >> 24 is
        // 127 and is retried, while a framework id 0x01020002 gives 1 and is not.
        if (view == null && (id >> 24) >= 126) {
            try {
                view = activity.findViewById(getSkinManager().getId(id));
            } catch (Exception e) {
                PluginLogger.detail("ProxyActivity findViewById failed");
                PluginLogger.logStackTrace(e);
            }
        }
        return view;
    }
}
