/*
 * Routes tracking events from the game to a set of ad and analytics SDK bridge classes through
 * reflection, and reports most of them as JSON through an HTTPQueue. init stores the context,
 * reads a base config asset into the string table propDict, then finds which bridge classes are
 * present. It takes them from the ntadvert_data asset list or, failing that, from every class in
 * the app's dex file. initClass registers each match in adSdkMap under a channel name equal to one
 * of the public handler methods, loads that channel's config asset and sends it INIT. Later
 * trackEvent calls find the handler by channel name, pass it the stored class name, and may post a
 * record through post2SDC.
 */
package com.netease.advertSdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.base.utils.StrUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdvertMgr
{
	/**
	 * Returned unchanged by getAdvertSDKVersion; nothing else in this class reads it.
	 */
	private static final String SDK_VERSION = "1.1.5";

	private static final String InMobiAnalytics = "com.inmobi.analytics.InMobiAnalytics";
	
	private static final String AD_SDK_PREFFIX = "com.netease.advertSdk.";
	
	private static final String TAG = "AdvertMgr";

	/**
	 * Charset used to turn raw asset bytes into strings in every config reader.
	 */
	private static final String HTTP_UTF8 = "UTF-8";

	/**
	 * Fallback upload targets for post2SDC, used only when SdkMgr supplies no SDC_DEVICE_INFO_URL;
	 * the EB property chooses between the two.
	 */
	private static final String SDC_OVERSEA_UPLOAD_URL = "https://upload-oversea.example";
	private static final String SDC_INNER_UPLOAD_URL = "https://upload-inner.example";

	/**
	 * Set on every init call, including repeated ones, and used by all handlers; several handlers
	 * cast it to Activity, so for those channels init must be given an Activity.
	 */
	protected Context myCtx;
	
	//配置
	private Hashtable<String,String> propDict = new Hashtable<String,String>();
	/**
	 * Stored by setChannel and returned by getChannel only; invokeEvent routes by its own channel
	 * argument, not by this field.
	 */
	private String channel;
	
	/**
	 * Becomes true after the first init so the queue setup, config reading and platform scan run
	 * once; later calls only replace myCtx.
	 */
	private boolean hasInit = false;
	
	/**
	 * Channel name to bridge class name. Each key must equal a public handler method name of this
	 * class, because invokeEvent and invokeEventAll look the method up by that name; the value is
	 * passed back to the handler as className.
	 */
	private Map<String, String> adSdkMap = new HashMap<String, String>();
	
	/**
	 * Eagerly created singleton, so propDict and adSdkMap are shared by every caller of getInst.
	 */
	private static final AdvertMgr inst = new AdvertMgr();
	public static AdvertMgr getInst(){return inst;}
	
	/**
	 * Given to the HTTPQueue in init; it ignores both strings and returns false for every result.
	 */
	private HTTPCallback httpCallback = new HTTPCallback()
	{
		
		@Override
		public boolean processResult(String str, String str2)
		{
			return false;
		}
	};

	/**
	 * Private so getInst is the only way to obtain an instance.
	 */
	private AdvertMgr()
	{
	}
	
	/**
	 * Entry point that must run before any trackEvent call, since adSdkMap is filled only here
	 * (through checkCurrentPlatform) and handlers rely on myCtx.
	 */
	public void init(Context ctx)
	{
		UniSdkUtils.d(TAG, "init");
		this.myCtx = ctx;
		if(!hasInit)
		{
			// The queue is set up before any INIT record can be posted by initClass, and
			// checkResend is asked for right after setup.
			HTTPQueue.getInstance(TAG).init(myCtx, httpCallback);
			HTTPQueue.getInstance(TAG).checkResend();
			
			ModulesManager.getInst().init(myCtx);

			// The base config must be read first so that EB is known before initClass posts INIT
			// records through post2SDC.
			readLibraryConfig();
			// Registers and initialises every detected bridge; each one also reads its own config
			// asset into propDict.
			checkCurrentPlatform(this.myCtx);
		}
		else
		{
			UniSdkUtils.d(TAG, "init again");
		}
		// Set after the branch, so a second call still logs "init again" and skips all setup.
		hasInit = true;
	}
	
	/**
	 * 读取本地库配置（ntunisdk_config / ntunisdk.cfg）
	 */
	private void readLibraryConfig()
	{
		// Reads the base library config asset, trying ntunisdk_config first and then ntunisdk.cfg,
		// and stores only its EB value, without validation, in propDict. A missing file, a
		// zero-length file or unparsable JSON leaves propDict unchanged.
		String fileResult = null;
		String fileName = "ntunisdk_config";
	    AssetManager am = myCtx.getAssets();
	    InputStream is = null;
	    
	    // The first open failing is expected, so the exception is swallowed and is null marks that
	    // the second name should be tried.
	    try
	    {
		    is = am.open(fileName,AssetManager.ACCESS_BUFFER);
	    }catch(Exception ex){
	    	UniSdkUtils.d(TAG, "fail to read " + fileName + ", try ntunisdk.cfg");
	    	is = null;
	    }
	    
	    try
	    {
	    	// Reached with is null only after the first name failed; if ntunisdk.cfg is also
	    	// missing, am.open throws and the IOException branch below logs it.
	    	if(is == null)
	    	{
		    	fileName = "ntunisdk.cfg";
		    	is = am.open(fileName,AssetManager.ACCESS_BUFFER);
	    	}
	    	
			if(is == null)
			{
		    	UniSdkUtils.d(TAG,  "ntunisdk_config/ntunisdk.cfg null" );
		    	return;
			}else
			{
			    // available() is taken as the whole asset size and a single read fills the buffer;
			    // a zero size returns early, and the finally block still closes the stream.
			    int lenght = is.available();
			    if(lenght==0)
			    {
					return;
			    }
			    byte[]  buffer = new byte[lenght];
			    is.read(buffer);
			    fileResult = new String(buffer, HTTP_UTF8);
			}
		}catch (IOException e)
		{
			UniSdkUtils.d(TAG,  "ntunisdk_config/ntunisdk.cfg config not found");
		}finally {
	        if(is != null) {
	            try {
	                is.close();
	            }
	            catch(IOException e) {}
	        }
		}
	    
		// fileResult stays null after a read failure or an empty file, so parsing is skipped;
		// fileName at this point names the last file tried.
		if(fileResult == null)
		{
	    	UniSdkUtils.d(TAG,  fileName + " is null"  );
			return;
		}
		
		if(null != fileResult){
			UniSdkUtils.d(TAG, fileResult);
			// Full-width colons and curly quotes break JSON syntax, so their presence is logged as
			// an error before parsing, but parsing still goes ahead.
			if(fileResult.contains("：") || fileResult.contains("“") || fileResult.contains("”")){
				UniSdkUtils.e(TAG, fileName + "包含中文特殊字符");
			}
		}
		JSONTokener jts=new JSONTokener(fileResult);
		JSONObject jo;
		try {
			// The top-level JSON value is cast to JSONObject; a parse failure is only logged and
			// leaves propDict untouched.
			jo =(JSONObject) jts.nextValue();
			doConfigVal(jo, "EB", false);
		} catch (JSONException e) {
			UniSdkUtils.d(TAG,  "ntunisdk_config/ntunisdk.cfg config parse to json error" );
		}
	}
	
	/**
	 * Shorthand that copies a key with validation turned on; most keys in readConfig go through
	 * here.
	 */
	protected void doConfigVal(JSONObject jo, String key)
	{
		doConfigVal(jo, key, true);
	}

	/**
	 * Copies one string value from jo into propDict, optionally passing it through
	 * StrUtil.validate first. A missing key returns at once, so an existing property keeps its
	 * value rather than being cleared.
	 */
	protected void doConfigVal(JSONObject jo, String key, boolean validate)
	{
	   if(!jo.has(key))
	   {
		   return;
	   }
	   
	   String val = null;
	   try {
		// getString also converts non-string JSON values such as numbers to text; a JSONException
		// is turned into null so the key is skipped.
		val = jo.getString(key);
		} catch (JSONException e) {
			val = null;
	    }
	   
	   if(val != null)
	   {
		   if(validate)
		   {
			   val = StrUtil.validate(val);
		   }
		   
		   // Later config files overwrite earlier values for the same key, because every reader
		   // stores into the one shared propDict.
		   setPropStr(key, val);
	   }
	}
	
	/**
	 * Reads one JSON config asset, Base64-decoding it first when StrUtil.isBase64 says so, and
	 * copies a fixed list of known keys into propDict. Returns false only when the asset cannot be
	 * opened or read, or is empty. It returns true even if the JSON fails to parse, and initClass
	 * relies on that return to choose between the admob and inmobi variants.
	 */
	public boolean readConfig(String fileName)
	{
		UniSdkUtils.d(TAG, "readConfig");
		UniSdkUtils.d(TAG, "fileName=" + fileName);
		String fileResult = null;
		
	    try
	    {
	        AssetManager am = myCtx.getAssets();
	        // The stream is not closed on this path; an open failure, such as a missing asset,
	        // goes to the IOException branch and returns false.
	        InputStream is = am.open(fileName,AssetManager.ACCESS_BUFFER);
	        int lenght = is.available();
			if(lenght==0)
			{
				UniSdkUtils.w(TAG, fileName + " is empty");
				return false;
			}
			byte[]  buffer = new byte[lenght];
	        is.read(buffer);
	        fileResult = new String(buffer, HTTP_UTF8);
	    }catch (IOException e)
	    {
	        UniSdkUtils.d(TAG, fileName + " read exception");
	        return false;
	    }
		
		if(TextUtils.isEmpty(fileResult))
		{
	    	UniSdkUtils.d(TAG,  fileName + " is empty"  );
			return false;
		}
	    
		try{
			// Decoding failures are printed and ignored, so fileResult keeps the raw text and is
			// parsed as plain JSON.
			if(StrUtil.isBase64(fileResult))
			{
				byte[] b = Base64.decode(fileResult, Base64.DEFAULT);
				fileResult = new String(b,"UTF-8");
			}
		}catch(Exception e)
		{
			e.printStackTrace();
	    }
		
		// Same full-width punctuation check as the base config reader; it only logs.
		if(fileResult.contains("：") || fileResult.contains("“") || fileResult.contains("”")){
			UniSdkUtils.e(TAG, fileName + "包含中文特殊字符");
		}
		JSONTokener jts=new JSONTokener(fileResult);
		JSONObject jo;
		
	    try
	    {
	        jo =(JSONObject)jts.nextValue();
	        
	        // UNISDK_SERVER_KEY is copied without validation and handed to StrUtil.setKey before
	        // any other key, so every later doConfigVal call that validates runs after the key is
	        // set.
	        doConfigVal(jo, "UNISDK_SERVER_KEY", false);
	        StrUtil.setKey(getPropStr("UNISDK_SERVER_KEY"));
	        
	        // Each remaining key is optional; keys missing from this asset keep whatever value an
	        // earlier asset stored.
	        doConfigVal(jo, "PINYOU_PARAM_A");
	        doConfigVal(jo, "PINYOU_CONVERSION_TYPE");
		    // ZYZ config
	        doConfigVal(jo, "ZYZ_SID");
		    doConfigVal(jo, "FACEBOOK_APPID");
		    doConfigVal(jo, "CHARTBOOST_APPID");
		    doConfigVal(jo, "CHARTBOOST_APP_SIGNATURE");
		    doConfigVal(jo, "APPSFLYER_DEV_KEY");
		    doConfigVal(jo, "APPSFLYER_CURRENCY_CODE");
		    doConfigVal(jo, "INMOBI_PROPERTY_ID");
		    doConfigVal(jo, "INMOBI_DEBUG_MODE");
		    doConfigVal(jo, "INMOBI2_PROPERTY_ID");
		    doConfigVal(jo, "ADVERTISER_APPID");
		    doConfigVal(jo, "APPANG_KEY");
		    doConfigVal(jo, "CASHSLIDER_APPID");
		    doConfigVal(jo, "PARTYTRACK_APPID");
		    doConfigVal(jo, "PARTYTRACK_APPKEY");
		    doConfigVal(jo, "VPON_GOAL_ID");
		    doConfigVal(jo, "GOOGLE_ANALYTICS_CONFIG_XML");
		    doConfigVal(jo, "GOOGLE_ANALYTICS_TRACKING_ID");
			doConfigVal(jo, "ADBERT_GAMEID");
			doConfigVal(jo, "ADBERT_APPLYID");
			doConfigVal(jo, "NANIGANS_APP_ID");
			doConfigVal(jo, "NANIGANS_DEBUG_MODE");
			doConfigVal(jo, "NANIGANS_FB_APP_ID");
			doConfigVal(jo, "ADMOB_CONVERSION_ID");
			
			doConfigVal(jo, "MAT_ADVERTISER_ID");
			doConfigVal(jo, "MAT_CONVERSION_KEY");
			doConfigVal(jo, "ADJUST_APP_TOKEN");
			doConfigVal(jo, "ADJUST_DEBUG_MODE");
			doConfigVal(jo, "SINGULAR_API_KEY");
			doConfigVal(jo, "SINGULAR_SECRET_KEY");
			doConfigVal(jo, "SEGMENT_WRITE_KEY");
			
			// These event-named keys are stored like any other property; no handler in this class
			// reads them back.
			doConfigVal(jo, "OPEN_SESSION");
			doConfigVal(jo, "INSTALL");
			doConfigVal(jo, "REGISTRATION");
			doConfigVal(jo, "LAUNCH");
			doConfigVal(jo, "DEBUG_MODE");
	    } catch (JSONException e) {
			UniSdkUtils.d(TAG,  fileName + " config parse to json error" );
	    }
	    // True even when parsing failed above, because only a read failure counts as a missing
	    // config.
	    return true;
	}

	/**
	 * Same steps and key list as readConfig(String), but it opens the asset through the given ctx
	 * instead of myCtx, so it can run before init has set myCtx.
	 */
	public boolean readConfig(Context ctx, String fileName)
	{
		UniSdkUtils.d(TAG, "readConfig");
		UniSdkUtils.d(TAG, "fileName=" + fileName);
		String fileResult = null;
		
	    try
	    {
	        AssetManager am = ctx.getAssets();
	        InputStream is = am.open(fileName,AssetManager.ACCESS_BUFFER);
	        int lenght = is.available();
			if(lenght==0)
			{
				UniSdkUtils.w(TAG, fileName + " is empty");
				return false;
			}
			byte[]  buffer = new byte[lenght];
	        is.read(buffer);
	        fileResult = new String(buffer, HTTP_UTF8);
	    }catch (IOException e)
	    {
	        UniSdkUtils.d(TAG, fileName + " read exception");
	        return false;
	    }
		
		if(TextUtils.isEmpty(fileResult))
		{
	    	UniSdkUtils.d(TAG,  fileName + " is empty"  );
			return false;
		}
	    
		try{
			if(StrUtil.isBase64(fileResult))
			{
				byte[] b = Base64.decode(fileResult, Base64.DEFAULT);
				fileResult = new String(b,"UTF-8");
			}
		}catch(Exception e)
		{
			e.printStackTrace();
	    }

		if(fileResult.contains("：") || fileResult.contains("“") || fileResult.contains("”")){
			UniSdkUtils.e(TAG, fileName + "包含中文特殊字符");
		}
		JSONTokener jts=new JSONTokener(fileResult);
		JSONObject jo;
		
	    try
	    {
	        jo =(JSONObject)jts.nextValue();
	        
	        doConfigVal(jo, "UNISDK_SERVER_KEY", false);
	        StrUtil.setKey(getPropStr("UNISDK_SERVER_KEY"));
	        
	        doConfigVal(jo, "PINYOU_PARAM_A");
	        doConfigVal(jo, "PINYOU_CONVERSION_TYPE");
		    // ZYZ config
	        doConfigVal(jo, "ZYZ_SID");
		    doConfigVal(jo, "FACEBOOK_APPID");
		    doConfigVal(jo, "CHARTBOOST_APPID");
		    doConfigVal(jo, "CHARTBOOST_APP_SIGNATURE");
		    doConfigVal(jo, "APPSFLYER_DEV_KEY");
		    doConfigVal(jo, "APPSFLYER_CURRENCY_CODE");
		    doConfigVal(jo, "INMOBI_PROPERTY_ID");
		    doConfigVal(jo, "INMOBI_DEBUG_MODE");
		    doConfigVal(jo, "INMOBI2_PROPERTY_ID");
		    doConfigVal(jo, "ADVERTISER_APPID");
		    doConfigVal(jo, "APPANG_KEY");
		    doConfigVal(jo, "CASHSLIDER_APPID");
		    doConfigVal(jo, "PARTYTRACK_APPID");
		    doConfigVal(jo, "PARTYTRACK_APPKEY");
		    doConfigVal(jo, "VPON_GOAL_ID");
		    doConfigVal(jo, "GOOGLE_ANALYTICS_CONFIG_XML");
		    doConfigVal(jo, "GOOGLE_ANALYTICS_TRACKING_ID");
			doConfigVal(jo, "ADBERT_GAMEID");
			doConfigVal(jo, "ADBERT_APPLYID");
			doConfigVal(jo, "NANIGANS_APP_ID");
			doConfigVal(jo, "NANIGANS_DEBUG_MODE");
			doConfigVal(jo, "NANIGANS_FB_APP_ID");
			doConfigVal(jo, "ADMOB_CONVERSION_ID");
			doConfigVal(jo, "MAT_ADVERTISER_ID");
			doConfigVal(jo, "MAT_CONVERSION_KEY");
			doConfigVal(jo, "ADJUST_APP_TOKEN");
			doConfigVal(jo, "ADJUST_DEBUG_MODE");
			doConfigVal(jo, "SINGULAR_API_KEY");
			doConfigVal(jo, "SINGULAR_SECRET_KEY");
			doConfigVal(jo, "SEGMENT_WRITE_KEY");
			
			doConfigVal(jo, "OPEN_SESSION");
			doConfigVal(jo, "INSTALL");
			doConfigVal(jo, "REGISTRATION");
			doConfigVal(jo, "LAUNCH");
			doConfigVal(jo, "DEBUG_MODE");
	    } catch (JSONException e) {
			UniSdkUtils.d(TAG,  fileName + " config parse to json error" );
	    }
	    return true;
	}
	
	/**
	 * Looks up a config value; an absent key gives null. Hashtable does not accept a null key, so
	 * a null key throws NullPointerException here.
	 */
	public String getPropStr(String key)
	{
		if(propDict.containsKey(key)){
			return propDict.get(key);
		}else
		{
			return null;
		}
	}
	
	/**
	 * Hashtable cannot hold null values, so a null val removes the key instead, which makes
	 * getPropStr return null for it afterwards.
	 */
	public void setPropStr(String key, String val){
		if(val == null)
		{
			propDict.remove(key);
		}else
		{
			propDict.put(key, val);
		}
	}
	
	public String getChannel()
	{
		return channel;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}
	
	/**
	 * 发送初始化数据
	 */
	private void postInitData(String channel)
	{
		// Builds and queues the INIT record for one channel. For channel "adjust" the source
		// becomes "adjustlog". putOpt leaves out a null device id, while put with a null JF_GAMEID
		// drops that key under Android's org.json.
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", "INIT");
			jo.put("project", "unisdk");
			jo.put("source", channel+"log");
			jo.put("eventName", "INIT");
			jo.putOpt("unisdk_deviceid", getPropStr("UNISDK_DEVICE_ID"));
			jo.put("game_project", getPropStr("JF_GAMEID"));
			// post2SDC only queues the record; a JSONException while building it is printed and
			// nothing is sent.
			post2SDC(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches one class name case-insensitively against the known bridge classes. On a match it
	 * registers the channel in adSdkMap, loads that channel's config asset, sends INIT to the
	 * handler and posts an INIT record. Unknown names return silently, which matters because the
	 * dex scan passes every class in the app through here.
	 */
	private void initClass(String str)
	{
		if("com.ipinyou.sdk.ad.factories.AdConversionFactory".equalsIgnoreCase(str))
		{
			// This branch sends no INIT to pinyou, so its createAdConversion call runs only if
			// pinyou is later called with INIT by name.
			adSdkMap.put("pinyou", str);
			// The config is read before the handler's INIT so that getPropStr inside the handler
			// sees this channel's keys.
			readConfig("pinyou_data");
			postInitData("pinyou");
		}else if("com.optaim.receiver.AppInstallReceiver".equalsIgnoreCase(str)){
			adSdkMap.put("zyz", str);
			readConfig("zyz_data");
			zyz(str, "INIT", "", null);
			postInitData("zyz");
		}else if("com.netease.advertSdk.SdkFacebook".equalsIgnoreCase(str))
		{
			adSdkMap.put("facebook", str);
			readConfig("facebook_data");
			facebook(str, "INIT", "", null);
			postInitData("facebook");
		}else if("com.netease.advertSdk.SdkAppsflyer".equalsIgnoreCase(str))
		{
			adSdkMap.put("appsflyer", str);
			readConfig("appsflyer_data");
			appsflyer(str, "INIT", "", null);
			postInitData("appsflyer");
		}else if("com.netease.advertSdk.SdkAdjust".equalsIgnoreCase(str))
		{
			adSdkMap.put("adjust", str);
			readConfig("adjust_data");
			adjust(str, "INIT", "", null);
			postInitData("adjust");
		}else if("com.netease.advertSdk.SdkSingular".equalsIgnoreCase(str))
		{
			adSdkMap.put("singular", str);
			readConfig("singular_data");
			singular(str, "INIT", "", null);
			postInitData("singular");
		}else if("com.netease.advertSdk.SdkSegment".equalsIgnoreCase(str))
		{
			adSdkMap.put("segment", str);
			readConfig("segment_data");
			segment(str, "INIT", "", null);
			postInitData("segment");
		}else if("com.chartboost.sdk.Chartboost".equalsIgnoreCase(str))
		{
			adSdkMap.put("chartboost", str);
			readConfig("chartboost_data");
			chartboost(str, "INIT", "", null);
			postInitData("chartboost");
		}else if("com.netease.advertSdk.SdkAdmob".equalsIgnoreCase(str))
		{
			// Chooses the channel from which asset exists: a readable, non-empty admob_ad_data
			// registers admob_ad, otherwise admob_data is read and admob is registered. Both
			// handlers take the same ADMOB_CONVERSION_ID key.
			if(readConfig("admob_ad_data"))
			{
				adSdkMap.put("admob_ad", str);
				admob_ad(str, "INIT", "", null);
				postInitData("admob_ad");
			}else
			{
				readConfig("admob_data");
				adSdkMap.put("admob", str);
				admob(str, "INIT", "", null);
				postInitData("admob");
			}
			
		}else if("com.netease.advertSdk.SdkInmobi".equalsIgnoreCase(str)){
			// Same variant choice as the admob branch: a readable inmobi_ad_data selects
			// inmobi_ad, otherwise inmobi_data and the inmobi channel are used.
			if(readConfig("inmobi_ad_data"))
			{
				adSdkMap.put("inmobi_ad", str);
				inmobi_ad(str, "INIT", "", null);
				postInitData("inmobi_ad");
			}else
			{
				adSdkMap.put("inmobi", str);
				readConfig("inmobi_data");
				inmobi(str, "INIT", "", null);
				postInitData("inmobi");
			}
		}else if("com.mobvista.Tracker".equalsIgnoreCase(str))
		{
			adSdkMap.put("advertiser", str);
			readConfig("advertiser_data");
			advertiser(str, "INIT", "", null);
			postInitData("advertiser");
		}else if("com.nextapps.nasrun.NASRun".equalsIgnoreCase(str))
		{
			adSdkMap.put("appang", str);
			readConfig("appang_data");
			appang(str, "INIT", "", null);
			postInitData("appang");
		}else if("kr.co.cashslide.Cashslide".equalsIgnoreCase(str))
		{
			adSdkMap.put("cashslide", str);
			readConfig("cashslide_data");
			cashslide(str, "INIT", "", null);
			postInitData("cashslide");
		}else if("it.partytrack.sdk.Track".equalsIgnoreCase(str))
		{
			UniSdkUtils.d(TAG, "AdvertMgr [initClass] str=" + str);
			adSdkMap.put("partytrack", str);
			readConfig("partytrack_data");
			partytrack(str, "INIT", "", null);
			postInitData("partytrack");
		}else if("com.netease.advertSdk.VponAdvert".equalsIgnoreCase(str)){
			adSdkMap.put("vpon", str);
			readConfig("vpon_data");
			vpon(str, "INIT", "", null);
			postInitData("vpon");
		}else if("com.netease.advertSdk.SdkGoogleAnalytics".equalsIgnoreCase(str)){
			adSdkMap.put("google_analytics", str);
			readConfig("google_analytics_data");
			google_analytics(str, "INIT", "", null);
			postInitData("google_analytics");
		}else if("com.adbert.AdbertTrace".equalsIgnoreCase(str)){
			adSdkMap.put("adbert", str);
			readConfig("adbert_data");
			adbert(str, "INIT", "", null);
			postInitData("adbert");
		}else if("com.netease.advertSdk.SdkNanigans".equalsIgnoreCase(str)){
			adSdkMap.put("nanigans", str);
			readConfig("nanigans_data");
			nanigans(str, "INIT", "", null);
			postInitData("nanigans");
		}else if("com.netease.advertSdk.SdkMAT".equalsIgnoreCase(str)){
			adSdkMap.put("mat", str);
			readConfig("mat_data");
			mat(str, "INIT", "", null);
			postInitData("mat");
		}else if("com.netease.advertSdk.SdkFirebase".equalsIgnoreCase(str)){
			adSdkMap.put("firebase", str);
			readConfig("firebase_data");
			firebase(str, "INIT", "", null);
			postInitData("firebase");
		}else if("com.netease.advertSdk.Sdkmetaps".equalsIgnoreCase(str)){
			// This channel reads no config asset and posts no INIT record; only the handler's INIT
			// is sent.
			adSdkMap.put("metaps", str);
			metaps(str, "INIT", "", null);
		}else
		{
			// Returning here keeps the two log lines below for matched classes only, so the dex
			// scan does not log every class.
			return;
		}
		UniSdkUtils.d(TAG, "initClass");
		UniSdkUtils.d(TAG, "class name:"+str);
	}
	
	/**
	 * Finds the bridge classes to register. If the ntadvert_data asset has content, its
	 * semicolon-separated class names are the only ones tried; otherwise every class name in the
	 * installed APK's dex file is passed to initClass, which ignores all but exact matches.
	 */
	private void checkCurrentPlatform(Context ctx)
	{
		
		UniSdkUtils.d(TAG, "checkCurrentPlatform");
		String fileResult = null;
		
	    try
	    {
	        AssetManager am = ctx.getAssets();
	        // The stream is not closed on this path; if the asset is missing, fileResult stays
	        // null and the dex scan below runs.
	        InputStream is = am.open("ntadvert_data",AssetManager.ACCESS_BUFFER);
	        int lenght = is.available();
			// An empty asset is only logged; a zero-length buffer gives an empty string, which the
			// length check below treats the same as a missing file.
			if(lenght==0)
			{
				UniSdkUtils.d(TAG, "ntadvert_data empty");
			}
			byte[]  buffer = new byte[lenght];
	        is.read(buffer);
	        fileResult = new String(buffer, HTTP_UTF8);
	    }catch (IOException e)
	    {
	        UniSdkUtils.d(TAG, "ntadvert_data config not found");
	    }
	    
		if(fileResult != null && fileResult.length() > 0){
			UniSdkUtils.d(TAG, "ntadvert_data:"+fileResult);
			// For a value "A; B;" split gives "A" and " B" (Java drops the trailing empty piece),
			// and trim turns them into "A" and "B". Surrounding whitespace and line breaks around
			// names are removed this way.
			String [] strAry = fileResult.split(";");
			int len = strAry.length;
			for(int i=0; i < len; i++){
				String str = strAry[i].trim();
				initClass(str);
			}
			// Returning here stops the dex scan, so classes left out of ntadvert_data are never
			// registered even if they are packaged.
			return;
		}
		
	    UniSdkUtils.d(TAG, "read class from dex" );
	    String sourceDir = null;
	    PackageManager pm = ctx.getPackageManager();
	    DexFile dexFile = null;
        Enumeration<String> entries;
        
	    try{
	        // Opens the APK at applicationInfo.sourceDir as a DexFile; any Throwable, including
	        // errors from the platform, stops discovery with an empty adSdkMap.
	        PackageInfo appInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            
	        sourceDir = appInfo.applicationInfo.sourceDir;
            
            dexFile = new DexFile(sourceDir);
            entries = dexFile.entries();
	    } catch (Throwable e) {
	        e.printStackTrace();
	        return;
	    }
            
	    // Each entry is a fully qualified class name, so only names equal, ignoring case, to one
	    // of initClass's strings register a channel; a large app means many string comparisons
	    // here.
	    while (entries != null && entries.hasMoreElements())
	    {
            initClass(entries.nextElement());
        }
        // The DexFile is closed only when the runtime is API level 14 or higher; on older levels
        // it is left open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
            	dexFile.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
		
		return;
	}

	
	/**
	 * Bridge for the pinyou channel. INIT calls the static createAdConversion(Context, String,
	 * String) with the application context and the two PINYOU_ properties, then calls
	 * noticeToPinyou on the returned object. Every other event is accepted and does nothing.
	 */
	public void pinyou(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "pinyou");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}else
		{
			UniSdkUtils.d(TAG, "bundle=null");
		}
    	try
		{
			// Loads the class first so a missing class ends in ClassNotFoundException before any
			// event logic runs.
			Class.forName(className);
			if("INIT".equals(event))
			{
				Method m = Class.forName(className).getMethod("createAdConversion", Context.class, String.class, String.class);
				
				String param_a = getPropStr("PINYOU_PARAM_A");
				String conversionType = getPropStr("PINYOU_CONVERSION_TYPE");
				Object o = m.invoke(null, myCtx.getApplicationContext(), param_a, conversionType);
				UniSdkUtils.d(TAG, "calling pinyou noticeToPinyou, param_a:"+ param_a + ";conversionType:" + conversionType);
				
				Method method = o.getClass().getMethod("noticeToPinyou");
				method.invoke(o);
			} else if("OPEN_SESSION".equals(event)
					|| "REGISTRATION".equals(event)
					|| "INSTALL".equals(event)
					|| "LAUNCH".equals(event))
			{
			} else if("PURCHASE".equals(event))
			{
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the zyz channel that uses no reflection beyond checking that the class exists.
	 * INIT sends a broadcast intent carrying ZYZ_SID as an extra through myCtx; all other events
	 * do nothing.
	 */
	public void zyz(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "zyz");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}else
		{
			UniSdkUtils.d(TAG, "bundle=null");
		}
    	try
		{
			Class.forName(className);
			if("INIT".equals(event))
			{
				UniSdkUtils.d(TAG, "calling zyz interface, SID:"+getPropStr("ZYZ_SID") );
				
				Intent intent = new Intent("com.optaim.zyzservice.SETUP");
				intent.putExtra("com.optaim.zyzservice.SID", getPropStr("ZYZ_SID"));
				
				myCtx.sendBroadcast(intent);

			} else if("OPEN_SESSION".equals(event)
					|| "REGISTRATION".equals(event)
					|| "INSTALL".equals(event)
					|| "LAUNCH".equals(event))
			{
			}else if("PURCHASE".equals(event))
			{
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the appsflyer channel; every call is a static method on the bridge class. INIT
	 * calls init with the dev key and a currency code; other events go to named handlers. INSTALL
	 * and LAUNCH are ignored, and any unmatched event goes to handleCustomEvent(event, param).
	 */
	public void appsflyer(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "appsflyer");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
    	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				// An empty param at INIT falls back to the APPSFLYER_CURRENCY_CODE property, so
				// trackEvent can override the configured currency.
				if(TextUtils.isEmpty(param))
				{
					param = getPropStr("APPSFLYER_CURRENCY_CODE");
				}
				Method m = classType.getMethod("init", Context.class, String.class, String.class);
				
				String APPSFLYER_DEV_KEY = getPropStr("APPSFLYER_DEV_KEY");
				m.invoke(null, myCtx, APPSFLYER_DEV_KEY, param);

			} else if ("INSTALL".equals(event)
					|| "LAUNCH".equals(event)){
		    	} else if ("ON_PAUSE".equals(event))
	    	{
				classType.getMethod("onPause").invoke(null);
	    	}else if ("ON_RESUME".equals(event))
		    {
				classType.getMethod("onResume").invoke(null);
		    } else if ("OPEN_SESSION".equals(event)){
				classType.getMethod("handleLogin", String.class).invoke(null, param);
			} else if ("REGISTRATION".equals(event))
			{
				classType.getMethod("handleRegister", String.class).invoke(null, param);
			}else if("PURCHASE".equals(event))
			{
				classType.getMethod("handlePurchase", String.class).invoke(null, param);
			}else if("LEVEL".equals(event) 
					|| event.startsWith("LEVE")
					|| event.startsWith("leve")){
				classType.getMethod("handleLevel", String.class).invoke(null, param);
			}else if("AD_SDK_CUSTOM_USERID".equals(event)){
				classType.getMethod("handleCustomerUserId", String.class).invoke(null, param);
			}else if("AD_SDK_DEEP_LINK".equals(event))
			{
				classType.getMethod("handleDeepLink").invoke(null);
			}else
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Bridge for the chartboost channel, mapping lifecycle events to the static methods of the
	 * same names. Every call except onBackPressed passes myCtx cast to Activity, so init must have
	 * been given an Activity. INIT runs startWithAppId and then onCreate, and unlisted events are
	 * ignored.
	 */
	public void chartboost(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "chartboost");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				Method m = classType.getMethod("startWithAppId", Activity.class, String.class, String.class);
				String appId = getPropStr("CHARTBOOST_APPID");
				String appSig = getPropStr("CHARTBOOST_APP_SIGNATURE");
				m.invoke(null, (Activity)myCtx, appId, appSig);
				classType.getMethod("onCreate", Activity.class).invoke(null, (Activity)myCtx);
			}
			else if("ON_START".equals(event))
			{
				classType.getMethod("onStart", Activity.class).invoke(null, (Activity)myCtx);
			}else if("ON_STOP".equals(event))
			{
				classType.getMethod("onStop", Activity.class).invoke(null, (Activity)myCtx);
			}else if("ON_PAUSE".equals(event))
			{
				classType.getMethod("onPause", Activity.class).invoke(null, (Activity)myCtx);
			}else if("ON_RESUME".equals(event))
			{
				classType.getMethod("onResume", Activity.class).invoke(null, (Activity)myCtx);
			}else if("ON_DESTROY".equals(event))
			{
				classType.getMethod("onDestroy", Activity.class).invoke(null, (Activity)myCtx);
			}else if("ON_BACKPRESSED".equals(event))
			{
				classType.getMethod("onBackPressed").invoke(null);
			}
			
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Bridge for the adjust channel. INIT needs ADJUST_APP_TOKEN and returns early without it; the
	 * debug flag is true only for the exact string "1". Session-like events, PURCHASE and LEVEL
	 * are ignored, lifecycle events call the static methods of the same names, and anything else
	 * goes to handleCustomEvent(event, param).
	 */
	public void adjust(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "adjust");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle=" + bundle.toString());
		}
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String appToken = getPropStr("ADJUST_APP_TOKEN");
				if(TextUtils.isEmpty(appToken))
				{
					UniSdkUtils.e(TAG, "appToken is null");
					return;
				}
				// "1" gives true; "true", "0" or a missing key all give false.
				boolean isDebugMode = "1".equals(getPropStr("ADJUST_DEBUG_MODE"))? true : false;
				Method m = classType.getMethod("init", Context.class, String.class, boolean.class);
				m.invoke(null, myCtx, appToken, isDebugMode);
			}else if ("INSTALL".equals(event) 
					|| "REGISTRATION".equals(event) 
					|| "OPEN_SESSION".equals(event) 
					|| "LAUNCH".equals(event)){
		   } else if ("ON_PAUSE".equals(event))
		   {
			   classType.getMethod("onPause").invoke(null);
		   }else if ("ON_RESUME".equals(event))
		   {
			   classType.getMethod("onResume").invoke(null);
		   }else if ("ON_NEWINTENT".equals(event)){
			   classType.getMethod("onNewIntent").invoke(null);
			}else if("PURCHASE".equals(event) || "LEVEL".equals(event))
			{
			}else
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the singular channel. INIT needs both SINGULAR_API_KEY and SINGULAR_SECRET_KEY
	 * and does nothing if either is empty. AD_SDK_CUSTOM_USERID sets the user id, and every other
	 * event, lifecycle ones included, goes to handleCustomEvent.
	 */
	public void singular(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "singular");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String apiKey = getPropStr("SINGULAR_API_KEY");
				String secretKey = getPropStr("SINGULAR_SECRET_KEY");
				if(TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(secretKey))
				{
					UniSdkUtils.e(TAG, "apiKey or secretKey is null");
					return;
				}
				Method m = classType.getMethod("init", Context.class, String.class, String.class);
				 m.invoke(null, myCtx, apiKey, secretKey);
			}else 
			if("AD_SDK_CUSTOM_USERID".equals(event))
			{
				classType.getMethod("handleCustomerUserId", String.class).invoke(null, param);
			}else{
					classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the segment channel, shaped like singular but with one key. INIT needs
	 * SEGMENT_WRITE_KEY; AD_SDK_CUSTOM_USERID calls handleCustomerUserId, and everything else goes
	 * to handleCustomEvent(event, param).
	 */
	public void segment(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "segment");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String apiKey = getPropStr("SEGMENT_WRITE_KEY");
				if(TextUtils.isEmpty(apiKey))
				{
					UniSdkUtils.e(TAG, "writeKey is null");
					return;
				}
				Method m = classType.getMethod("init", Context.class, String.class);
				 m.invoke(null, myCtx, apiKey);
			}else 
			if("AD_SDK_CUSTOM_USERID".equals(event))
			{
				classType.getMethod("handleCustomerUserId", String.class).invoke(null, param);
			}else{
					classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the facebook channel. INIT passes only the context. REGISTRATION and PURCHASE
	 * forward the bundle, LEVEL forwards param, and pause/resume call static lifecycle methods.
	 * OPEN_SESSION, INSTALL and LAUNCH are ignored, and other non-null events go to
	 * logEvent(event, param, bundle).
	 */
	public void facebook(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "facebook");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				Method m = classType.getMethod("init", Context.class);
				m.invoke(null, myCtx);
			} else if("OPEN_SESSION".equals(event)
					|| "INSTALL".equals(event)
					|| "LAUNCH".equals(event))
			{
				
			} else if("REGISTRATION".equals(event)){
				Method m = classType.getMethod("handleRegistration", Bundle.class);
				m.invoke(null, bundle);
			} else if("LEVEL".equals(event))
			{
				Method m = classType.getMethod("handleLevel", String.class);
				m.invoke(null, param);
			}else if("ON_PAUSE".equals(event)){
				classType.getMethod("onPause").invoke(null);
		    	}else if("ON_RESUME".equals(event))
		    	{
				classType.getMethod("onResume").invoke(null);
		    	}else if("PURCHASE".equals(event))
			{
				// param is parsed as the price, so "4.99" sends 4.99; text that is not a number,
				// such as "abc", is ignored and 0.00 is sent.
				double price = 0.00;
				try
				{
					price = Double.parseDouble(param);
				} catch (NumberFormatException e) {
				}
				// The target method is looked up with the boxed Double type, so the bridge must
				// declare handlePurchase(Double, Bundle); the primitive price is autoboxed when
				// invoked.
				Method m = classType.getMethod("handlePurchase", Double.class, Bundle.class);
				m.invoke(null, price, bundle);
			}else
			{
				if(event != null)classType.getMethod("logEvent", String.class, String.class, Bundle.class).invoke(null, event, param, bundle);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the admob channel. INIT needs ADMOB_CONVERSION_ID. OPEN_SESSION and CREATEROLE
	 * forward param and bundle, LEVEL forwards param, and a fixed set of session, lifecycle and
	 * PURCHASE events is ignored. Anything else goes to handleCustomEvent(event, param).
	 */
	public void admob(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "admob");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String conversionId = getPropStr("ADMOB_CONVERSION_ID");
				if(TextUtils.isEmpty(conversionId))
				{
					UniSdkUtils.e(TAG, "conversionId is null");
					return;
				}
				Method m = classType.getMethod("init", Context.class, String.class);
				 m.invoke(null, myCtx, conversionId);
			}
			else if("OPEN_SESSION".equals(event))
			{
				Method m = classType.getMethod("handleLogin", String.class, Bundle.class);
				 m.invoke(null, param, bundle);
			}
			else if("INSTALL".equals(event) 
					|| "LAUNCH".equals(event) 
					|| "REGISTRATION".equals(event)
					|| "ON_PAUSE".equals(event)
		    	|| "ON_RESUME".equals(event)
				|| "PURCHASE".equals(event))
			{
			}
			else if("CREATEROLE".equals(event))
			{
				Method m = classType.getMethod("handleCreateRole", String.class, Bundle.class);
				m.invoke(null, param, bundle);
				
			}else if("LEVEL".equals(event))
			{
				classType.getMethod("handleLevel", String.class).invoke(null, param);
			}else
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the admob_ad channel with the same dispatch and the same ADMOB_CONVERSION_ID key
	 * as admob; initClass registers only one of the two, depending on which config asset exists.
	 */
	public void admob_ad(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "admob_ad");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String conversionId = getPropStr("ADMOB_CONVERSION_ID");
				if(TextUtils.isEmpty(conversionId))
				{
					UniSdkUtils.e(TAG, "conversionId is null");
					return;
				}
				Method m = classType.getMethod("init", Context.class, String.class);
				 m.invoke(null, myCtx, conversionId);
			}
			else if("OPEN_SESSION".equals(event))
			{
				Method m = classType.getMethod("handleLogin", String.class, Bundle.class);
				 m.invoke(null, param, bundle);
			}
			else if("INSTALL".equals(event) 
					|| "LAUNCH".equals(event) 
					|| "REGISTRATION".equals(event)
					|| "ON_PAUSE".equals(event)
		    	|| "ON_RESUME".equals(event)
				|| "PURCHASE".equals(event))
			{
			}
			else if("CREATEROLE".equals(event))
			{
				Method m = classType.getMethod("handleCreateRole", String.class, Bundle.class);
				m.invoke(null, param, bundle);
				
			}else if("LEVEL".equals(event))
			{
				classType.getMethod("handleLevel", String.class).invoke(null, param);
			}else
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Bridge for the inmobi channel. INIT needs INMOBI_PROPERTY_ID and takes a debug flag that is
	 * true only for "1". Session, lifecycle and PURCHASE events are ignored. CREATEROLE is
	 * forwarded to handleCustomEvent with a null param, and any other event with its param.
	 */
	public void inmobi(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "inmobi");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String propertyId = getPropStr("INMOBI_PROPERTY_ID");
				boolean isDebugMode = "1".equals(getPropStr("INMOBI_DEBUG_MODE"))? true : false;
				if(TextUtils.isEmpty(propertyId))
				{
					UniSdkUtils.e(TAG, "PROPERTY_ID为空");
					return;
				}
				Method m = classType.getMethod("init", Context.class, String.class, boolean.class);
				 m.invoke(null, myCtx, propertyId, isDebugMode);
			}
			else if("OPEN_SESSION".equals(event) 
					|| "END_SESSION".equals(event) 
					|| "INSTALL".equals(event) 
					|| "LAUNCH".equals(event) 
					|| "REGISTRATION".equals(event)
					|| "ON_PAUSE".equals(event)
		    	|| "ON_RESUME".equals(event)
				|| "PURCHASE".equals(event)
					)
			{
			}
			else if("CREATEROLE".equals(event))
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, null);
			}else
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the inmobi_ad channel, with the same keys and dispatch as inmobi; initClass picks
	 * one of the two based on whether inmobi_ad_data exists.
	 */
	public void inmobi_ad(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "inmobi_ad");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String propertyId = getPropStr("INMOBI_PROPERTY_ID");
				boolean isDebugMode = "1".equals(getPropStr("INMOBI_DEBUG_MODE"))? true : false;
				if(TextUtils.isEmpty(propertyId))
				{
					UniSdkUtils.e(TAG, "PROPERTY_ID为空");
					return;
				}
				Method m = classType.getMethod("init", Context.class, String.class, boolean.class);
				 m.invoke(null, myCtx, propertyId, isDebugMode);
			}
			else if("OPEN_SESSION".equals(event) 
					|| "END_SESSION".equals(event) 
					|| "INSTALL".equals(event) 
					|| "LAUNCH".equals(event) 
					|| "REGISTRATION".equals(event)
					|| "ON_PAUSE".equals(event)
		    	|| "ON_RESUME".equals(event)
				|| "PURCHASE".equals(event)
					)
			{
			}
			else if("CREATEROLE".equals(event))
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, null);
			}else
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Bridge for the advertiser channel. Both INIT and ON_RESUME call the static
	 * conversionTrack(Context, String) with ADVERTISER_APPID and do nothing if it is empty. Every
	 * other event is ignored.
	 */
	public void advertiser(String className, String event, String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "advertiser");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String appId = getPropStr("ADVERTISER_APPID");
				if(TextUtils.isEmpty(appId))
				{
					UniSdkUtils.e(TAG, "ADVERTISER_APPID为空");
					return;
				}
				Method m = classType.getMethod("conversionTrack", Context.class, String.class);
				m.invoke(null, myCtx, appId);
			}
			else if("ON_RESUME".equals(event))
			{
				String appId = getPropStr("ADVERTISER_APPID");
				if(TextUtils.isEmpty(appId))
				{
					UniSdkUtils.e(TAG, "ADVERTISER_APPID为空");
					return;
				}
				classType.getMethod("conversionTrack", Context.class, String.class).invoke(null, myCtx, appId);
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the appang channel. INIT calls the static run with myCtx cast to Activity and the
	 * APPANG_KEY property, so init must have received an Activity; all other events do nothing.
	 */
	public void appang(String className, String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "appang");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		

		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				UniSdkUtils.d(TAG, "calling appang interface, KEY:"+getPropStr("APPANG_KEY") );
				Method m = classType.getMethod("run", Context.class, String.class);
				String KEY = getPropStr("APPANG_KEY");
				m.invoke(null, (Activity)myCtx, KEY);
				UniSdkUtils.d(TAG, "calling "+m );
			} else if("OPEN_SESSION".equals(event)
					|| "REGISTRATION".equals(event)
					|| "INSTALL".equals(event)
					|| "LAUNCH".equals(event))
			{
			} else if("PURCHASE".equals(event))
			{
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the cashslide channel. INIT builds an instance through any public constructor
	 * whose generic parameter list has exactly two entries, passing the Activity and
	 * CASHSLIDER_APPID, then calls appFirstLaunched on it. If several constructors have two
	 * parameters, each one is used in turn.
	 */
	public void cashslide(String className,String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "cashslide");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);

		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
		
		try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				UniSdkUtils.d(TAG, "calling cashslide interface, APPID:"+getPropStr("CASHSLIDER_APPID") );
				String APPID = getPropStr("CASHSLIDER_APPID");
				Constructor<?>[] constructors = classType.getConstructors();
				if(constructors != null)
				{
					for (int i = 0; i < constructors.length; ++i)
					{
						Type[] types = constructors[i].getGenericParameterTypes();
						if (types != null && types.length == 2 )
						{
							// A constructor with two parameters of other types makes newInstance
							// throw; the final catch of Exception also covers
							// InstantiationException from here.
							Object object = constructors[i].newInstance((Activity)myCtx,APPID);
							Method method = classType.getMethod("appFirstLaunched");
							method.invoke(object);
							UniSdkUtils.d(TAG, "calling "+method );
						}
						
					}
					
				}
			} else if("OPEN_SESSION".equals(event)
					|| "REGISTRATION".equals(event)
					|| "INSTALL".equals(event)
					|| "LAUNCH".equals(event))
			{
			} else if("PURCHASE".equals(event))
			{
			}
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Bridge for the partytrack channel. INIT calls start with PARTYTRACK_APPID parsed to an int
	 * and the app key. PURCHASE calls payment from JSON in param or, when param is empty, from
	 * bundle fields. Any event other than the ignored session ones and PURCHASE is parsed as an
	 * integer event id.
	 */
	public void partytrack(String className,String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "partytrack");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);

		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
     	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				UniSdkUtils.d(TAG, "calling partytrack interface, APPID:"+getPropStr("PARTYTRACK_APPID") );
				UniSdkUtils.d(TAG, "calling partytrack interface, APPKEY:"+getPropStr("PARTYTRACK_APPKEY") );
				Method m = classType.getMethod("start", Context.class, int.class, String.class);
				// The stored id is text, so it is parsed here; "123" becomes 123.
				int APPID = Integer.parseInt(getPropStr("PARTYTRACK_APPID"));
				String APPKEY = getPropStr("PARTYTRACK_APPKEY");
				m.invoke(null, (Activity)myCtx, APPID, APPKEY);
				UniSdkUtils.d(TAG, "calling "+m );
			} else if("OPEN_SESSION".equals(event)
					|| "REGISTRATION".equals(event)
					|| "INSTALL".equals(event)
					|| "LAUNCH".equals(event))
			{
			}else if ("PURCHASE".equals(event))
			{
				String itemName="";
				String itemPriceCurrency="";
				int itemNum=0;
				float itemPrice=0;
				if (!TextUtils.isEmpty(param))
				{
					try
					{
						// Example param
						// {"itemName":"gem","itemPrice":"1.5","itemPriceCurrency":"USD","itemNum":2}
						// results in payment("gem", 1.5f, "USD", 2); a missing field ends the
						// purchase with a logged error and no call.
						JSONObject jsonObject = new JSONObject(param);
						itemName = jsonObject.getString("itemName");
						String itemPrice_s = jsonObject.getString("itemPrice");
						itemPrice = Float.parseFloat(itemPrice_s);
						itemPriceCurrency = jsonObject.getString("itemPriceCurrency");
						itemNum = jsonObject.getInt("itemNum");
					} catch (JSONException e)
					{
						UniSdkUtils.e(TAG, "json parse error");
						e.printStackTrace();
						return;
					}
				}else {
						// Without param the same four fields are read from bundle, where
						// bundle.getFloat and bundle.getInt give 0 for absent keys and getString
						// gives null.
						itemName = bundle.getString("itemName");
						itemPrice = bundle.getFloat("itemPrice");
						itemPriceCurrency = bundle.getString("itemPriceCurrency");
						itemNum = bundle.getInt("itemNum");
				}
			
				Method m = classType.getMethod("payment", String.class, float.class, String.class, int.class);
				m.invoke(null, itemName, itemPrice, itemPriceCurrency, itemNum);
				UniSdkUtils.d(TAG, "calling " + m);
			}else{
					Method m = classType.getMethod("event", int.class);
					try
					{
						// The event name itself must be numeric: "12" calls event(12), while a
						// name like "SHARE" fails to parse and is only logged as a warning.
						int int_enent = Integer.parseInt(event);
						UniSdkUtils.d(TAG, "calling partytrack interface, int_enent:"+int_enent );
						m.invoke(null, int_enent);
					}catch (Exception e)
					{
						UniSdkUtils.w(TAG, "calling Exception=" + e.toString());
					}

					UniSdkUtils.d(TAG, "calling "+m );
			}
		}catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the vpon channel. INIT calls the static onCreate with VPON_GOAL_ID and does
	 * nothing when it is empty; all other events are ignored.
	 */
	public void vpon(String className, String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "vpon");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);

		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
     	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String goalId = getPropStr("VPON_GOAL_ID");
				if(TextUtils.isEmpty(goalId))
				{
					UniSdkUtils.e(TAG, "VPON_GOAL_ID为空");
					return;
				}
				Method m = classType.getMethod("onCreate", Context.class, String.class);
				 m.invoke(null, myCtx, goalId);
			} 
		}catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the google_analytics channel. INIT passes the config XML and tracking id even
	 * when they are null. The EVENT and SCREEN events read their fields from bundle, so they need
	 * one, and any other event goes to handleCustomEvent(event, param).
	 */
	public void google_analytics(String className, String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "google_analytics");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);

		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
     	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String configXml = getPropStr("GOOGLE_ANALYTICS_CONFIG_XML");
				String trackingId = getPropStr("GOOGLE_ANALYTICS_TRACKING_ID");
				UniSdkUtils.d(TAG, "configXml="+configXml);
				UniSdkUtils.d(TAG, "trackingId="+trackingId);
				Method m = classType.getMethod("init", Context.class, String.class, String.class);
				 m.invoke(null, myCtx, configXml, trackingId);
			} else if("GOOGLE_ANALYTICS_EVENT".equals(event))
			{
				String category = bundle.getString("category");
				String action = bundle.getString("action");
				String label = bundle.getString("label");
				
				// value is a Long only when bundle has the key, otherwise null, so sendEvent can
				// tell a missing value from 0.
				Long value = (bundle.containsKey("value")?bundle.getLong("value"):null);
				String screenName = bundle.getString("screenName");
				Method m = classType.getMethod("sendEvent", String.class, String.class, String.class, Long.class, String.class);
				m.invoke(null, category, action, label, value, screenName);
			} else if("GOOGLE_ANALYTICS_SCREEN".equals(event))
			{
				String screenName = bundle.getString("screenName");
				classType.getMethod("sendScreen", String.class).invoke(null, screenName);
			}else
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		}catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the adbert channel. INIT sends the game and apply ids once, and nothing is sent
	 * if either is empty; other events are ignored.
	 */
	public void adbert(String className,String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "adbert");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);

		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
     	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String gameId = getPropStr("ADBERT_GAMEID");
				String applyId = getPropStr("ADBERT_APPLYID");
				if(TextUtils.isEmpty(gameId))
				{
					UniSdkUtils.e(TAG, "ADBERT GAMEID 为空");
					return;
				}
				if(TextUtils.isEmpty(applyId))
				{
					UniSdkUtils.e(TAG, "ADBERT APPLYID 为空");
					return;
				}
				classType.getMethod("send", Context.class, String.class, String.class).invoke(null, myCtx, gameId, applyId);
			} 
		}catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the nanigans channel. INIT needs both app ids and converts NANIGANS_APP_ID to an
	 * Integer, so "42" becomes 42 and non-numeric text throws NumberFormatException. The remaining
	 * events map to named static handlers, and unmatched ones go to handleCustomEvent.
	 */
	public void nanigans(String className,String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "nanigans");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);

		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
     	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String appId = getPropStr("NANIGANS_APP_ID");
				String fbAppId = getPropStr("NANIGANS_FB_APP_ID");
				// readConfig does not load NANIGANS_URL, so it is present only if set through
				// setPropStr; an empty url only logs a warning and init still runs.
				String url = getPropStr("NANIGANS_URL");
				boolean isDebug = "1".equals(getPropStr("NANIGANS_DEBUG_MODE"));
				if(TextUtils.isEmpty(appId))
				{
					UniSdkUtils.e(TAG, "NANIGANS_APP_ID 为空");
					return;
				}
				if(TextUtils.isEmpty(fbAppId))
				{
					UniSdkUtils.e(TAG, "NANIGANS_FB_APP_ID 为空");
					return;
				}
				if(TextUtils.isEmpty(url))
				{
					UniSdkUtils.w(TAG, "url 为空");
				}
				classType.getMethod("init", Context.class, String.class, Integer.class, String.class, boolean.class).
				invoke(null, myCtx, fbAppId, Integer.valueOf(appId), url, isDebug);
			}else if("LAUNCH".equals(event))
			{
			}else if("REGISTRATION".equals(event)){
				classType.getMethod("handleRegister", String.class).invoke(null, param);
			}else if("OPEN_SESSION".equals(event))
			{
				classType.getMethod("handleLogin", String.class).invoke(null, param);
			}else if("LEVEL".equals(event)){
				classType.getMethod("handleLevel", String.class).invoke(null, param);
			}else if("PURCHASE".equals(event)){
				classType.getMethod("handlePurchase", String.class).invoke(null, param);
			}else if("ON_DESTROY".equals(event)){
				// The method name is looked up exactly as "onDestory", so the bridge class must
				// declare that spelling.
				classType.getMethod("onDestory").invoke(null);
			}else if("TUTORIAL".equals(event)){
				classType.getMethod("handleTutorial").invoke(null);
			}else
			{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		}catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the mat channel. INIT needs both MAT_ADVERTISER_ID and MAT_CONVERSION_KEY.
	 * ON_RESUME, ON_START and ON_STOP call static lifecycle methods, a listed set of events plus
	 * ON_PAUSE is ignored, and everything else goes to handleCustomEvent.
	 */
	public void mat(String className,String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "mat");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);

		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
     	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				String id = getPropStr("MAT_ADVERTISER_ID");
				if(TextUtils.isEmpty(id))
				{
					UniSdkUtils.e(TAG, "MAT_ADVERTISER_ID is null");
					return;
				}
				String code = getPropStr("MAT_CONVERSION_KEY");
				if(TextUtils.isEmpty(code))
				{
					UniSdkUtils.e(TAG, "MAT_CONVERSION_KEY is null");
					return;
				}
				Method m = classType.getMethod("init", Context.class, String.class, String.class);
				 m.invoke(null, myCtx, id, code);
			}else if("LAUNCH".equals(event)
					|| "REGISTRATION".equals(event)
					|| "OPEN_SESSION".equals(event)
					|| "LEVEL".equals(event)
					|| "PURCHASE".equals(event)
					|| "ON_DESTROY".equals(event)
					|| "TUTORIAL".equals(event))
			{
			}else if("ON_RESUME".equals(event)){
				classType.getMethod("onResume").invoke(null);
			}else if("ON_PAUSE".equals(event)){
			}else if("ON_START".equals(event)){
				classType.getMethod("onStart").invoke(null);
			}else if("ON_STOP".equals(event)){
				classType.getMethod("onStop").invoke(null);
			}else{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		}catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the metaps channel. INIT takes only the context and PURCHASE forwards param.
	 * ON_START and ON_STOP pass myCtx cast to Activity, a listed set of events is ignored, and
	 * others go to handleCustomEvent. Unlike most handlers, it never logs the bundle.
	 */
	public void metaps(String className,String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "metaps");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		
     	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				classType.getMethod("init", Context.class).invoke(null, myCtx);
			}else if("LAUNCH".equals(event)
					|| "REGISTRATION".equals(event)
					|| "OPEN_SESSION".equals(event)
					|| "LEVEL".equals(event))
			{
			}else if("PURCHASE".equals(event)){
				classType.getMethod("handlePurchase", String.class).invoke(null, param);
			}else if("ON_DESTROY".equals(event)
					|| "TUTORIAL".equals(event)
					|| "ON_RESUME".equals(event)
					|| "ON_PAUSE".equals(event)){
			}else if("ON_START".equals(event)){
				classType.getMethod("onStart", Activity.class).invoke(null, (Activity)myCtx);
			}else if("ON_STOP".equals(event))
			{
				classType.getMethod("onStop", Activity.class).invoke(null, (Activity)myCtx);
			}else{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		}catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Bridge for the firebase channel. INIT takes only the context, a long list of session and
	 * lifecycle events is ignored, and every other event goes to handleCustomEvent(event, param).
	 */
	public void firebase(String className,String event,String param, Bundle bundle)
	{
		UniSdkUtils.d(TAG, "firebase");
		UniSdkUtils.d(TAG, "className=" + className);
		UniSdkUtils.d(TAG, "event=" + event);
		UniSdkUtils.d(TAG, "param=" + param);
		if(bundle != null)
		{
			UniSdkUtils.d(TAG, "bundle="+bundle.toString());
		}
     	try
		{
			Class<?> classType = Class.forName(className);
			if("INIT".equals(event))
			{
				classType.getMethod("init", Context.class).invoke(null, myCtx);
			}else if("LAUNCH".equals(event)
					|| "REGISTRATION".equals(event)
					|| "OPEN_SESSION".equals(event)
					|| "LEVEL".equals(event)
					|| "PURCHASE".equals(event)
					|| "ON_DESTROY".equals(event)
					|| "TUTORIAL".equals(event)
					|| "ON_RESUME".equals(event)
					|| "ON_PAUSE".equals(event)
					|| "ON_START".equals(event)
					|| "ON_STOP".equals(event)
					)
			{
			}else{
				classType.getMethod("handleCustomEvent", String.class, String.class).invoke(null, event, param);
			}
		}catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends one event to every registered channel by calling the handler method named after each
	 * adSdkMap key. Unlike invokeEvent, it posts no SDC record; one channel's reflection failure
	 * is printed and the loop goes on to the rest.
	 */
	private void invokeEventAll(final String event, final String param, Bundle bundle)
	{
		if(null == adSdkMap || adSdkMap.size() < 1)
		{
			UniSdkUtils.e(TAG, "没有读取到广告SDK信息");
			return;
		}
		
		for(String key : adSdkMap.keySet()){
			try {
				// getMethod finds only public methods, so a channel key needs a public handler
				// with exactly the (String, String, String, Bundle) signature.
				AdvertMgr.class.getMethod(key, String.class, String.class, String.class, Bundle.class).
					invoke(this, adSdkMap.get(key), event, param, bundle);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Broadcasts OPEN_SESSION with an empty param and no bundle to all registered channels.
	 */
	public void activateApp(){
		invokeEventAll("OPEN_SESSION", "", null);
	}
	
	/**
	 * Broadcasts REGISTRATION with an empty param and no bundle to all registered channels.
	 */
	public void completedRegistration(){
		invokeEventAll("REGISTRATION", "", null);
	}
	
    /**
     * Sends one event to one channel; channel must be a handler method name such as "adjust", not
     * a class name.
     */
    public void trackEvent(String event, String channel, String param, Bundle bundle)
	{
		invokeEvent(event, channel, param, bundle);
	}
	
	/**
	 * Each map entry pairs a channel with its own param, so {"adjust": "a", "facebook": "b"} runs
	 * invokeEvent twice with different params; a null or empty map does nothing.
	 */
	public void trackEvent(String event, Map<String, String> m)
	{
		if(m == null || m.size() <= 0)
		{
			return;
		}
		for(String key : m.keySet()){
			invokeEvent(event, key, m.get(key), null);
		}
	}
	
	/**
	 * Same fan-out as the map form above, but the one bundle is passed to every channel in the
	 * map.
	 */
	public void trackEvent(String event, Map<String, String> m, Bundle bundle)
	{
		if(m == null || m.size() <= 0)
		{
			return;
		}
		for(String key : m.keySet()){
			invokeEvent(event, key, m.get(key), bundle);
		}
	}

	/**
	 * Runs the handler for one channel and then, if checkEvent allows, posts a JSON record of the
	 * event. The handler receives adSdkMap.get(channel) as its className, which is null for a
	 * channel that init did not register. An empty event or an empty adSdkMap logs an error and
	 * returns before any call.
	 */
	private void invokeEvent(final String event, final String channel, final String param, final Bundle bundle)
	{
		UniSdkUtils.d(TAG, "AdvertMgr [invokeEvent]  event=" + event + ", chnl=" + channel + ", param=" + param);
		if(null == adSdkMap || adSdkMap.size() < 1)
		{
			UniSdkUtils.e(TAG, "没有读取到广告SDK信息");
			return;
		}
		
		if(TextUtils.isEmpty(event))
		{
			UniSdkUtils.e(TAG, "事件为空");
			return;
		}
		
		try {
			// The handler is found by reflection using the channel string as the method name, so a
			// channel with no matching public handler ends in NoSuchMethodException and posts
			// nothing.
			Method method = AdvertMgr.class.getMethod(channel, String.class, String.class, String.class, Bundle.class);
			UniSdkUtils.d(TAG, "AdvertMgr [invokeEvent] calling method=" + method);
			method.invoke(this, adSdkMap.get(channel), event, param, bundle);

			// The record is posted only after the handler returns normally; an
			// InvocationTargetException from the handler skips it.
			if(checkEvent(event, channel))
			{
				JSONObject jo = new JSONObject();
				try {
					// type and eventName both carry the event name; the udid is read from SdkMgr
					// each time.
					jo.put("type", event);
					jo.put("project", "unisdk");
					jo.put("source", channel+"log");
					jo.put("eventName", event);
					jo.put("game_project", getPropStr("JF_GAMEID"));
					jo.put("udid", SdkMgr.getInst().getUdid());
					jo.putOpt("unisdk_deviceid", getPropStr("UNISDK_DEVICE_ID"));
					if( !TextUtils.isEmpty(param)) jo.put("param", param);
					if( bundle != null && bundle.size() > 0){
						// Bundle values are flattened to a string map by JsonUtils, copied into a
						// JSONObject and stored as a JSON string under "bundle", not as a nested
						// object.
						Map<String, String> map = JsonUtils.obj2str(JsonUtils.bundle2Map(bundle));
						JSONObject bJson = new JSONObject();
						for( Map.Entry<String, String> entry : map.entrySet()){
							bJson.put(entry.getKey(), entry.getValue());
						}
						jo.put("bundle", bJson.toString());
					}
					UniSdkUtils.d(TAG, "AdvertMgr [invokeEvent] post2SDC json=" + jo.toString());
					post2SDC(jo.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether invokeEvent should post an SDC record. AD_SDK_CUSTOM_USERID, INSTALL and
	 * LAUNCH are never posted. For chartboost every other event is posted, while other channels
	 * skip the lifecycle events: adjust with ON_PAUSE gives false, chartboost with ON_PAUSE gives
	 * true, and any channel with PURCHASE gives true.
	 */
	private boolean checkEvent(String event, String chnl){
		if("AD_SDK_CUSTOM_USERID".equals(event)
				|| "INSTALL".equals(event)
				|| "LAUNCH".equals(event)){
			return false;	
		}
		
		if("chartboost".equals(chnl)){
			return true;
		}
		
		if("ON_BACKPRESSED".equals(event)
				|| "ON_DESTROY".equals(event)
				|| "ON_PAUSE".equals(event)
				|| "ON_RESUME".equals(event)
				|| "ON_START".equals(event)
				|| "ON_STOP".equals(event)){
			return false;	
		}
		
		return true;
	}
	
	/**
	 * Queues one JSON body as a POST. The URL comes from SdkMgr's SDC_DEVICE_INFO_URL when it is
	 * set, otherwise from EB: "1" selects the oversea constant and any other value, or none, the
	 * inner one.
	 */
	private void post2SDC(final String jsonStr) {
		UniSdkUtils.d(TAG, "jsonStr=" + jsonStr);
		HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
		String method = "POST";
		item.method = method;
		try{
			// Any Throwable from SdkMgr is swallowed so an unavailable property simply falls back
			// to the built-in URLs.
			item.url = SdkMgr.getInst().getPropStr("SDC_DEVICE_INFO_URL");
		}catch(Throwable t){}
		
		if (TextUtils.isEmpty(item.url)) {
			if("1".equals(getPropStr("EB"))){
				item.url = SDC_OVERSEA_UPLOAD_URL;
			}else{
				item.url = SDC_INNER_UPLOAD_URL;
			}
		}
		
		// After the fallback the URL is one of the constants, so this empty check returns only if
		// those constants are empty.
		if (TextUtils.isEmpty(item.url)) {
			UniSdkUtils.w(TAG, "empty url ,post2SDC will not go on");
			return;
		}
		// The flags and body are set before addItem; bSync and transParam are passed to HTTPQueue
		// unchanged.
		item.bSync = true;
		item.transParam = "SDC";
		item.setBody(jsonStr);
		HTTPQueue.getInstance(TAG).addItem(item);
	}
	
	/**
	 * Closes the queue instance named by TAG; records queued after this are handed to a closed
	 * queue.
	 */
	public void exit(){
		HTTPQueue.getInstance(TAG).close();
	}
	
	/**
	 * Returns the fixed SDK_VERSION string and does not depend on init.
	 */
	public String getAdvertSDKVersion()
	{
		return SDK_VERSION;
	}
}
