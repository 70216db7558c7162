/*
 * A LayoutInflater bound to a plugin key. After each normal inflation, it applies the plugin's
 * typeface and id replacement to the inflated tree whenever PluginManager reports the skin applied
 * for that key. Clones keep the key, and getContext wraps the inflater's context in a SkinContext
 * for the same key. The onCreateView overrides only delegate to the superclass.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public class SkinLayoutInflater extends LayoutInflater {

    /**
     * Used to look up the PluginManager on every inflate, and handed to each clone and
     * SkinContext.
     */
    private final String pluginKey;

    public SkinLayoutInflater(LayoutInflater original, Context newContext, String pluginKey) {
        super(original, newContext);
        this.pluginKey = pluginKey;
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // Inflaters that other contexts derive from this one keep the same key, so their
        // inflations are skinned too.
        return new SkinLayoutInflater(this, newContext, pluginKey);
    }

    @Override
    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
        PluginLogger.detail("SkinLayoutInflater inflate ");
        View view = super.inflate(resource, root, attachToRoot);
        // Skin state is checked on each inflation rather than cached. Toggling it affects only
        // later inflations; views already inflated are not touched.
        if(PluginManager.getInstance(pluginKey).getApplySkin()){
            PluginLogger.detail("NgPlugin:inflate:getApplySkin true");
            PluginLogger.detail("NgPlugin:inflate:start replace font");
            // The typeface is replaced across the tree before ids are rewritten, both starting
            // from the root view just inflated.
            SkinUtils.replaceFont(view, PluginManager.getInstance(pluginKey).getSkinManager().getTypeface());
            SkinUtils.replaceId(view, pluginKey);
        }else{
            PluginLogger.detail("NgPlugin:inflate:getApplySkin false");
        }
        return view;
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        return super.onCreateView(name, attrs);
    }

    @Override
    protected View onCreateView(View parent, String name, AttributeSet attrs) throws ClassNotFoundException {
        return super.onCreateView(parent, name, attrs);
    }

    @Override
    public View onCreateView(Context viewContext, View parent, String name, AttributeSet attrs) throws ClassNotFoundException {
        return super.onCreateView(viewContext, parent, name, attrs);
    }

    @Override
    public Context getContext() {
        // A new SkinContext wrapper is created on every call.
        return new SkinContext(super.getContext(), pluginKey);
    }

    public LayoutInflater getSelf() {
        return this;
    }

}
