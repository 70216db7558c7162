/*
 * Acts as a secondary UniSDK channel that forwards custom tracking events to the advert manager
 * and to other tracking-mode SDK instances. init copies the game id, the EB feature flag and the
 * advertising id into AdvertMgr, then initialises it and reports success. Each trackCustomEvent
 * call first replays the event by reflection to instances flagged INNER_MODE_TRACKING_CHANNEL. It
 * then routes the event to the ad_channel list, to per-channel parameters keyed by known names, or
 * as extendFunc JSON for the names in the second list. extendFunc accepts JSON commands addressed
 * to this channel and feeds them back into trackCustomEvent.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.GaidUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkNGAdvert extends SdkBase {
	private static final String TAG			= "UniSDK ngadvert";
	private static final String CHANNEL		= "ngadvert";
	private static final String SDK_VERSION	= "1.1.6";
	private static final String METHOD_NGADVERT_TRACK_EVENT = "ngAdvertTrackEvent";
	/**
	 * Names whose JSON value is passed unchanged to AdvertMgr.trackEvent as that channel's
	 * parameter string.
	 */
	private final HashSet<String> advertListConst = new HashSet<>();
	/**
	 * Names whose JSON value is wrapped into an ntExtendFunc request instead of going to
	 * AdvertMgr.
	 */
	private final HashSet<String> newAdList = new HashSet<>();
	/**
	 * Built lazily on the first spcTrackEvent call and never reset, so instances registered after
	 * that call are not included.
	 */
	private HashSet<SdkBase> adInstSet;
	/**
	 * Stays null if the reflective lookup failed, which turns the replay in spcTrackEvent into a
	 * no-op.
	 */
	private Method mtTrackEvent;
	
	public SdkNGAdvert(Context ctx) {
		super(ctx);
		
		setPropInt("INNER_MODE_NO_PAY", 1);
		setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
		
		initAdvertListConst();
	}
	private void initAdvertListConst() {
		advertListConst.add("appsflyer");
		advertListConst.add("adjust");
		advertListConst.add("firebase");
		advertListConst.add("facebook");
		advertListConst.add("singular");
		advertListConst.add("segment");
		newAdList.add("mrgs");
	}

	@Override
	public String getChannel() {
		return CHANNEL;
	}

	@Override
	public String getSDKVersion() {
		return SDK_VERSION;
	}

	@Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

	@Override
	public void init(OnFinishInitListener listener) {
		UniSdkUtils.d(TAG, "init...");
		
		// The game id is copied only when it is non-empty, so an unset value never reaches
		// AdvertMgr.
		if(!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("JF_GAMEID"))){
			AdvertMgr.getInst().setPropStr("JF_GAMEID", SdkMgr.getInst().getPropStr("JF_GAMEID"));
		}
		if(SdkMgr.getInst().hasFeature("EB")) {
			AdvertMgr.getInst().setPropStr("EB", "1");
		}
		try {
			// If the callback class cannot be loaded, the ClassNotFoundException skips all
			// advertising id setup and init still continues.
			Class<?> GaidUtilsCLS = Class.forName("com.netease.ntunisdk.base.utils.GaidUtils$Callback");
			if(GaidUtilsCLS != null){
				UniSdkUtils.d(TAG, "GaidUtils$Callback is ready.");
				// The id returned here and the id later passed to the callback are both written to
				// the same two AdvertMgr properties.
				String gaid = GaidUtils.getCachedGaid(new GaidUtils.Callback() {
					@Override
					public void done(String gaid) {
						UniSdkUtils.d(TAG, "gaid = " + gaid);
						AdvertMgr.getInst().setPropStr("UNISDK_DEVICE_ID", gaid);
						AdvertMgr.getInst().setPropStr("ANDROID_ADVERTISING_ID", gaid);
					}
				});
				if (!TextUtils.isEmpty(gaid)) {
					UniSdkUtils.d(TAG, "gaid = " + gaid);
					AdvertMgr.getInst().setPropStr("UNISDK_DEVICE_ID", gaid);
					AdvertMgr.getInst().setPropStr("ANDROID_ADVERTISING_ID", gaid);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		registerExtendFunc();
		
		// Runs after all properties above are set, and init reports success only after this call.
		AdvertMgr.getInst().init(myCtx);
		listener.finishInit(0);
	}
	
	@Override
    public void checkOrder(OrderInfo order) {
    }
	
	@Override
	public void upLoadUserInfo() {
	}

	@Override
	public void login() {
		// Login is local: these fixed placeholder values are stored and loginDone(0) is reported
		// without any server call.
		setPropStr("UIN", "NGAdvertUid");
		setPropStr("SESSION", "NGAdvertSession");

		setPropInt("LOGIN_STAT", 1);

		loginDone(0);
	}

	@Override
	public void logout() {
	}

	@Override
	public String getLoginUid() {
		if(hasLogin()) {
			return getPropStr("UIN");
		} else {
			return "";
		}
	}

	@Override
	public String getLoginSession() {
		if(hasLogin()) {
			return getPropStr("SESSION");
		} else {
			return "not_login";
		}
	}

	@Override
	public void openManager() {
	}
	
	@Override
	public void exit() {
		AdvertMgr.getInst().exit();
	}

	@Override
	protected void trackCustomEvent(String event, String jsonValue) {
    	// The replay happens before validation, so tracking instances receive the event even when
    	// the name or the JSON is empty or malformed.
    	spcTrackEvent(event, jsonValue);
    	if(TextUtils.isEmpty(event)) {
    		UniSdkUtils.w(TAG, "eventName is empty");
    		return;
    	}
    	if(TextUtils.isEmpty(jsonValue)) {
    		UniSdkUtils.w(TAG, "json param is empty");
    		return;
    	}
		try {
    		JSONObject json = new JSONObject(jsonValue);
    		String ad_channel = json.optString("ad_channel");
    		// Example: {"ad_channel":"adjust;firebase","k":1} removes ad_channel and calls
    		// trackEvent twice with {"k":1}. Because of the return below, the per-key routing is
    		// then skipped.
    		if (!TextUtils.isEmpty(ad_channel)) {
				UniSdkUtils.d(TAG, "ad_channel = " + ad_channel);
				json.remove("ad_channel");
				String[] adChannelList = ad_channel.split(";");
				if (adChannelList != null && adChannelList.length > 0) {
					for (String adCh : adChannelList) {
						AdvertMgr.getInst().trackEvent(event, adCh, json.toString(), null);
					}
				}
				return;
			}
    		// Example: {"adjust":"a=1","mrgs":"x"} sends "a=1" to adjust here and leaves mrgs to
    		// the next loop. If no key matches either list, nothing is sent.
    		if(advertListConst != null) {
    			for (String adCh : advertListConst) {
					if (json.has(adCh)) {
						String param = json.optString(adCh);
						UniSdkUtils.d(TAG, "adCh = " + adCh + ", param = " + param);
						AdvertMgr.getInst().trackEvent(event, adCh, param, null);
					}
				}
    		}
    		if(newAdList != null) {
    			for (String adCh : newAdList) {
					if (json.has(adCh)) {
						String param = json.optString(adCh);
						JSONObject extendJson = new JSONObject();
						// Values that parse as JSON are nested as an object under paramJson, and
						// anything else is kept as text under paramStr.
						if (JsonUtils.isJson(param)) {
							extendJson.put("paramJson", new JSONObject(param));
						} else {
							extendJson.put("paramStr", param);
						}
						extendJson.put("channel", adCh);
						extendJson.put("methodId", METHOD_NGADVERT_TRACK_EVENT);
						extendJson.put("eventName", event);
						UniSdkUtils.d(TAG, "newAd extendJson = " + extendJson.toString());
						// Dispatched through SdkMgr with channel set to the list name and methodId
						// set to ngAdvertTrackEvent.
						SdkMgr.getInst().ntExtendFunc(extendJson.toString());
					}
				}
    		}
    	} catch (JSONException e) {
    		UniSdkUtils.w(TAG, "json param parse error");
    		e.printStackTrace();
    	}
    	
    }
	@SuppressWarnings("unchecked")
	private void spcTrackEvent(String event, String jsonValue) {
		try {
			if (adInstSet == null) {
				adInstSet = new HashSet<SdkBase>();
				
				try {
					// The manager instance's map supplies the registered SDKs, and the manager
					// itself is checked separately below.
					Map map = ((SdkBase)SdkMgr.getInst()).getSdkInstMap();
					UniSdkUtils.i(TAG, "map: " +map);
					for (SdkBase sdk : (Collection<SdkBase>) map.values()) {
						if (sdk.getPropInt("INNER_MODE_TRACKING_CHANNEL", 0) != 0) {
							adInstSet.add(sdk);
						}
					}
					SdkBase sdk = ((SdkBase)SdkMgr.getInst());
					if (sdk.getPropInt("INNER_MODE_TRACKING_CHANNEL", 0) != 0) {
						adInstSet.add(sdk);
					}
					
					// Looked up on SdkBase, so invoking it on each instance dispatches to that
					// subclass's override.
					mtTrackEvent = SdkBase.class.getDeclaredMethod("trackCustomEvent", new Class[]{String.class, String.class});
					mtTrackEvent.setAccessible(true);
					
					UniSdkUtils.i(TAG, "set: " +adInstSet);
					UniSdkUtils.i(TAG, "method: " +mtTrackEvent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (mtTrackEvent == null || adInstSet.isEmpty()) {
				return;
			}
			for (SdkBase base : adInstSet) {
				try {
					mtTrackEvent.invoke(base, event, jsonValue);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void registerExtendFunc() {
	}
	
	@Override
	public void extendFunc(String extendInfo){
		UniSdkUtils.i(TAG, "extendFunc:"+extendInfo);
		JSONObject json = new JSONObject();
		String channel="";
		try {
			json = new JSONObject(extendInfo);
			String methodId = json.optString("methodId");
			channel = json.optString("channel");
			// Commands for another channel are ignored without any reply.
			if (!CHANNEL.equalsIgnoreCase(channel)) {
				return;
			}
			// Example:
			// {"channel":"ngadvert","methodId":"trackCustomEvent","eventName":"buy","price":3}
			// strips the routing keys and calls trackCustomEvent("buy", "{\"price\":3}").
			if("ntTrackCustomEvent".equalsIgnoreCase(methodId)||"trackCustomEvent".equalsIgnoreCase(methodId)) {
				String eventName = json.optString("eventName");
		    	if(TextUtils.isEmpty(eventName)) {
		    		// Response codes sent back via extendFuncCall: 2 for a missing event, 1 for an
		    		// unknown methodId, 10000 for an exception.
		    		json.put("respCode", 2);
		    		json.put("respMsg", "event required");
		    		extendFuncCall(json.toString());
		    	} else {
					json.remove("methodId");
					json.remove("eventName");
					json.remove("channel");
					trackCustomEvent(eventName, json.toString());
		    	}
			} else {
				if(TextUtils.isEmpty(channel)) {
	    			return;
	    		}

	    		json.put("respCode", 1);
	    		json.put("respMsg", "methodId not exist");
	    		extendFuncCall(json.toString());
			}
		}catch(Exception e){
			UniSdkUtils.d(TAG, "extendFunc JSONException:"+e.getMessage());
			// No reply is sent when the channel was never read, for example when extendInfo is not
			// valid JSON.
			if(TextUtils.isEmpty(channel)) {
    			return;
    		}
    		try {
	    		json.put("respCode", 10000);
	    		json.put("respMsg", "unknow error:" + e.getMessage());
	    		extendFuncCall(json.toString());
    		}catch(JSONException jsonException){
    			
    		}
		}
	}
}
