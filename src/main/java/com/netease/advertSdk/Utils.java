/*
 * Loads SDK settings from JSON files in the app's assets into one static string table, and reads
 * flags and values back from that table. readNtunisdkConfig reads one of two fixed asset names and
 * stores three on/off switches as "1" or "0". readConfig reads a named asset, Base64-decodes it
 * when StrUtil judges it encoded, copies selected keys through doConfigVal, and passes the server
 * key to StrUtil.setKey. The boolean getters return false until the matching reader has stored a
 * "1". getUnisdkDeviceId fetches a device id through ModulesManager and does not use the table.
 */
package com.netease.advertSdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.netease.ntunisdk.base.utils.StrUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils {

    private static final String TAG = "Utils";
    private static final String HTTP_UTF8   = "UTF-8";
    /**
     * Shared by every reader and getter in this class. A key is absent until a reader or
     * setPropStr stores it. Hashtable cannot hold null, which is why setPropStr removes the key
     * instead of storing null.
     */
    private static Hashtable<String, String> propDict = new Hashtable<String, String>();


    /**
     * Tries "ntunisdk_config" first and only logs if it cannot be opened. It then opens
     * "ntunisdk.cfg", whose failure throws an IOException that the outer handler logs.
     */
    public static void readNtunisdkConfig(Context context) {
        AssetManager am = context.getAssets();
        InputStream inputStreamr = null;
        try {
            try {
                inputStreamr = am.open("ntunisdk_config", AssetManager.ACCESS_BUFFER);
            } catch (Exception e) {
                Log.d(TAG, "fail to read ntunisdk_config, try ntunisdk.cfg");
            }
            if (null == inputStreamr) {
                inputStreamr = am.open("ntunisdk.cfg", AssetManager.ACCESS_BUFFER);
            }
            if (null == inputStreamr) {
                Log.d(TAG, "ntunisdk_config/ntunisdk.cfg null");
                return;
            }

            // available() is used as the whole asset size. An empty asset returns before any flag
            // is set, so the getters keep returning false.
            int index = inputStreamr.available();
            if (index == 0) {
                Log.d(TAG, "0 == index");
                return;
            }
            byte[] buffer = new byte[index];
            inputStreamr.read(buffer);
            String configStr = new String(buffer, HTTP_UTF8);
            Log.d(TAG, configStr);

            JSONTokener jsonParser = new JSONTokener(configStr);
            try {
                JSONObject jsonObj = (JSONObject) jsonParser.nextValue();

                // optInt yields 0 for a missing or non-numeric key, so only an exact 1 becomes
                // "1". For example, "GAME_DMA": 2 stores "0" and isGameDMA() is false.
                int no_android_id = jsonObj.optInt("NO_ANDROIDID");
                int disable_access_data = jsonObj.optInt("DISABLE_ACCESS_DATA");
                int game_dma = jsonObj.optInt("GAME_DMA");

                setPropStr("isGaidMust", no_android_id == 1 ? "1" : "0");
                setPropStr("disableAccessData", disable_access_data == 1 ? "1" : "0");
                setPropStr("gameDma", game_dma == 1 ? "1" : "0");
            } catch (JSONException e) {
                Log.i(TAG,"ntunisdk_config/ntunisdk.cfg config parse to json error");
            }
        } catch (IOException e) {
            Log.i(TAG,"ntunisdk_config/ntunisdk.cfg config not found");
        } finally {
            // Closes whichever of the two assets was opened, including after a parse error or an
            // early return.
            try {
                if (inputStreamr != null){
                    inputStreamr.close();
                }
            } catch (IOException e) {}
        }
    }

    /**
     * 是否必须获取gaid才能完成初始化
     */

    public static boolean isGaidMust() {
        // Returns false when readNtunisdkConfig has not run, because getPropStr then returns null.
        return "1".equals(getPropStr("isGaidMust"));
    }

    /**
     * game_dma
     */

    public static boolean isGameDMA() {
        return "1".equals(getPropStr("gameDma"));
    }

    /**
     * disable_access_data
     */

    public static boolean disableAccessData() {
        return "1".equals(getPropStr("disableAccessData"));
    }

    /**
     * Detects the consent manager only by whether its class can be loaded. A missing class is
     * logged and gives false.
     */
    public static boolean hasCmp(){
        try{
            Class.forName("com.netease.ntunisdk.SdkConsentManager");
            return true;
        } catch (ClassNotFoundException e) {
            Log.d(TAG,"no cmp");
        } 
        return false;
    }

    /**
     * Unlike readNtunisdkConfig, there is no fallback name. A missing or empty asset logs a
     * message and returns without changing the table.
     */
    public static void readConfig(Context context, String fileName) {
        Log.d(TAG, "readConfig");
        Log.d(TAG, "fileName=" + fileName);
        AssetManager am = context.getAssets();

        // Read from the /assets directory
        InputStream is = null;
        String json = null;
        try {
            is = am.open(fileName, AssetManager.ACCESS_BUFFER);
            int size = is.available();
            if ( size == 0 ) {
                Log.w(TAG, fileName + " is empty");
                return;
            }
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, HTTP_UTF8);

        }  catch (IOException e) {
            Log.d(TAG, fileName + " read exception");
            return;
        }

        if ( TextUtils.isEmpty(json) )  {
            Log.d(TAG, fileName + " is empty");
            return;
        }

        try {
            // 如果json字符串为base64编码，需要先进行解码
            if( StrUtil.isBase64(json)) {
                json = new String(Base64.decode(json,Base64.DEFAULT), HTTP_UTF8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Full-width colons and curly quotes are only reported in the log. Parsing still goes
        // ahead on the same text.
        if (json.contains("：") || json.contains("“") || json.contains("”")) {
            Log.e(TAG, fileName + "包含中文特殊字符");
        }

        JSONTokener jsonParser = new JSONTokener(json);
        try {
            JSONObject jsonObj = (JSONObject)jsonParser.nextValue();

            // The server key is stored without StrUtil.validate. If the key is absent, getPropStr
            // returns null and null is passed to setKey.
            doConfigVal(jsonObj, "UNISDK_SERVER_KEY", false);
            StrUtil.setKey(getPropStr("UNISDK_SERVER_KEY"));

            // These keys go through StrUtil.validate before storage. A key missing from the file
            // leaves any earlier value in the table unchanged.
            doConfigVal(jsonObj, "APPSFLYER_DEV_KEY");
            doConfigVal(jsonObj, "APPSFLYER_CURRENCY_CODE");
            doConfigVal(jsonObj, "INIT_NOT_CUID");
            doConfigVal(jsonObj, "TEMPLATE_ID");
            doConfigVal(jsonObj, "PRE_INSTALL_ATTRIBUTION");
            doConfigVal(jsonObj, "DEBUG_MODE");

        } catch (JSONException e) {
            Log.d(TAG, fileName +" config parse to json error");
            return;
        }
    }

    /**
     * Defaults to running the value through StrUtil.validate.
     */
    protected static void doConfigVal(JSONObject jsonObj, String propKey) {
        doConfigVal(jsonObj, propKey, true);
    }

    /**
     * Does nothing when the key is absent. getString turns numbers and booleans into their text,
     * so {"DEBUG_MODE": 1} stores "1".
     */
    protected static void doConfigVal(JSONObject jsonObj, String propKey, boolean bHttpChar) {
        if ( ! jsonObj.has(propKey))
            return ;

        String val = null;
        try {
            val = jsonObj.getString(propKey);
        } catch (JSONException e) {
        }

        if (val != null){
            setPropStr(propKey, bHttpChar?StrUtil.validate(val):val);
        }
    }

    public static String getPropStr(String iName) {
        if (propDict.containsKey(iName))
            return propDict.get(iName);
        return null;
    }

    /**
     * A null value deletes the key, so getPropStr then returns null.
     */
    public static void setPropStr(String key, String value) {
        if (value == null) {
            propDict.remove(key);
        } else {
            propDict.put(key, value);
        }
    }

    /**
     * Sends {"methodId":"getUDID","isNoAndroidId":flag} to the "deviceInfo" call of the
     * "appsflyer" module. Returns "" when ModulesManager has no instance.
     */
    public static String getUnisdkDeviceId(boolean isGaidMustReturn) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodId", "getUDID");
            jsonObject.put("isNoAndroidId", isGaidMustReturn);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ModulesManager.getInst() != null ?
                ModulesManager.getInst().extendFunc("appsflyer","deviceInfo", jsonObject.toString()) : "";
    }
}
