/*
 * Application hook for the "netease_global" channel. It installs MultiDex at attach time on API
 * levels below 21. On create it calls MpayOverseaApplication.onCreate with the base context, then
 * initLineGame with the application.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.netease.mpay.oversea.MpayOverseaApplication;
import com.netease.ntunisdk.base.SdkApplication;

public class ApplicationNeteaseGlobal extends SdkApplication{
	private static final String TAG = "UniSDK netease_global";

	public ApplicationNeteaseGlobal(Context context) {
		super(context);
	}

	@Override
	public void handleOnApplicationAttachBaseContext(Context base, Application app) {
		Log.d(TAG, "handleOnApplicationAttachBaseContext...");
		// API 21 and later load multiple dex files natively, so MultiDex.install is needed only
		// below that.
		if(Build.VERSION.SDK_INT < 21){
			MultiDex.install(base);
		}
	}

	@Override
	public void handleOnApplicationOnCreate(Context base, Application app) {
		Log.d(TAG, "handleOnApplicationOnCreate...");
        // Any Throwable is printed and swallowed so startup continues. A failure in onCreate skips
        // initLineGame.
        try {
			MpayOverseaApplication.onCreate(base);
			MpayOverseaApplication.initLineGame(app);
		}catch (Throwable e){
        	e.printStackTrace();
		}
	}

	@Override
	public String getChannel() {
		return "netease_global";
	}
}
