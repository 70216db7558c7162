/*
 * Registers a secondary channel whose real work is choosing the plugin manager's text server flag
 * at init and forwarding updateConfig commands to it. Login, order and user calls do nothing, and
 * both uid and session return null.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkNgplugin extends SdkBase {
	private static final String TAG			= "UniSDK Ngplugin";
	private static final String CHANNEL		= "channel_ngplugin";
	private static final String DYNAMIC_TEXT_DOMAIN	= "DYNAMIC_TEXT_DOMAIN";
	
	public SdkNgplugin(Context ctx) {
		super(ctx);
		
		setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

	@Override
	public String getChannel() {
		return CHANNEL;
	}

	@Override
    public void checkOrder(OrderInfo order) {
    }

	@Override
	public void upLoadUserInfo() {
	}

	@Override
	public String getLoginSession() {
		return null;
	}

	@Override
	public String getLoginUid() {
		return null;
	}

	@Override
	public void login() {
	}
	
	@Override
	public void logout() {
	}

	@Override
	public void openManager() {
	}
	
	@Override
	public void init(OnFinishInitListener listener) {
		// Debug mode is enabled only by a marker file on external storage; see isDebug.
		boolean selfDebugMode = isDebug();
		UniSdkUtils.d(TAG, "selfDebugMode: " + selfDebugMode);

		String channel = SdkMgr.getInst().getChannel();
		String inputTextDomain = SdkMgr.getInst().getPropStr(DYNAMIC_TEXT_DOMAIN, "");
		String plugin_serverflag;
		// Precedence is debug "10", then a channel containing netease_global "9", then netease
		// "8", then the ReleaseArea property. netease_global is tested first because such names
		// also contain "netease". Example: channel "netease_global_x" with no domain set yields
		// "9".
		if (selfDebugMode) {
			PluginLogger.setDebug(true);//是否显示log开关
			plugin_serverflag = "10";
		} else if (channel.contains("netease_global")) {
			plugin_serverflag = "9";
		} else if (channel.contains("netease")) {
			plugin_serverflag = "8";
		} else {
			plugin_serverflag = SdkMgr.getInst().getPropStr("ReleaseArea");
		}
		// A non-empty DYNAMIC_TEXT_DOMAIN overrides every flag chosen above, including debug mode.
		if (!TextUtils.isEmpty(inputTextDomain)) {
			plugin_serverflag = inputTextDomain;
		}
		PluginManager.setTextServerFlag(plugin_serverflag);
		UniSdkUtils.d(TAG, "set ngplugin server flag: " + plugin_serverflag);

		listener.finishInit(0);
	}
	
	@Override
	public void extendFunc(String extendInfo) {
		try {
			JSONObject json = new JSONObject(extendInfo);
			String methodId = json.optString("methodId");
			UniSdkUtils.i(TAG, "extendFunc:" + methodId);
			// Any other methodId is ignored, and no response is sent back.
			if ("updateConfig".equals(methodId)) {
				PluginManager.updateConfig(json);
			}
		} catch (JSONException e) {
			UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
		} catch (NullPointerException e) {
			UniSdkUtils.d(TAG, "extendFunc NullPointerException:" + e.getMessage());
		}
	}
	
	/**
	 * storage
	 * -- .data
	 *    -- ntUniSDK
	 *       -- ngplugin
	 *          -- debug_log
	 */
	private static boolean isDebug() {
		try {
			// The check runs only when external storage is mounted, and any exception makes the
			// method return false.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
	            File storage = Environment.getExternalStorageDirectory();
	            /// storage/.data/ntUniSDK/ngplugin/debug_log 
	            StringBuilder sb = new StringBuilder();
	            sb.append(storage.getAbsolutePath());
	            sb.append(File.separator).append(".data");
	            sb.append(File.separator).append("ntUniSDK");
	            sb.append(File.separator).append("ngplugin");
	            sb.append(File.separator).append("debug_log");
	            // The file's existence alone enables debug mode; its contents are never read.
	            File debugLog = new File(sb.toString()); 
	            if (debugLog.exists()) {
	            	return true;
	            }
	        }
		} catch (Exception e) {
		}
        return false; 
	}
}
