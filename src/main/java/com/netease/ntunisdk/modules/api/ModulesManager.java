/*
 * Routes calls from named sources to one of two modules chosen by the module string, and relays
 * later answers back to the caller. One shared instance holds the current Context, a
 * DeviceInfoModule bound to the application context, a PermissionModule that refers back to this
 * manager, and a map of callbacks keyed by source and module. init or reInit must run before
 * extendFunc: until then deviceInfo calls return "", and permission calls return "" unless the
 * stored context is an Activity. Activity results and permission results are forwarded to the
 * permission module, which answers through callback().
 */
package com.netease.ntunisdk.modules.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The UniSDK modules: callers reach a module by name through extendFunc(source, module, json) with a "methodId"
 * in the JSON. Modules: "deviceInfo" (answers at once) and "permission" (answers through the ModulesCallback the
 * source added).
 */
public class ModulesManager {
    private static final String TAG = "UniSDK ModulesManager";
    static final String MODULE_DEVICE_INFO = "deviceInfo";
    static final String MODULE_PERMISSION = "permission";

    /**
     * Created on the first getInst call; nothing in this class ever clears it, so it outlives any
     * one activity.
     */
    private static ModulesManager sInst;

    private Context context;
    /**
     * Keyed by source + "|" + module, so adding a second callback for the same pair replaces the
     * first.
     */
    private final Map<String, ModulesCallback> callbacks = new HashMap<String, ModulesCallback>();
    private DeviceInfoModule deviceInfo;
    /**
     * Built in the field initializer, so it exists before init and forwarded results always have
     * somewhere to go.
     */
    private final PermissionModule permission = new PermissionModule(this);

    public static synchronized ModulesManager getInst() {
        if (sInst == null) {
            sInst = new ModulesManager();
        }
        return sInst;
    }

    public synchronized void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Only the first context seen is kept here; reInit is the one way to replace it with a
        // newer activity.
        if (context == null) {
            context = ctx;
        }
        // The device-info module is bound to the application context when there is one. It is
        // rebuilt only when that context changes, so repeated init calls from activities of the
        // same app keep the existing module.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (deviceInfo == null || deviceInfo.context != app) {
            deviceInfo = new DeviceInfoModule(app);
        }
    }

    /** a new activity took over (the modules show their dialogs on it) */
    public synchronized void reInit(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Assigned before calling init, because init never overwrites a non-null context.
        context = ctx;
        init(ctx);
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate, restored=" + (savedInstanceState != null));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        permission.onActivityResult(requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public synchronized void addModuleCallback(String source, String module, ModulesCallback callback) {
        callbacks.put(source + "|" + module, callback);
    }

    Context getContext() {
        return context;
    }

    /** sends a module's answer to the callback the source added */
    void callback(String source, String module, String extras) {
        ModulesCallback cb;
        // Only the lookup is locked against concurrent addModuleCallback; the callback itself runs
        // outside the lock.
        synchronized (this) {
            cb = callbacks.get(source + "|" + module);
        }
        if (cb != null) {
            cb.extendFuncCallback(source, module, extras);
        } else {
            Log.w(TAG, "no callback of " + source + " for " + module + ": " + extras);
        }
    }

    /** @return the module's answer; "" when the module or its methodId is unknown */
    public String extendFunc(String source, String module, String json) {
        try {
            // A null or empty json is read as {}, so optString gives "" for methodId and the
            // module decides what that means.
            JSONObject params = new JSONObject(TextUtils.isEmpty(json) ? "{}" : json);
            String methodId = params.optString("methodId");
            if (MODULE_DEVICE_INFO.equals(module)) {
                if (deviceInfo == null) {
                    Log.e(TAG, "extendFunc before init: " + source + ", " + json);
                    return "";
                }
                return deviceInfo.call(methodId, params);
            } else if (MODULE_PERMISSION.equals(module)) {
                // Read once into a local so the instanceof check and the cast act on the same
                // reference.
                Context ctx = context;
                if (!(ctx instanceof Activity)) {
                    Log.e(TAG, "permission needs an activity, context=" + ctx);
                    return "";
                }
                return permission.call(source, methodId, params, (Activity) ctx);
            }
            Log.w(TAG, "unknown module: " + module);
        } catch (Exception e) {
            Log.e(TAG, "extendFunc " + module + ": " + e);
        }
        return "";
    }
}
