/*
 * Static helpers for a plugin's skin and text layer: hex and MD5 conversion, font loading,
 * selection-handle patching, view id and text replacement, and heap checks. dynamicText has
 * getUseStringId record string-reference attributes in the shared static idMap. It then maps each
 * id to a resource entry name through getResName and replaces the view's text with the TextCache
 * entry of that name. replaceId and updateRelativeLayoutLayoutParams walk a view tree and
 * translate view ids and RelativeLayout rule targets through the skin manager's antiGetIdentifier.
 * Text replacement and the selection-handle patch run only when the plugin's matching
 * PluginManager flag is on.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.Toolbar;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.core.PluginLanguage;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.skin.SkinFactory2;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and idMap is the only field that changes after class initialization.
 */
public class SkinUtils {

	/**
	 * Returns the 16-byte MD5 digest of data, or null if the runtime has no MD5 provider. A new
	 * MessageDigest is made on each call.
	 */
	public static byte[] md5(byte[] data){
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		messageDigest.update(data);
		return messageDigest.digest();
	}

	/**
	 * Each byte is masked to 0-255 and written as two lowercase hex digits, padded with a leading
	 * 0 when needed. For example, {0x0A, (byte)0xFF} gives "0aff", and null input gives an empty
	 * string.
	 */
	public static String hexBytesToString(byte[] data) {
	    if (data == null) {
	    	return "";
	    }

	    StringBuilder stringBuilder = new StringBuilder();

	    for (byte a : data) {
	        if (Integer.toHexString(0xFF & a).length() == 1) {
	        	stringBuilder.append("0");
	        }

	        stringBuilder.append(Integer.toHexString(0xFF & a));
	    }

	    return stringBuilder.toString();
	}

	/**
	 * Reverses hexBytesToString: each pair of hex digits becomes one byte, so "0aff" gives {10,
	 * -1}. The string must have even length, because an odd length makes charAt(i+1) throw
	 * StringIndexOutOfBoundsException on the last pair.
	 */
	public static byte[] hexStringToBytes(String s) {
		byte[] data = new byte[s.length()/2];
		for (int i = 0; i < s.length(); i+=2) {
			data[i/2] = (Byte)(byte)((Character.digit(s.charAt(i), 16)<<4)+Character.digit(s.charAt(i+1), 16));
		}

		return data;
	}

	/**
	 * Compares after string concatenation, so null becomes "null". This makes equal(null, null)
	 * true and also equal(null, "null") true.
	 */
	public static boolean equal(String str1,String str2)
	{
		return (""+str1).equals(""+str2);
	}

