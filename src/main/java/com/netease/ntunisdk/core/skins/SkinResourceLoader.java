package com.netease.ntunisdk.core.skins;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.netease.ntunisdk.core.logs.LoggingCore;

import java.io.File;
import java.util.Locale;

public class SkinResourceLoader {

	/**
	 * resources over a skin's assets, in the given language
	 * @param origin the app's resources (display metrics and configuration)
	 * @param assetManager the skin's assets
	 * @param country CN or US
	 * @param language zh or en
	 * @return skin resources
	 */
	public static Resources createResources(Resources origin, AssetManager assetManager, String country, String language) {
		Configuration config = new Configuration(origin.getConfiguration());
		if (!TextUtils.isEmpty(language)) {
			config.setLocale(new Locale(language, country == null ? "" : country));
		}
		return new Resources(assetManager, origin.getDisplayMetrics(), config);
	}

	/**
	 * load a font from a file, else from the assets
	 * @param fontPath file path or asset name
	 * @param assetManager assets
	 * @return typeface or null
	 */
	public static Typeface loadTypeface(String fontPath, AssetManager assetManager) {
		if (TextUtils.isEmpty(fontPath)) {
			return null;
		}
		try {
			if (new File(fontPath).isFile()) {
				return Typeface.createFromFile(fontPath);
			}
			return assetManager == null ? null : Typeface.createFromAsset(assetManager, fontPath);
		} catch (Exception e) {
			LoggingCore.d("skin font " + fontPath + " not loaded: " + e);
			return null;
		}
	}
}
