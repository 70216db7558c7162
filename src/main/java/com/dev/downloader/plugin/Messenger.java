/*
 * Lazily created singleton plugin that hands reports to a host module. check asks the module
 * whether it is available and sets state to Ready or NotReady; action wraps a URL and a JSON
 * payload into a send call. Both go through ModulesManager.extendFunc and catch every Throwable,
 * so a missing module only produces a log line.
 */
package com.dev.downloader.plugin;

import android.text.TextUtils;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

/**
 * 汇报的另一条通道：宿主提供 messenger 模块时，汇报交给它发送
 */
public class Messenger extends Plugin {
    private static final String TAG = "Messenger";
    private static final String CALLER = "orbit3.4.7";
    private static final String MODULE = "messenger";
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile Messenger instance;

    public static Messenger getInstance() {
        if (instance == null) {
            synchronized (Messenger.class) {
                if (instance == null) {
                    instance = new Messenger();
                }
            }
        }
        return instance;
    }

    @Override
    protected void check() {
        try {
            String result = ModulesManager.getInst().extendFunc(CALLER, MODULE, "{\"methodId\":\"isAvailable\"}");
            // The reply counts as available when it is the text true or a JSON object whose result
            // field is true; any other non-JSON reply throws and ends in NotReady.
            boolean available = !TextUtils.isEmpty(result)
                    && ("true".equalsIgnoreCase(result.trim()) || new JSONObject(result).optBoolean("result"));
            state = available ? PluginState.Ready : PluginState.NotReady;
        } catch (Throwable t) {
            LogUtil.i(TAG, "check: " + t);
            state = PluginState.NotReady;
        }
    }

    public void action(String url, String json) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "send");
            obj.putOpt("url", url);
            obj.putOpt("data", json);
            // The return value is ignored, so delivery is not confirmed here.
            ModulesManager.getInst().extendFunc(CALLER, MODULE, obj.toString());
        } catch (Throwable t) {
            LogUtil.w(TAG, "action: " + t);
        }
    }
}