	/**
	 * Recursively replaces every Typeface on every TextView subview of the given View
	 * @param v
	 * @param tf
	 */
	public static void replaceFont(View v, Typeface tf) {
		// A null view or typeface returns at once. A TextView is restyled directly, and a
		// ViewGroup has its children visited depth-first.
		if (v == null || tf == null) return;

		if (v instanceof TextView) {
			((TextView) v).setTypeface(tf);
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				replaceFont(vg.getChildAt(i), tf);
			}
		}
	}

	/*
		获得外部资源的字体：优先使用语言配置的字体路径(assets内或文件)，
		否则返回assets下的fonts/font.ttf
	 */
	public static Typeface getTypeface(AssetManager am, String path, PluginLanguage language) {
		// A language font path, when set, is preferred over the default asset, and language may be
		// null.
		String languageFont = "";
		if (language != null) { languageFont = language.getFontPath(); }

		// The AssetManager is checked before any loading, so a null one returns null even when the
		// language font is a plain file path.
		if (am == null) return null;

		Typeface tf = null;

		try {
			if (!TextUtils.isEmpty(languageFont)) {
				// A path containing "assets" is opened from the AssetManager using the part after
				// the first "assets/", so "/data/x/assets/fonts/a.ttf" opens "fonts/a.ttf". Any
				// other path is read as a file.
				if (languageFont.contains("assets")) {
					tf = Typeface.createFromAsset(am, languageFont.split("assets/", 2)[1]);
				} else {
					tf = Typeface.createFromFile(languageFont);
				}
			}
			// The default asset is tried only when no language font was given or loading it
			// produced null. An exception from the language font jumps to the catch and returns
			// null without trying this fallback.
			if (tf == null) {
				tf = Typeface.createFromAsset(am, "fonts" + File.separator  + "font.ttf");
			}
		} catch (Exception e1) {
        }

		return tf;
	}


	public static Typeface getTypeface(String path, Context context) {
		// Loads plugin_font.ttf from the plugin skin location built by
		// PluginFileUtils.spliceSkinPath, and any failure yields null.
		try {

			return Typeface.createFromFile(PluginFileUtils.spliceSkinPath(context, "plugin_font.ttf"));
		} catch (Exception e1) {
			return null;
		}
	}


	/**
	 *  修复mTextSelectHandleRes崩溃问题,替换新的资源id
	 * @param v
	 */
	public static void fixTextSelectHandleBug(View v,String pluginId){
		// Runs only for a non-empty pluginId whose PluginManager has skin application enabled, and
		// only for TextViews.
		if (pluginId != null && !TextUtils.isEmpty(pluginId) && PluginManager.getInstance(pluginId).getApplySkin()) {
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				try {
					// Looks up the platform selection-handle drawable by name in the "android"
					// package. The older name is tried only when the first lookup gives 0.
					int resourceId = 0;
					try {
						resourceId = tv.getContext().getApplicationContext().getResources().getIdentifier("text_select_handle_middle_material", "drawable", "android");
					} catch (Exception e) {
						PluginLogger.detail("drawable text_select_handle_middle_material is 0");
					}
					if (resourceId == 0) {
						try {
							resourceId = tv.getContext().getApplicationContext().getResources().getIdentifier("text_select_handle_middle", "drawable", "android");
						} catch (Exception e) {
							PluginLogger.detail("drawable text_select_handle_middle is 0");
						}
					}
					// Context.getDrawable(int) needs API 21, hence the LOLLIPOP check. When the id
					// is 0, nothing is changed.
					if (resourceId != 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Drawable drawable = tv.getContext().getApplicationContext().getDrawable(resourceId);

						// From API 29 the public getters and setters are used, and a handle is
						// filled only where none is set. The method then returns before the
						// reflective path and before fixHarmonyOsBug.
						if (android.os.Build.VERSION.SDK_INT >= 29){
							if (null == tv.getTextSelectHandle()){
								tv.setTextSelectHandle(drawable);
							}
							if (null == tv.getTextSelectHandleRight()){
								tv.setTextSelectHandleRight(drawable);
							}
							if (null == tv.getTextSelectHandleLeft()){
								tv.setTextSelectHandleLeft(drawable);
							}
							return;
						}

						// Below API 29 the private resource-id fields are written by reflection,
						// each only while it is still 0, so a handle the app already set keeps its
						// value. A missing field throws NoSuchFieldException, which is logged and
						// skips the remaining fields.
						Field mTextEditorField = TextView.class.getDeclaredField("mTextSelectHandleRes");
						mTextEditorField.setAccessible(true);
						int mTextSelectHandleRes = mTextEditorField.getInt(tv);
						if (mTextSelectHandleRes == 0) {
							mTextEditorField.set(tv, resourceId);
						}

						Field mTextEditorField1 = TextView.class.getDeclaredField("mTextSelectHandleLeftRes");
						mTextEditorField1.setAccessible(true);
						int mTextSelectHandleLeftRes = mTextEditorField1.getInt(tv);
						if (mTextSelectHandleLeftRes == 0) {
							mTextEditorField1.set(tv, resourceId);
						}

						Field mTextEditorField2 = TextView.class.getDeclaredField("mTextSelectHandleRightRes");
						mTextEditorField2.setAccessible(true);
						int mTextSelectHandleRightRes = mTextEditorField2.getInt(tv);
						if (mTextSelectHandleRightRes == 0) {
							mTextEditorField2.set(tv, resourceId);
						}

						// Reached only below API 29, after the reflected fields have been filled.
						fixHarmonyOsBug(tv, drawable);
					}
				} catch (Exception e) {
					PluginLogger.logStackTrace(e);
				}
			}
		}
	}

	/**
	 * 仅在华为鸿蒙系统下生效
	 * @param v
	 * @param drawable
	 */
	private static void fixHarmonyOsBug(TextView v,Drawable drawable) {
		try {
			// Requires both a match on the build brand string and a true result from isHarmonyOs.
			// Each handle is set only when it is currently null, and exceptions are swallowed.
			if (Build.BRAND.equals("HUAWEI") && isHarmonyOs() && null != drawable) {
				if (null == v.getTextSelectHandle()) {
					v.setTextSelectHandle(drawable);
				}
				if (null == v.getTextSelectHandleRight()) {
					v.setTextSelectHandleRight(drawable);
				}
				if (null == v.getTextSelectHandleLeft()) {
					v.setTextSelectHandleLeft(drawable);
				}
			}
		} catch (Exception e) {
		}
	}

	private static boolean isHarmonyOs() {
		try {
			// Reads an OS brand from a vendor class by reflection and compares it
			// case-insensitively. The static method is invoked with the Class object as a receiver
			// that is ignored. Any Throwable, such as ClassNotFoundException on other devices,
			// gives false.
			Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
			Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
			return osBrand != null && "Harmony".equalsIgnoreCase(osBrand.toString());
		} catch (Throwable e) {
			return false;
		}
	}


	/**
	 * Attribute names whose '@' reference values getUseStringId records.
	 */
	private static  final  List<String>  paramList=new ArrayList<>();
	/**
	 * Scratch map from attribute name to resource id, shared across calls. getUseStringId fills it
	 * and dynamicText clears it at the end, so ids from one view do not reach the next.
	 */
	private static  final  Map <String,Integer> idMap=new HashMap<>();
	static{
		paramList.add("text");
		paramList.add("hint");
		paramList.add("title");
		paramList.add("textOn");
		paramList.add("textOff");
		paramList.add("subtitle");
		paramList.add("queryHint");
		paramList.add("completionHint");
	}


	public static void dynamicText(View v, AttributeSet attrs,String pluginId){
		if (pluginId != null && !TextUtils.isEmpty(pluginId) && PluginManager.getInstance(pluginId).getDynamicTextSwitch()) {
			// Fills idMap from this view's attributes, and the checks below pick entries by view
			// type. Switch, ToggleButton and AutoCompleteTextView are TextViews too, so they also
			// get text and hint.
			getUseStringId(attrs);
			if (v instanceof TextView) {
				if (idMap.containsKey("text") ) {
					SkinUtils.setText(idMap.get("text"), v,pluginId);
				}
				if (idMap.containsKey("hint")) {
					SkinUtils.setHint(idMap.get("hint"), v,pluginId);
				}
			}
			if (v instanceof SearchView && idMap.containsKey("queryHint")) {
				SkinUtils.setQueryHint(idMap.get("queryHint"),v,pluginId);
			}
			if (v instanceof Switch) {
				if (idMap.containsKey("textOn") ) {
					SkinUtils.setTextOnForSwitch(idMap.get("textOn"),v,pluginId);
				}
				if (idMap.containsKey("textOff") ) {
					SkinUtils.setTextOffForSwitch(idMap.get("textOff"),v,pluginId);
				}
			}
			if (v instanceof ToggleButton) {
				if (idMap.containsKey("textOn") ) {
					SkinUtils.setTextOnForToggleButton(idMap.get("textOn"),v,pluginId);
				}
				if (idMap.containsKey("textOff") ) {
					SkinUtils.setTextOffForToggleButton(idMap.get("textOff"),v,pluginId);
				}
			}
			if (v instanceof AutoCompleteTextView && idMap.containsKey("completionHint")) {
				SkinUtils.setCompletionHint(idMap.get("completionHint"),v,pluginId);
			}
			// This Toolbar is the platform widget, which exists from API 21.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (v instanceof Toolbar) {
					if (idMap.containsKey("title") ) {
						SkinUtils.setTitle(idMap.get("title"),v,pluginId);
					}
					if (idMap.containsKey("subtitle")) {
						SkinUtils.setSubTitle(idMap.get("subtitle"),v,pluginId);
					}
				}
			}
			idMap.clear();
		}
	}

	/**
	 * Every setter below follows one pattern. An id whose top byte is at least 0x7E is mapped to
	 * an entry name by getResName, and that name is looked up in TextCache; a missing key leaves
	 * the view untouched. For example, 0x7F010000 >> 24 is 0x7F and passes, 0x01040000 gives 1 and
	 * is skipped, and any negative id shifts to a negative value and is skipped.
	 */
	private static void setText(int id, View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((TextView) view).setText(parseString(value));
				PluginLogger.detail("setText key: " + key + " value: " + value);
			}
		}
	}


	private static void setHint(int id, View view,String pluginId) {
		if ((id >> 24) >= 0x7E) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((TextView) view).setHint(parseString(value));
				PluginLogger.detail("setHint " + " key: " + key + " value: " + value);
			}
		}
	}

	private static void setTitle(int id, View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((Toolbar) view).setTitle(parseString(value));
				PluginLogger.detail("setTitle key: " + key + " value: " + value);
			}
		}
	}
	private static void setSubTitle(int id, View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((Toolbar) view).setSubtitle(parseString(value));
				PluginLogger.detail("setSubTitle key: " + key + " value: " + value);
			}
		}
	}

	private static void setTextOnForSwitch( int id,View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((Switch) view).setTextOn(parseString(value));
				PluginLogger.detail("setTextOnForSwitch key: " + key + " value: " + value);
			}
		}
	}
	private static void setTextOffForSwitch(int id, View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((Switch) view).setTextOff(parseString(value));
				PluginLogger.detail("setTextOffForSwitch key: " + key + " value: " + value);
			}
		}
	}
	private static void setTextOnForToggleButton(int id, View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((ToggleButton) view).setTextOn(parseString(value));
				PluginLogger.detail("setTextOnForToggleButton key: " + key + " value: " + value);
			}
		}
	}
	private static void setTextOffForToggleButton(int id, View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((ToggleButton) view).setTextOff(parseString(value));
				PluginLogger.detail("setTextOffForToggleButton key: " + key + " value: " + value);
			}
		}
	}
	private static void setQueryHint(int id, View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((SearchView) view).setQueryHint(parseString(value));
				PluginLogger.detail("setQueryHint key: " + key + " value: " + value);
			}
		}
	}
	private static void setCompletionHint(int id, View view,String pluginId) {
		if (id>>24>=0x7E ) {
			String key = SkinUtils.getResName(id,pluginId);
			if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
				String value = TextCache.getInstance().textHashMap.get(key);
				((AutoCompleteTextView) view).setCompletionHint(parseString(value));
				PluginLogger.detail("setCompletionHint key: " + key + " value: " + value);
			}
		}
	}

	/**
	 * Only a string that both starts with '<' and ends with '>' is parsed as HTML. So "<b>Hi</b>"
	 * becomes styled text while "Hi <b>x</b>" stays literal. A null s throws inside the try and
	 * comes back as null.
	 */
	public static CharSequence parseString(String s) {
		CharSequence parsedString = s;
		try {
			if (s.startsWith("<") && s.endsWith(">")) {
				parsedString = Html.fromHtml(s);
			}
		} catch (Exception e) {

		}
		return parsedString;
	}

	/**
	 * Uses the same test as parseString but returns the HTML as plain text with the markup
	 * dropped, so "<b>Hi</b>" gives "Hi".
	 */
	public static String getTextFromHtml(String s) {
		String parsedString = s;
		try {
			if (s.startsWith("<") && s.endsWith(">")) {
				parsedString =  Html.fromHtml(s).toString();
			}
		} catch (Exception e) {

		}
		return parsedString;
	}

	/**
	 * Returns s from index onward, or s unchanged when index is out of range. A null s still
	 * throws NullPointerException, since only the index exception is caught.
	 */
	public static String getSubstring(String s,int index)
	{
		try {
			s = s.substring(index);
		}
		catch (java.lang.StringIndexOutOfBoundsException e) {}
		return s;
	}


	public static void getUseStringId(AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String attrName = attrs.getAttributeName(i);
			if (paramList.contains(attrName)) {
				String attrValue = attrs.getAttributeValue(i);
				if (attrValue.startsWith("@")) {
					idMap.put(attrName,Integer.parseInt(attrValue.substring(1)));
				}
			}
		}
	}

	//用插件的SkinFactory2替换LayoutInflater的mFactory和mFactory2
	public static void hookLayoutInflater(Context context,String pluginId) {
		// LayoutInflater.from returns the inflater tied to this context, so the factory affects
		// later inflations through that context.
		LayoutInflater mlayoutLayoutInflater = LayoutInflater.from(context);
		try {
			SkinFactory2 factory = new SkinFactory2(pluginId);
			// Both private fields are written directly, which replaces any factory already present
			// instead of going through setFactory, which refuses a second call. One SkinFactory2
			// instance serves as both Factory and Factory2, and reflection failures are only
			// printed.
			Field mFactory = LayoutInflater.class.getDeclaredField("mFactory");
			Field mFactory2 = LayoutInflater.class.getDeclaredField("mFactory2");

			mFactory.setAccessible(true);
			mFactory2.setAccessible(true);
			mFactory.set(mlayoutLayoutInflater, factory);
			mFactory2.set(mlayoutLayoutInflater, factory);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Same as the Context overload, but acts on the inflater passed in.
	 */
	public static void hookLayoutInflater(LayoutInflater mlayoutLayoutInflater,String pluginId) {
		try {
			SkinFactory2 factory = new SkinFactory2(pluginId);
			Field mFactory = LayoutInflater.class.getDeclaredField("mFactory");
			Field mFactory2 = LayoutInflater.class.getDeclaredField("mFactory2");

			mFactory.setAccessible(true);
			mFactory2.setAccessible(true);
			mFactory.set(mlayoutLayoutInflater, factory);
			mFactory2.set(mlayoutLayoutInflater, factory);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void replaceId(View v,String pluginId) {

		if (v == null) return;
		int oldId = v.getId();
		// For each view, its RelativeLayout rules are mapped first, then its own id, and then its
		// children are visited depth-first.
		updateRelativeLayoutLayoutParams(v,pluginId);
		updateConstraintLayoutLayoutParams(v,pluginId);
		if (oldId>>24>=0x7E ) {
			try {
				// The entry name is fetched only for the log line, and a failed lookup leaves the
				// text "null".
				String oldIdName = "null";
				try {
					oldIdName = PluginManager.getInstance(pluginId).getSkinManager().getSkinResources().getResourceEntryName(oldId);
				} catch (Exception e){
				}
				// antiGetIdentifier gives the id the view should carry. Any exception is logged
				// and the old id is kept.
				int newId = PluginManager.getInstance(pluginId).getSkinManager().antiGetIdentifier(oldId);
				PluginLogger.detail("oldId and newId replaceId: " +oldId +" "+newId+" "+oldIdName);
				v.setId(newId);
			} catch (Exception e) {
				PluginLogger.detail("replaceId Exception");
				e.printStackTrace();
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				replaceId(vg.getChildAt(i),pluginId);
			}
		}
	}


	public static void updateRelativeLayoutLayoutParams(View view,String pluginId) {
		if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

			int[] rules = layoutParams.getRules();

			// rules is indexed by verb, and each slot holds a target id, 0 for none, or -1 (TRUE)
			// for boolean verbs. Both 0 and -1 shift below 0x7E, so only target ids are mapped;
			// ALIGN_PARENT_TOP set to -1, for example, stays as it is.
			for (int i=0; i<rules.length; i++) {
				if (rules[i]>>24>=0x7E ) {
					layoutParams.addRule(i, PluginManager.getInstance(pluginId).getSkinManager().antiGetIdentifier(rules[i]));
				}
			}

			// getRule(int) needs API 23. After mapping, a qualifying RIGHT_OF or LEFT_OF target is
			// also written to END_OF or START_OF, so the start/end rules name the same anchor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (layoutParams.getRule(RelativeLayout.RIGHT_OF)>>24>=0x7E ) {
					layoutParams.addRule(RelativeLayout.END_OF, layoutParams.getRule(RelativeLayout.RIGHT_OF));
				}
				if (layoutParams.getRule(RelativeLayout.LEFT_OF)>>24>=0x7E ) {
					layoutParams.addRule(RelativeLayout.START_OF, layoutParams.getRule(RelativeLayout.LEFT_OF));
				}
			}

			// Setting the params back requests a new layout with the changed rules.
			view.setLayoutParams(layoutParams);
		}
	}

	public static void updateConstraintLayoutLayoutParams(View view,String pluginId) {

	}

	public static int updateConstraintLayoutLayoutParamsId(int id,String pluginId) {
		// An id whose top byte is below 0x7E, or a negative id, is returned unchanged.
		if (id>>24>=0x7E ) {
			return PluginManager.getInstance(pluginId).getSkinManager().antiGetIdentifier(id);
		}
		return id;
	}

	public static void setBackground(View v, Drawable d) {
		// setBackground exists from API 16, and earlier versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(d);
		} else {
			v.setBackground(d);
		}
	}

	public static void setImageViewSrc(View v, Drawable d) {
		if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(d);
		}
	}

	public static void setBottomDrawable(View v, Drawable d) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;

			// Compound drawable slots are 0 left, 1 top, 2 right and 3 bottom, and the setters
			// below differ only in the slot they replace. The new drawable takes the bounds of the
			// one it replaces, because setCompoundDrawables does not size it. The slot must
			// already hold a drawable, or getBounds is called on null and throws
			// NullPointerException.
			d.setBounds(tv.getCompoundDrawables()[3].getBounds());
			tv.setCompoundDrawables(tv.getCompoundDrawables()[0], tv.getCompoundDrawables()[1], tv.getCompoundDrawables()[2], d);
		}
	}

	public static void setTopDrawable(View v, Drawable d) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;

			d.setBounds(tv.getCompoundDrawables()[1].getBounds());
			tv.setCompoundDrawables(tv.getCompoundDrawables()[0], d, tv.getCompoundDrawables()[2], tv.getCompoundDrawables()[3]);
		}
	}

	public static void setRightDrawable(View v, Drawable d) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;

			d.setBounds(tv.getCompoundDrawables()[2].getBounds());
			tv.setCompoundDrawables(tv.getCompoundDrawables()[0], tv.getCompoundDrawables()[1], d, tv.getCompoundDrawables()[3]);
		}
	}

	public static void setLeftDrawable(View v, Drawable d) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;

			d.setBounds(tv.getCompoundDrawables()[0].getBounds());
			tv.setCompoundDrawables(d, tv.getCompoundDrawables()[1], tv.getCompoundDrawables()[2], tv.getCompoundDrawables()[3]);
		}
	}

	public static void setPopupBackground(View v, Drawable d) {
		if (v instanceof AutoCompleteTextView) {
			((AutoCompleteTextView) v).setDropDownBackgroundDrawable(d);
		}
	}



	public static void setTextColor(View v, ColorStateList csl) {
		if (v instanceof TextView && csl != null) {
			((TextView) v).setTextColor(csl);
		}
	}

	public static void setTextColor(View v, int color) {
		if (v instanceof TextView) {
			((TextView) v).setTextColor(color);
		}
	}

	public static void setHintTextColor(View v, int color) {
		if (v instanceof EditText) {
			((EditText) v).setHintTextColor(color);
		}
	}

	public static void setLinkTextColor(View v, int color) {
		if (v instanceof TextView) {
			((TextView) v).setLinkTextColor(color);
		}
	}

	public static void setLinkTextColor(View v, ColorStateList csl) {
		if (v instanceof TextView && csl != null) {
			((TextView) v).setLinkTextColor(csl);
		}
	}

	public static void setDivider(View v, Drawable d) {
		// The divider height is fixed at 1 pixel after the drawable is set, because setDivider
		// changes the height to the drawable's intrinsic height.
		if (v instanceof ListView) {
			((ListView) v).setDivider(d);

			((ListView) v).setDividerHeight(1);
		}
	}

	/**
	 * d is in raw pixels, so 24 gives 24px on every screen density.
	 */
	public static void setTextSize(View v, int d) {
		if (v instanceof TextView) {
			((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, d);
		}
	}

	/**
	 * 是否保持切皮肤的配置,可根据需要设置，默认是否
	 */
	public static void saveForceShutdownSkin(Context context, boolean switchFlag) {
		try {
			// Stored in the NGPLUGIN preferences with commit(), which writes synchronously. On
			// failure the exception is logged and the flag is not saved.
			context.getSharedPreferences("NGPLUGIN", Context.MODE_PRIVATE).edit().putBoolean("NGPLUGIN_1.5.3-force_switch_skin", switchFlag).commit();
		} catch (Exception e) {
			PluginLogger.logStackTrace(e);
		}
	}

	/**
	 * 是否保持切皮肤的配置,可根据需要设置，默认是否
	 */
	public static boolean getForceShutdownSkin(Context context) {
		try {
			// Defaults to false when the flag was never saved or reading it fails.
			return context.getSharedPreferences("NGPLUGIN", Context.MODE_PRIVATE).getBoolean("NGPLUGIN_1.5.3-force_switch_skin",false);
		} catch (Exception e) {
			PluginLogger.logStackTrace(e);
		}
		return false;
	}

	/*---------------------------trimMemory-----------------------------------------*/

	/** assist skin or language traceTrimLevel **/
	private static final long FREE_HEAP_FOR_SKIN = 40_960l * 1024l; // 40MB
	private static final long MAX_HEAP_FOR_SKIN = 92_160l * 1024L; // 90MB
	/**
	 * The trim levels are separate bit values, but shouldTrimMemory compares with ==. So a
	 * combined value such as 0x03 matches no level and gives false.
	 */
	public static final int TRIM_MEMORY_SKIN = 0x01;

	/** assist Activity background traceTrimLevel **/
	private static final long FREE_HEAP_FOR_ASSIST_BACKGROUND_ACTIVITY = 20_480l * 1024l; // 20MB
	public static final int TRIM_MEMORY_ASSIST_BACKGROUND_ACTIVITY = 0x02;

	/** assist View background traceTrimLevel **/
	private static final long FREE_HEAP_FOR_ASSIST_BACKGROUND_VIEW = 15_360l * 1024l; // 15MB
	public static final int TRIM_MEMORY_ASSIST_BACKGROUND_VIEW = 0x04;

	/** assist Shadow traceTrimLevel **/
	private static final long FREE_HEAP_FOR_SHADOW = 10_240l * 1024l; // 10MB
	public static final int TRIM_MEMORY_SHADOW = 0x08;
	public static boolean shouldTrimMemory(int trimLevel) {
		//Android O及以上直接返回false，不做trim
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return false;
		}

		try {
			Runtime runtime = Runtime.getRuntime();
			// Available heap is the room left to grow plus the free space in the current heap. For
			// example, max 128MB, total 60MB and free 10MB gives 128 + 10 - 60 = 78MB.
			long availableMemory = runtime.maxMemory() + runtime.freeMemory() - runtime.totalMemory();
			new StringBuilder().append("TrimLevel @").append(trimLevel).append(", availableMemory = ").append(availableMemory).append(", maxMemory = ").append(runtime.maxMemory());

			// For the skin level, a heap cap under 90MB asks for a trim whatever the free space.
			// In the example above, the 128MB cap and 78MB available are both above their limits,
			// so the result is false.
			if (TRIM_MEMORY_SKIN == trimLevel) {
				return runtime.maxMemory() < MAX_HEAP_FOR_SKIN || availableMemory < FREE_HEAP_FOR_SKIN;
			} else if (TRIM_MEMORY_ASSIST_BACKGROUND_ACTIVITY == trimLevel) {
				return availableMemory < FREE_HEAP_FOR_ASSIST_BACKGROUND_ACTIVITY;
			} else if (TRIM_MEMORY_ASSIST_BACKGROUND_VIEW == trimLevel) {
				return availableMemory < FREE_HEAP_FOR_ASSIST_BACKGROUND_VIEW;
			} else if (TRIM_MEMORY_SHADOW == trimLevel) {
				return availableMemory < FREE_HEAP_FOR_SHADOW;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Any other level, or any Throwable, yields false.
		return false;
	}


	/**
	 * Returns the entry name of id in the skin resources, used as the TextCache key. Any lookup
	 * failure gives an empty string.
	 */
	private static String getResName(int id,String pluginId) {
		 {
			 try {
				 return PluginManager.getInstance(pluginId).getSkinManager().getResources().getResourceEntryName(id);
			 } catch (Exception e) {
				return "";
			 }
		}
	}

}
