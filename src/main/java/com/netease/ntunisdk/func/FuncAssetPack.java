/*
 * Bridges a JSON command interface to the Play asset-pack library: extendFunc reads methodId and
 * dispatches to one private handler per command, and each handler first obtains the shared
 * AssetPackManager lazily. Results go back asynchronously through sdkRef's extendFuncCall, mostly
 * as the incoming request object with result fields added, so each reply still carries its
 * methodId. One lazily built state listener pushes onPackStateUpdate messages for pack changes
 * and, when a pack waits for Wi-Fi, asks the user about cellular data. getAssetPackStateJson and
 * the three text helpers turn library states and codes into the JSON shape sent back.
 */
package com.netease.ntunisdk.func;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.gms.tasks.OnSuccessListener;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuncAssetPack extends FuncBase {

    private static final String TAG = "FuncAssetPack";

    /**
     * Created on first use by getAssetPackManager and then reused; onDestroy clears its listeners
     * only if it was ever created.
     */
    private com.google.android.play.core.assetpacks.AssetPackManager assetPackManager;
    /**
     * Kept as a single instance so unregisterPackUpdateListener passes the very object that
     * registerPackUpdateListener registered; a newly built listener would not match it.
     */
    private com.google.android.play.core.assetpacks.AssetPackStateUpdateListener assetPackStateUpdateListener;

    @Override
    public void extendFunc(JSONObject funcJS) {

        // Matching ignores case, and a methodId that matches no branch is dropped without any
        // reply.
        String methodId = funcJS.optString("methodId");

        if ("registerPackUpdateListener".equalsIgnoreCase(methodId)) {
            registerPackUpdateListener();
        } else if ("unregisterPackUpdateListener".equalsIgnoreCase(methodId)) {
            unregisterPackUpdateListener();
        } else if ("getPackStates".equalsIgnoreCase(methodId)) {
            getPackStates(funcJS);
        } else if ("removePack".equalsIgnoreCase(methodId)) {
            removePack(funcJS);
        } else if ("fetchPack".equalsIgnoreCase(methodId)) {
            fetchPack(funcJS);
        } else if ("cancelPack".equalsIgnoreCase(methodId)) {
            cancelPack(funcJS);
        } else if ("getPackLocations".equalsIgnoreCase(methodId)) {
            getPackLocations(funcJS);
        } else if ("showCellularDataConfirmation".equalsIgnoreCase(methodId)) {
            showCellularDataConfirmation(funcJS);
        }
    }

    @Override
    public void extendFunc(JSONObject funcJS, Object... params) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {

        // Covers the case where no command ever ran, so the manager was never created.
        if (assetPackManager != null) {
            assetPackManager.clearListeners();
        }
    }

    @Override
    public void onResume() {
    }

    private void getAssetPackManager() {
        if (assetPackManager == null) {
            // Built from the application context rather than the activity held in contextRef.
            assetPackManager = com.google.android.play.core.assetpacks.AssetPackManagerFactory.getInstance(contextRef.get().getApplicationContext());
        }
    }

    private com.google.android.play.core.assetpacks.AssetPackStateUpdateListener getAssetPackStateUpdateListener() {
        if (assetPackStateUpdateListener == null) {
            //设置监听器
            assetPackStateUpdateListener = new com.google.android.play.core.assetpacks.AssetPackStateUpdateListener() {
                @Override
                public void onStateUpdate(com.google.android.play.core.assetpacks.AssetPackState assetPackState) {

                    UniSdkUtils.i(TAG, "Status: " + statusToText(assetPackState.status()));

                    try {
                        // Ensures the manager exists before getPackLocation is called on it below.
                        getAssetPackManager();
                        JSONObject output = new JSONObject();
                        output.putOpt("methodId", "onPackStateUpdate");
                        // Name is passed as null so getAssetPackStateJson falls back to the
                        // state's own name; when the location lookup gives null, only state fields
                        // are written.
                        output.putOpt("result", getAssetPackStateJson(null, assetPackState, assetPackManager.getPackLocation(assetPackState.name())));
                        sdkRef.get().extendFuncCall(output.toString());
                    } catch (Exception e) {
                        // A failure while building or sending the update is only printed, and the
                        // Wi-Fi check that follows still runs.
                        e.printStackTrace();
                    }

                    // 等待WIFI
                    if (assetPackState.status() == com.google.android.play.core.assetpacks.model.AssetPackStatus.WAITING_FOR_WIFI) {
                        //提示用户确认使用移动数据下载
                        assetPackManager.showCellularDataConfirmation((Activity) contextRef.get()).addOnSuccessListener(new OnSuccessListener<Integer>() {
                            // The user's choice arrives as an integer result code and is sent as
                            // its own showCellularDataConfirmation message, apart from the state
                            // update; only a success listener is attached, so a failed prompt
                            // sends nothing.
                            @Override
                            public void onSuccess(Integer integer) {
                                try {
                                    JSONObject output = new JSONObject();
                                    output.put("methodId", "showCellularDataConfirmation");
                                    output.put("resultCode", integer);
                                    sdkRef.get().extendFuncCall(output.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            };
        }

        return assetPackStateUpdateListener;
    }

    private static JSONObject getAssetPackStateJson(String packName, com.google.android.play.core.assetpacks.AssetPackState assetPackState, AssetPackLocation assetPackLocation) {
        JSONObject output = new JSONObject();
        try {
            // putOpt with a null name stores nothing, which is what lets the has check below use
            // the state's name instead; getPackLocations passes its map key here, while the
            // listener and getPackStates pass null.
            output.putOpt("name", packName);

            if (assetPackState != null) {
                if (!output.has("name")) {
                    output.putOpt("name", assetPackState.name());
                }
                // Codes the helpers do not list still appear as numbers, paired with the text
                // UNKNOWN or NONE.
                output.putOpt("status", assetPackState.status());
                output.putOpt("statusText", statusToText(assetPackState.status()));
                output.putOpt("errorCode", assetPackState.errorCode());
                output.putOpt("errorText", errorCodeToText(assetPackState.errorCode()));
                output.putOpt("bytesDownloaded", assetPackState.bytesDownloaded());
                output.putOpt("totalBytesToDownload", assetPackState.totalBytesToDownload());
            }

            // getPackLocations passes no state, so its entries carry only name and location
            // fields; a null location leaves the path fields out.
            if (assetPackLocation != null) {
                output.putOpt("assetsPath", assetPackLocation.assetsPath());
                output.putOpt("path", assetPackLocation.path());
                output.putOpt("packStorageMethod", assetPackLocation.packStorageMethod());
                output.putOpt("packStorageMethodText", methodToText(assetPackLocation.packStorageMethod()));
            }
        } catch (Exception e) {
            // On an exception the partly filled object is still returned.
            e.printStackTrace();
        }
        return output;
    }

    // 注册资源包下载监听
    private void registerPackUpdateListener() {
        // Registering twice hands the manager the same listener object both times.
        getAssetPackManager();
        //设置监听器
        assetPackManager.registerListener(getAssetPackStateUpdateListener());
    }

    private void unregisterPackUpdateListener() {
        // Calling this before any registration still builds the listener, then asks the manager to
        // remove an object it was never given.
        getAssetPackManager();
        //移除监听器
        assetPackManager.unregisterListener(getAssetPackStateUpdateListener());
    }

    // 获取包状态
    private void getPackStates(final JSONObject funcJs) {
        JSONArray modules = funcJs.optJSONArray("modules");
        // A missing or empty modules array produces no query and no reply message.
        if (modules != null && modules.length() > 0) {
            getAssetPackManager();
            List<String> packNames = new LinkedList<>();
            for (int i = 0; i != modules.length(); i++) {
                String pack = modules.optString(i);
                // Empty entries are skipped; duplicates are passed on as given.
                if (!TextUtils.isEmpty(pack)) {
                    packNames.add(pack);
                }
            }
            // The callback runs after this method returns, so funcJs is captured as final and
            // reused as the reply object.
            assetPackManager.getPackStates(packNames).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.play.core.assetpacks.AssetPackStates>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.android.play.core.assetpacks.AssetPackStates> task) {
                    try {
                        // suc is written in both cases, so a failed query still replies, just
                        // without a results array.
                        funcJs.putOpt("suc", task.isSuccessful());
                        if (task.isSuccessful()) {
                            Map<String, AssetPackState> packStates = task.getResult().packStates();
                            JSONArray results = new JSONArray();
                            for (Map.Entry<String, AssetPackState> entry : packStates.entrySet()) {
                                String pack = entry.getKey();
                                // Each pack's location is looked up separately from the states
                                // map; for a pack with no location, path fields are left out.
                                results.put(getAssetPackStateJson(null, entry.getValue(), assetPackManager.getPackLocation(pack)));
                            }
                            funcJs.putOpt("results", results);
                        }
                        // The reply carries the original methodId and modules plus the added
                        // fields.
                        sdkRef.get().extendFuncCall(funcJs.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // 删除包
    private void removePack(final JSONObject funcJs) {
        getAssetPackManager();
        // A missing or empty module name skips the removal and sends no reply.
        String pack = funcJs.optString("module");
        if (!TextUtils.isEmpty(pack)) {
            assetPackManager.removePack(pack).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                    try {
                        // Only the task's success flag is reported; no error detail is included.
                        funcJs.putOpt("result", task.isSuccessful());
                        sdkRef.get().extendFuncCall(funcJs.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // 下载资源包
    private void fetchPack(JSONObject funcJs) {
        getAssetPackManager();

        JSONArray modules = funcJs.optJSONArray("modules");
        if (modules != null && modules.length() > 0) {
            List<String> packNames = new LinkedList<>();
            for (int i = 0; i != modules.length(); i++) {
                String pack = modules.optString(i);
                if (!TextUtils.isEmpty(pack)) {
                    packNames.add(pack);
                }
            }

            // No reply is sent from here; pack progress reaches the caller only as
            // onPackStateUpdate messages, and only while the listener is registered.
            assetPackManager.fetch(packNames).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.play.core.assetpacks.AssetPackStates>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.android.play.core.assetpacks.AssetPackStates> assetPackStatesTask) {

                }
            });
        }
    }

    // 取消下载
    private void cancelPack(JSONObject funcJs) {
        getAssetPackManager();
        JSONArray modules = funcJs.optJSONArray("modules");
        if (modules != null && modules.length() > 0) {
            List<String> packNames = new LinkedList<>();
            for (int i = 0; i != modules.length(); i++) {
                String pack = modules.optString(i);
                if (!TextUtils.isEmpty(pack)) {
                    packNames.add(pack);
                }
            }
            // cancel returns the states directly; they are only logged, and the caller receives no
            // reply.
            AssetPackStates assetPackStates = assetPackManager.cancel(packNames);
            UniSdkUtils.i(TAG, "cancel: " + assetPackStates);
            UniSdkUtils.i(TAG, "cancel: " + assetPackStates.packStates());
        }
    }

    // 获取本地包路径
    private void getPackLocations(JSONObject funcJs) {
        getAssetPackManager();
        // Pack names come from the map keys, so each entry's name is passed in directly instead of
        // read from a state.
        Map<String, AssetPackLocation> packLocations = assetPackManager.getPackLocations();

        try {
            JSONArray results = new JSONArray();
            for (Map.Entry<String, AssetPackLocation> entry : packLocations.entrySet()) {
                String pack = entry.getKey();
                results.put(getAssetPackStateJson(pack, null, entry.getValue()));
            }
            funcJs.putOpt("results", results);
            // The reply is sent on the calling thread, before this method returns, unlike the
            // task-based commands.
            sdkRef.get().extendFuncCall(funcJs.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 提示用户确认使用移动数据下载
    private void showCellularDataConfirmation(final JSONObject funcJS) {
        getAssetPackManager();
        // contextRef must hold an Activity for this cast; the reply reuses funcJS with resultCode
        // added.
        assetPackManager.showCellularDataConfirmation((Activity) contextRef.get()).addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                try {
                    funcJS.put("resultCode", integer);
                    sdkRef.get().extendFuncCall(funcJS.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps the library's numeric error codes to names; a code not listed, for example -8, returns
     * UNKNOWN.
     */
    private static String errorCodeToText(int errorCode) {
        String text = "UNKNOWN";
        switch (errorCode) {
            case 0:
                text = "NO_ERROR";
                break;

            case -1:
                text = "APP_UNAVAILABLE";
                break;
            case -2:
                text = "PACK_UNAVAILABLE";
                break;
            case -3:
                text = "INVALID_REQUEST";
                break;
            case -4:
                text = "DOWNLOAD_NOT_FOUND";
                break;
            case -5:
                text = "API_NOT_AVAILABLE";
                break;
            case -7:
                text = "ACCESS_DENIED";
                break;
            case -6:
                text = "NETWORK_ERROR";
                break;
            case -10:
                text = "INSUFFICIENT_STORAGE";
                break;
            case -11:
                text = "PLAY_STORE_NOT_FOUND";
                break;

            case -12:
                text = "NETWORK_UNRESTRICTED";
                break;
            case -13:
                text = "APP_NOT_OWNED";
                break;
            case -100:
                text = "INTERNAL_ERROR";
                break;
        }
        return text;
    }

    /**
     * Only 0 and 1 have names; any other storage method value yields UNKNOWN.
     */
    private static String methodToText(int packStorageMethod) {
        String text = "UNKNOWN";
        switch (packStorageMethod) {
            case 1:
                text = "APK_ASSETS";
                break;
            case 0:
                text = "STORAGE_FILES";
                break;
        }
        return text;
    }

    /**
     * Uses the library's AssetPackStatus constants; a status matching none of them yields NONE,
     * which differs from the text given for the UNKNOWN constant.
     */
    private static String statusToText(int status) {
        String text = "NONE";
        switch (status) {
            case AssetPackStatus.UNKNOWN:
                text = "UNKNOWN";
                break;
            case AssetPackStatus.PENDING:
                text = "PENDING";
                break;
            case AssetPackStatus.DOWNLOADING:
                text = "DOWNLOADING";
                break;
            case AssetPackStatus.TRANSFERRING:
                text = "TRANSFERRING";
                break;
            case AssetPackStatus.COMPLETED:
                text = "COMPLETED";
                break;
            case AssetPackStatus.FAILED:
                text = "FAILED";
                break;
            case AssetPackStatus.CANCELED:
                text = "CANCELED";
                break;
            case AssetPackStatus.WAITING_FOR_WIFI:
                text = "WAITING_FOR_WIFI";
                break;
            case AssetPackStatus.NOT_INSTALLED:
                text = "NOT_INSTALLED";
                break;
        }
        return text;
    }
}
