package com.netease.ntunisdk.modules.api;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

/**
 * The "permission" module: requestPermission asks for the comma-separated "permissionName" and answers the
 * source's callback with the same JSON plus "result", a comma-separated 0 (granted) / 1 (refused) per permission.
 */
class PermissionModule {
    private static final String TAG = "UniSDK PermissionModule";
    static final int REQUEST_CODE = 0x4e50;

    private final ModulesManager manager;
    private String pendingSource;
    private JSONObject pendingParams;

    PermissionModule(ModulesManager manager) {
        this.manager = manager;
    }

    String call(String source, String methodId, JSONObject params, Activity activity) throws Exception {
        if (!"requestPermission".equals(methodId)) {
            Log.w(TAG, "unknown methodId: " + methodId);
            return "";
        }
        String[] permissions = params.optString("permissionName").split(",");
        if (Build.VERSION.SDK_INT < 23 || allGranted(activity, permissions)) {
            int[] granted = new int[permissions.length];
            answer(source, params, granted);
            return "";
        }
        synchronized (this) {
            pendingSource = source;
            pendingParams = params;
        }
        activity.requestPermissions(permissions, REQUEST_CODE);
        return "";
    }

    private static boolean allGranted(Activity activity, String[] permissions) {
        for (String p : permissions) {
            if (activity.checkSelfPermission(p.trim()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String source;
        JSONObject params;
        synchronized (this) {
            source = pendingSource;
            params = pendingParams;
            pendingSource = null;
            pendingParams = null;
        }
        if (params != null) {
            answer(source, params, grantResults);
        }
    }

    /** back from the app's settings page: nothing is pending there */
    void onActivityResult(int requestCode) {
        if (requestCode == REQUEST_CODE) {
            Log.d(TAG, "back from settings");
        }
    }

    private void answer(String source, JSONObject params, int[] grantResults) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < grantResults.length; i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? 0 : 1);
        }
        try {
            params.put("result", result.toString());
            params.put("respCode", grantResults.length > 0 && result.indexOf("1") < 0 ? 0 : 1);
        } catch (Exception e) {
            Log.e(TAG, "answer: " + e);
        }
        manager.callback(source, ModulesManager.MODULE_PERMISSION, params.toString());
    }
}
