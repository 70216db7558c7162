/*
 * The constructor first captures the app's own resources as originSkin. It then checks that
 * skinPath is an apk file and builds a second Resources over it, with the given locale and font,
 * as skinProxy. Any failure throws out of the constructor.
 */
package com.netease.ntunisdk.core.skins;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import java.io.File;

/**
 * loads a skin apk: its resources become skinProxy, the app's own originSkin
 */
public class SkinBundleLoader {
	public Skin skinProxy;
	public Skin originSkin;

	public SkinBundleLoader(Context context, String skinPath, String fontPath, String country, String language) throws Exception {
		originSkin = new Skin();
		originSkin.mRes = context.getResources();
		originSkin.mAssetManager = context.getAssets();
		originSkin.mTheme = context.getTheme();
		originSkin.mPackageName = context.getPackageName();
		originSkin.path = "";

		if (skinPath == null || !new File(skinPath).isFile()) {
			throw new IllegalArgumentException("no skin apk at " + skinPath);
		}
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(skinPath, 0);
		if (info == null) {
			throw new IllegalArgumentException("not an apk: " + skinPath);
		}
		// AssetManager offers no public way to open an apk path, so an instance is made through
		// reflection and the apk is added with its hidden addAssetPath.
		AssetManager assetManager = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, skinPath);

		Skin skin = new Skin();
		skin.mAssetManager = assetManager;
		skin.mRes = SkinResourceLoader.createResources(context.getResources(), assetManager, country, language);
		skin.mTheme = skin.mRes.newTheme();
		// The skin theme starts as a copy of the app's current theme attributes.
		skin.mTheme.setTo(context.getTheme());
		skin.mTypeface = SkinResourceLoader.loadTypeface(fontPath, assetManager);
		skin.mPackageName = info.packageName;
		skin.path = skinPath;
		skinProxy = skin;
	}
}
