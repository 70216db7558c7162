/*
 * Runs "requestPermission" for the permission module. It splits the comma-separated
 * "permissionName", answers at once when the system is older than API 23 or every permission is
 * already held, and otherwise stores the request and asks the activity. Only one request is stored
 * at a time. The answer closes it in one of two ways: directly from the permission result, or,
 * when a refusal is final and the caller allowed it, after a dialog and possibly a trip to the
 * app's settings page. Each path ends in answer(), which adds "result" and "respCode" to the
 * caller's JSON and sends it through ModulesManager.callback.
 */
package com.netease.ntunisdk.modules.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * The "permission" module: requestPermission asks for the comma-separated "permissionName" and answers the
 * source's callback with the same JSON plus "result", a comma-separated 0 (granted) / 1 (refused) per permission.
 * A permission the player refused for good can still be granted in the app's settings when the caller gives
 * "gotoSetting" and its "gotoSettingReason".
 */
class PermissionModule {
    private static final String TAG = "UniSDK PermissionModule";
    /**
     * Used both for the permission request and for the settings page, so both come back to this
     * module.
     */
    static final int REQUEST_CODE = 0x4e50;

    private final ModulesManager manager;
    /**
     * The one outstanding request, written and read under this object's lock; a new call replaces
     * it.
     */
    private String pendingSource;
    private JSONObject pendingParams;
    private Activity pendingActivity;

    PermissionModule(ModulesManager manager) {
        this.manager = manager;
    }

    String call(String source, String methodId, JSONObject params, Activity activity) throws Exception {
        if (!"requestPermission".equals(methodId)) {
            Log.w(TAG, "unknown methodId: " + methodId);
            return "";
        }
        // Example: " android.permission.CAMERA , android.permission.RECORD_AUDIO " gives the two
        // names without spaces. An empty "permissionName" gives one empty name.
        String[] permissions = params.optString("permissionName").trim().split("\\s*,\\s*");
        // Below API 23 permissions are granted at install. A new int array is all 0, which is
        // PERMISSION_GRANTED, so the answer is "0" for each name.
        if (Build.VERSION.SDK_INT < 23 || allGranted(activity, permissions)) {
            int[] granted = new int[permissions.length];
            answer(source, params, granted);
            return "";
        }
        // Stored before the request is made, because the result arrives later through
        // onRequestPermissionsResult.
        synchronized (this) {
            pendingSource = source;
            pendingParams = params;
            pendingActivity = activity;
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
        // Results with other request codes belong to other code in the host activity.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        final String source;
        final JSONObject params;
        final Activity activity;
        synchronized (this) {
            source = pendingSource;
            params = pendingParams;
            activity = pendingActivity;
        }
        // Nothing is pending, either because it was never requested or because it was already
        // answered, so the result is ignored.
        if (params == null) {
            return;
        }
        // The dialog is shown only when at least one refused permission gets no rationale from the
        // system, "gotoSetting" is "true" in any case, and "gotoSettingReason" is not empty;
        // "positiveText" and "negativeText" override the button labels.
        if (activity != null && deniedForGood(activity, permissions, grantResults)
                && "true".equalsIgnoreCase(params.optString("gotoSetting"))
                && !TextUtils.isEmpty(params.optString("gotoSettingReason"))) {
            // asked not to be asked again: the player may still grant it in the app's settings
            new AlertDialog.Builder(activity)
                    .setMessage(params.optString("gotoSettingReason"))
                    .setCancelable(false)
                    .setPositiveButton(params.optString("positiveText", activity.getString(android.R.string.ok)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the same REQUEST_CODE so that returning from settings
                                    // reaches onActivityResult, which re-checks the permissions.
                                    activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", activity.getPackageName(), null)), REQUEST_CODE);
                                }
                            })
                    .setNegativeButton(params.optString("negativeText", activity.getString(android.R.string.cancel)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel answers at once with the permissions as they stand
                                    // now.
                                    answerPending(activity);
                                }
                            })
                    .show();
            // The request stays pending so that answerPending can answer it after the dialog or
            // the settings page.
            return;
        }
        // Cleared before answering, so a listener that starts a new request from inside its
        // callback does not have that request wiped.
        clearPending();
        answer(source, params, grantResults);
    }

    /** back from the app's settings page */
    void onActivityResult(int requestCode) {
        Activity activity;
        synchronized (this) {
            activity = pendingActivity;
        }
        // A null activity means nothing is pending, so unrelated results with the same code do
        // nothing.
        if (requestCode == REQUEST_CODE && activity != null) {
            answerPending(activity);
        }
    }

    private void answerPending(Activity activity) {
        String source;
        JSONObject params;
        synchronized (this) {
            source = pendingSource;
            params = pendingParams;
        }
        // Cleared first so that a second return cannot answer the same request twice.
        clearPending();
        if (params == null) {
            return;
        }
        String[] permissions = params.optString("permissionName").trim().split("\\s*,\\s*");
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Stores PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) per name, which answer turns
            // into 0 or 1.
            results[i] = activity.checkSelfPermission(permissions[i].trim());
        }
        answer(source, params, results);
    }

    private synchronized void clearPending() {
        pendingSource = null;
        pendingParams = null;
        pendingActivity = null;
    }

    private static boolean deniedForGood(Activity activity, String[] permissions, int[] grantResults) {
        // Bounded by both arrays; an interrupted request can give empty results, and then this
        // returns false.
        for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !activity.shouldShowRequestPermissionRationale(permissions[i])) {
                return true;
            }
        }
        return false;
    }

    private void answer(String source, JSONObject params, int[] grantResults) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < grantResults.length; i++) {
            if (i > 0) {
                result.append(',');
            }
            // Example: grant results {0, -1} give "0,1".
            result.append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? 0 : 1);
        }
        try {
            params.put("result", result.toString());
            // respCode is 0 only when there is at least one result and none is 1: "0,0" gives 0,
            // while "0,1" or an empty result gives 1.
            params.put("respCode", grantResults.length > 0 && result.indexOf("1") < 0 ? 0 : 1);
        } catch (Exception e) {
            Log.e(TAG, "answer: " + e);
        }
        // Runs on whichever thread produced the result, so the listener is called on that thread.
        manager.callback(source, ModulesManager.MODULE_PERMISSION, params.toString());
    }
}
