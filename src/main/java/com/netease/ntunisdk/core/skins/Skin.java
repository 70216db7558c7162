package com.netease.ntunisdk.core.skins;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * one skin's resources: the app's own (origin) or a skin apk's (proxy)
 */
public class Skin {
	public Resources mRes;
	public AssetManager mAssetManager;
	public Resources.Theme mTheme;
	public Typeface mTypeface;
	public String mPackageName;
	public String path;

	/**
	 * drop the skin's resources
	 */
	public void reset() {
		mRes = null;
		mAssetManager = null;
		mTheme = null;
		mTypeface = null;
		mPackageName = null;
		path = null;
	}
}
