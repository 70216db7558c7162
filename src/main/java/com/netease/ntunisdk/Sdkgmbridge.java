/*
 * Connects a GM web bridge to the SdkBase channel model. init builds a single GmBridge and routes
 * its token requests and web-close events back out through extendFuncCall as JSON carrying a
 * methodId. extendFunc reads incoming JSON commands by methodId and applies them to the bridge,
 * the static GmSettings fields, or the open webview. Settings stored by ntSetGMProp stay in
 * GmSettings, and ntOpenGMPage may later overwrite them with SDK properties. Three fields share
 * the language state across calls, and exit destroys the bridge.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.ITokenRequest;
import com.netease.unisdk.gmbridge5.IWebCloseListener;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.aidl.IPCBridgeManager;
import com.netease.unisdk.gmbridge5.data.I18nManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Sdkgmbridge extends SdkBase{
	private static final String CHANNEL = "gmbridge";
	private static final String SDK_VERSION = "5.1.8";
	private static final String TAG = "UniSDK gm_bridge";
	/**
	 * Created once in init, then destroyed and nulled in exit. The extendFunc branches use it
	 * without a null check, so a command before init or after exit throws, and the catch only logs
	 * it.
	 */
	private GmBridge mGmBridge;

	/**
	 * The last language applied from setLanguage or LANGUAGE_CODE. Once this is set, the language
	 * passed to ntSetGMProp is ignored.
	 */
	private String newLanguageCode;
	/**
	 * Set only by setLanguage with a non-empty code. While it holds a value, ntOpenGMPage stops
	 * reapplying LANGUAGE_CODE.
	 */
	private String newExtendLanguageCode;
	/**
	 * The language from ntSetGMProp, used as the last fallback when setLanguage receives an empty
	 * code and LANGUAGE_CODE is also empty.
	 */
	private String oldLanguageCode;

	public Sdkgmbridge(Context context) {
		super(context);
		setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
		setPropInt("INNER_MODE_NO_PAY", 1);
	}
	
	@Override
	public void init(OnFinishInitListener listener) {
		// A repeated init keeps the existing bridge and listeners. Only the string preload and
		// finishInit run again.
		if (mGmBridge == null) {
			mGmBridge = new GmBridge(myCtx);
			mGmBridge.setDebug(UniSdkUtils.isDebug);
			// The game answers the genToken request by calling extendFunc with
			// ntSetGenTokenResponse, which passes the response to the bridge.
			mGmBridge.setTokenRequest(new ITokenRequest() {
				@Override
				public void doRequest() {
					UniSdkUtils.d(TAG, "call TokenRequest");
					JSONObject json = new JSONObject();
					try {
						json.put("methodId", "genToken");
					} catch (JSONException e) {
					}
					
					extendFuncCall(json.toString());
				}
			});
			// Reports the closing of the GM page to the game as an onWebClose call.
			mGmBridge.setWebCloseListener(new IWebCloseListener() {
				@Override
				public void onWebClose() {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("methodId", "onWebClose");
					} catch (JSONException e) {
					}

					extendFuncCall(jsonObject.toString());
				}
			});
		}

		I18nManager.preGMStrings(myCtx);

		// Always reports code 0, because nothing above has a failure path.
		listener.finishInit(0);
	}

	@Override
	public void ntSetFloatBtnVisible(boolean visible) {
		super.ntSetFloatBtnVisible(visible);
	}

	@Override
	public void upLoadUserInfo() {}

	@Override
	public void login() {}

	@Override
	public void logout() {}

	@Override
	public void checkOrder(OrderInfo info) {}

	@Override
	public void exit() {
		UniSdkUtils.d(TAG, "exit");
		// The null check makes repeated exits harmless. Afterwards the pause and resume hooks do
		// nothing, and a new init builds a fresh bridge.
		if (mGmBridge != null) {
			mGmBridge.destroy();
			mGmBridge = null;
		}
	}

	@Override
	public String getLoginUid() {
		// No login is done through this channel, so there is no uid or session to return.
		return null;
	}

	@Override
	public String getLoginSession() {
		return null;
	}

	@Override
	public void sdkOnResume() {
		if (mGmBridge != null) {
			mGmBridge.sdkOnResume();
		}
	}

	@Override
	public void sdkOnPause() {
		if (mGmBridge != null) {
			mGmBridge.sdkOnPause();
		}
	}
	
	@Override
	public String getSDKVersion() {
		return SDK_VERSION;
	}

	@Override
	protected String getUniSDKVersion() {
		return "5.1.8(1)";
	}

	@Override
	public void openManager() {
	}
	
	@Override
	public String getChannel() {
		return CHANNEL;
	}
	
	@Override
	protected void doSepcialConfigVal(JSONObject json) {
		// Copies these two config keys into this channel's own properties, which ntOpenGMPage
		// reads with getPropStr.
		doConfigVal(json, "GM_SCHEME_PFEFIX");
		doConfigVal(json, "CAMERA_PERMISSION");
	}
	
	@Override
	public void extendFunc(String params) {
		UniSdkUtils.d(TAG, "extendFunc : " + params);
		try {
			// Malformed params throw here and are only logged. A missing methodId becomes "",
			// matches no branch, and the call does nothing.
			JSONObject json = new JSONObject(params);
			String methodId = json.optString("methodId");
			if ("ntSetGMProp".equals(methodId)) {
				initGmBridgeProp(json);
			} else if ("ntSetRoleId".equals(methodId)) {
				String roleId = json.optString("roleId");
				mGmBridge.setRoleId(roleId);
			} else if ("ntOpenGMPage".equals(methodId)) {
				// LANGUAGE_CODE is reapplied on every open unless setLanguage has supplied an
				// explicit code.
				if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("LANGUAGE_CODE")) && TextUtils.isEmpty(newExtendLanguageCode)) {
					newLanguageCode = SdkMgr.getInst().getPropStr("LANGUAGE_CODE");
					mGmBridge.setLanguage(SdkMgr.getInst().getPropStr("LANGUAGE_CODE"));
				}

				if ("1".equals(SdkMgr.getInst().getPropStr("ENABLE_UNISDK_PERMISSION_TIPS"))) {
					// This can only switch the tips on. Nothing here sets the value back to 0.
					GmSettings.ENABLE_UNISDK_PERMISSION_TIPS = 1;
				}

				UniSdkUtils.d(TAG, "CAMERA_PERMISSION : " + getPropStr("CAMERA_PERMISSION"));
				// Any value other than "1", including an empty or missing property, gives 0.
				GmSettings.CAMERA_PERMISSION = "1".equals(getPropStr("CAMERA_PERMISSION")) ? 1 : 0;

				GmSettings.UNISDK_PERMISSION_TIPS = SdkMgr.getInst().getPropStr("UNISDK_GM_PERMISSION_TIPS");
				GmSettings.UNISDK_PERMISSION_TIPS2 = SdkMgr.getInst().getPropStr("UNISDK_GM_PERMISSION_TIPS2");
				GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS = SdkMgr.getInst().getPropStr("UNISDK_GM_PERMISSION_RECORD_TIPS");

				GmSettings.USERAGENT_CHANNEL = SdkMgr.getInst().getChannel();
				GmSettings.USERAGENT_UDID = SdkMgr.getInst().getUdid();

				GmSettings.GM_SCHEME_PFEFIX = getPropStr("GM_SCHEME_PFEFIX");

				// -1 stands for "property absent" and keeps the value from ntSetGMProp. For
				// example, if ntSetGMProp set 1 and the property is missing, the setting stays 1.
				int dont_show_loading_dialog_when_wait_token = SdkMgr.getInst().getPropInt("DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN", -1);
				if (dont_show_loading_dialog_when_wait_token!=-1){
					GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = dont_show_loading_dialog_when_wait_token;
				}
				int dont_set_screen_orientation_sensor_when_play_video = SdkMgr.getInst().getPropInt("DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO", -1);
				if (dont_set_screen_orientation_sensor_when_play_video != -1){
					GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = dont_set_screen_orientation_sensor_when_play_video;
				}

				int gm_webview_single_process = SdkMgr.getInst().getPropInt("GM_WEBVIEW_SINGLE_PROCESS",-1);
				if (gm_webview_single_process != -1){
					GmSettings.GM_WEBVIEW_SINGLE_PROCESS = gm_webview_single_process;
				}

				// The screen orientation fills ORIENTATION only while it is still 0, so a non-zero
				// orientation from ntSetGMProp wins. For example, "6" with ORIENTATION 0 gives 6.
				// A non-numeric value throws NumberFormatException, and the page does not open.
				if(Integer.parseInt(getPropStr("SCR_ORIENTATION","0"))!=0&& GmSettings.ORIENTATION==0) {
					GmSettings.ORIENTATION = Integer.parseInt(getPropStr("SCR_ORIENTATION","0"));
				}
				UniSdkUtils.e(TAG,"ConstProp.SCR_ORIENTATION : "+ getPropStr("SCR_ORIENTATION","0"));

				String refer = json.optString("refer");
				mGmBridge.openGMPage(refer);
			} else if ("ntSetGenTokenResponse".equals(methodId)) {
				String response = json.optString("response");
				mGmBridge.setGenTokenResponse(response);
			} else if ("ntSetFloatBtnVisible".equals(methodId)) {
				boolean visible = json.optBoolean("visible");
				mGmBridge.setFloatBtnVisible(visible);
			} else if ("ntReceiveMessage".equals(methodId)) {
				String message = json.optString("message");
				mGmBridge.receiveMessage(message);
			} else if ("ntDestroy".equals(methodId)) {
				mGmBridge.destroy();
			} else if ("gmbridge_call_js".equals(methodId)) {
				String funParam = json.optString("params");	
				GMWebviewActivity webview = GMWebviewActivity.getInstance();

				// With no webview instance in this process, the whole command is forwarded through
				// the bridge's IPC manager. If that manager is null, the command is dropped.
				if (webview == null) {
					IPCBridgeManager mRemoteManager = mGmBridge.getIPCManager();
					if (mRemoteManager != null){
						mRemoteManager.send(json.toString());
					}
				} else {
					webview.jsCallback(funParam, "gmsdk.gmbridge_call_js");
				}
			} else if ("getUserTicketRes4gm".equals(methodId)) {
				String result = json.optString("result");
				GMWebviewActivity webview = GMWebviewActivity.getInstance();

				if (webview == null) {
					IPCBridgeManager mRemoteManager = mGmBridge.getIPCManager();
					if (mRemoteManager != null){
						mRemoteManager.send(json.toString());
					}
				} else {
					// The result is delivered only if the webview has recorded a callback name for
					// the ticket request.
					if (!TextUtils.isEmpty(GMWebviewActivity.getUserTicketCallbackFunc)) {
						webview.jsCallback(result, GMWebviewActivity.getUserTicketCallbackFunc);
					}
				}
			} else if ("gmbridgeRes".equals(methodId)) {
				String result = json.optString("result");
				String method = json.optString("method");

				GMWebviewActivity webview = GMWebviewActivity.getInstance();
				if (webview == null) {
					IPCBridgeManager mRemoteManager = mGmBridge.getIPCManager();
					if (mRemoteManager != null){
						mRemoteManager.send(json.toString());
					}
				} else {
					// The JS callback is looked up by the method name from the command. An empty
					// name means no callback is made.
					String callbackFunc = webview.getJScallback(method);
					if (!TextUtils.isEmpty(callbackFunc)) {
						webview.jsCallback(result, callbackFunc);
					}
				}
			} else if ("setLanguage".equals(methodId)) {
				// The order of precedence is the explicit code, then LANGUAGE_CODE, then
				// oldLanguageCode. An empty code does not clear newExtendLanguageCode, so
				// ntOpenGMPage still skips LANGUAGE_CODE after an earlier explicit code.
				String code = json.optString("language");
				if (!TextUtils.isEmpty(code)) {
					newExtendLanguageCode = code;
					newLanguageCode = code;
					mGmBridge.setLanguage(code);
				} else {
					if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("LANGUAGE_CODE"))) {
						newLanguageCode = SdkMgr.getInst().getPropStr("LANGUAGE_CODE");
						mGmBridge.setLanguage(SdkMgr.getInst().getPropStr("LANGUAGE_CODE"));
					} else {
						if (!TextUtils.isEmpty(oldLanguageCode)) {
							mGmBridge.setLanguage(oldLanguageCode);
						}
					}
				}
			} else if ("NGWebViewCallbackToWeb".equalsIgnoreCase(methodId)) {				
				// This branch matches case-insensitively. It forwards the raw params string rather
				// than the re-serialized JSON.
				GMWebviewActivity webview = GMWebviewActivity.getInstance();
				IPCBridgeManager mRemoteManager = mGmBridge.getIPCManager();
				if (webview == null) {
					if (mRemoteManager != null) {
						mRemoteManager.send(params);
					}
				} else {
					String callbackRes = json.optString("callback_id");
					webview.onJsCallback(callbackRes, params);
				}
			} else if ("ModuleBaseReInit".equalsIgnoreCase(methodId)) {
				// Reinitializes the modules framework with this channel's context. The bridge is
				// not needed here.
				ModulesManager.getInst().reInit(myCtx);
			}

		} catch (Exception e) {
			UniSdkUtils.e(TAG, "extendFunc Exception : " + e.getMessage());
		}
	}

	private void initGmBridgeProp(JSONObject json) {
		// Keys that are missing become 0 or "", so each ntSetGMProp call overwrites every setting
		// listed here. The one exception is CUTOUT_BLACK_BORDER, which defaults to 1.
		GmSettings.ORIENTATION = json.optInt("orientation");
		GmSettings.THEME_TRANSLUCENT = json.optInt("theme_translucent");
		GmSettings.CUTOUT_MODE_SHORT_EDGES = json.optInt("cutout_mode_short_edges");
		GmSettings.CUTOUT_MARGIN = json.optInt("cutout_margin");
		GmSettings.CUTOUT_BLACK_BORDER = json.optInt("cutout_black_border",1);
		GmSettings.CUTOUT_BLACK_BORDER_COLOR = json.optString("cutout_black_border_color");
		GmSettings.WEBVIEW_BACKGROUND_COLOR = json.optString("webview_background_color");
		GmSettings.USERAGENT_EXTEND = json.optString("useragent_extend");

		GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = json.optInt("dont_show_loading_dialog_when_wait_token");
		GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = json.optInt("dont_set_screen_orientation_sensor_when_play_video");
		GmSettings.GM_WEBVIEW_SINGLE_PROCESS = json.optInt("gm_webview_single_process");

		GmSettings.GM_SHOW_LOADING = json.optInt("gmShowLoading");
		GmSettings.GM_USE_FONTS = json.optInt("gmUseFonts");

		String language = json.optString("language");
		if (!TextUtils.isEmpty(language)) {
			// The language from these props applies only until setLanguage or LANGUAGE_CODE has
			// set newLanguageCode. After that, it is neither applied nor recorded.
			if (TextUtils.isEmpty(newLanguageCode)) {
				oldLanguageCode = language;
				mGmBridge.setLanguage(language);
			}
		}
	}
}
