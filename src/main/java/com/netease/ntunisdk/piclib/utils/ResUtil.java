/*
 * Looks up the app's resources by name instead of by generated ids, and caches resolved colors and
 * strings by name in static maps.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.Context;

import androidx.collection.ArrayMap;

/**
 * @description: 资源文件读取工具类
 */
public class ResUtil {

	public static final String LAYOUT = "layout";
	public static final String ID = "id";
	public static final String DRAWABLE = "drawable";
	public static final String STYLE = "style";
	public static final String COLOR = "color";
	public static final String STRING = "string";
	public static ArrayMap<String, Integer> colorCache = new ArrayMap<>();
	public static ArrayMap<String, String> stringCache = new ArrayMap<>();

	public static int getResId(Context context, String type, String name) {
		// Searches the app's own package. getIdentifier returns 0 when nothing matches, and that 0
		// then makes the color and string lookups below throw.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getResId(context, LAYOUT, name);
	}

	public static int getIdId(Context context, String name) {
		return getResId(context, ID, name);
	}

	public static int getDrawableId(Context context, String name) {
		return getResId(context, DRAWABLE, name);
	}

	public static int getStyleId(Context context, String name) {
		return getResId(context, STYLE, name);
	}

	/**
	 * Returns the resolved color value, not a resource id. The first lookup for each name is
	 * cached, and this cache is never cleared.
	 */
	public static int getColorId(Context context, String name) {
		Integer v = colorCache.get(name);
		if (v == null) {
			v = context.getResources().getColor(getResId(context, COLOR, name));
			colorCache.put(name, v);
		}
		return v;
	}

	public static String getString(Context context, String name) {
		String v = stringCache.get(name);
		if (v == null) {
			v = context.getResources().getString(getResId(context, STRING, name));
			stringCache.put(name, v);
		}
		return v;
	}

	/**
	 * Empties only the string cache, so later getString calls reload text from the current
	 * resources; the color cache is kept.
	 */
	public static void clearStringCache() {
		stringCache.clear();
	}
}
