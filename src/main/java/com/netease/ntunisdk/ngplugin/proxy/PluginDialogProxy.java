/*
 * Dialog base that, when a subclass supplies a plugin key, installs the plugin's layout-inflater
 * hook at construction and maps view ids through PluginManagerProxy in findViewById. Each entry
 * point first probes for the PluginManager class. If the class is absent, pluginAvailable is
 * cleared for this dialog and later calls go straight to the plain Dialog behaviour. Other
 * failures are logged and fall back the same way.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public abstract class PluginDialogProxy extends Dialog {

    private volatile boolean pluginAvailable = true;

    public abstract PluginHandler getPluginHandler();

    /**
     * getPluginHandler runs inside the constructor, before a subclass's own field initializers
     * have run, so subclasses must supply the handler without depending on them.
     */
    public PluginDialogProxy(Context context) {
        super(context);
        PluginLogger.detail("create PluginDialogProxy");
        try {
            if (this.pluginAvailable) {
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                String pluginKey = getPluginKey();
                // The hook is installed only if PluginManager's dynamic text switch is on at
                // construction time; the null check and isEmpty both reject a missing key.
                if (pluginKey != null && !TextUtils.isEmpty(pluginKey) && PluginManager.getInstance(pluginKey).getDynamicTextSwitch()) {
                    SkinUtils.hookLayoutInflater(context, pluginKey);
                }
            }
        } catch (ClassNotFoundException classNotFoundException) {
            PluginLogger.detail("PluginDialogProxy: PluginDialogProxy ClassNotFoundException");
            PluginLogger.logStackTrace(classNotFoundException);
            this.pluginAvailable = false;
        } catch (Exception e) {
            PluginLogger.detail("PluginDialogProxy hook LayoutInflater Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * Same steps as the one-argument constructor, with the theme resource id passed to Dialog.
     */
    public PluginDialogProxy(Context context, int i) {
        super(context, i);
        PluginLogger.detail("create PluginDialogProxy");
        try {
            if (this.pluginAvailable) {
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                String pluginKey = getPluginKey();
                if (pluginKey != null && !TextUtils.isEmpty(pluginKey) && PluginManager.getInstance(pluginKey).getDynamicTextSwitch()) {
                    SkinUtils.hookLayoutInflater(context, pluginKey);
                }
            }
        } catch (ClassNotFoundException classNotFoundException) {
            PluginLogger.detail("PluginDialogProxy: PluginDialogProxy ClassNotFoundException");
            PluginLogger.logStackTrace(classNotFoundException);
            this.pluginAvailable = false;
        } catch (Exception e) {
            PluginLogger.detail("PluginDialogProxy hook LayoutInflater Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    private String getPluginKey() {
        return getPluginHandler() != null ? getPluginHandler().getPluginKey() : null;
    }

    @Override
    public <T extends View> T findViewById(int i) {
        try {
            if (this.pluginAvailable) {
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                String pluginKey = getPluginKey();
                // Example: with a key, id 0x7f0a0001 (top byte 127) and applySkin on, the original
                // id is tried first and the mapped id only if that finds nothing.
                if (!TextUtils.isEmpty(pluginKey) && i >> 24 >= 126 && PluginManagerProxy.getInstance(pluginKey).getApplySkin()) {
                    T v = super.findViewById(i);
                    if (v != null) {
                        return v;
                    }
                    return super.findViewById(PluginManagerProxy.getInstance(pluginKey).getId(i));
                }
            }
            return super.findViewById(i);
        } catch (ClassNotFoundException classNotFoundException) {
            PluginLogger.detail("PluginDialogProxy: PluginDialogProxy findViewById ClassNotFoundException");
            PluginLogger.logStackTrace(classNotFoundException);
            this.pluginAvailable = false;
        } catch (Exception e) {
            PluginLogger.detail("PluginDialogProxy findViewById has Failed");
            PluginLogger.logStackTrace(e);
        }
        return super.findViewById(i);
    }
}
