/*
 * Requests runtime permissions and reports those that stay denied. toReqPermission shows an
 * explanation dialog before the system request when any permission needs a rationale and the
 * ENABLE_UNISDK_PERMISSION_UI feature is on; otherwise it requests directly. Cancelling the dialog
 * calls OnDenyCallback instead of requesting. After a denial, showFailureHint can show a toast
 * that tells "denied" apart from "denied and no longer askable". It then posts a
 * uniSDKPermissionDenied JSON message, listing the permissions still not granted, to
 * SdkBase.extendFuncCall. Texts are looked up by resource name at runtime.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.widget.Toast;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

class LbsPermissionUtil {

    interface OnDenyCallback {
        void onDeny();
    }

    /**
     * getIdentifier returns 0 when no resource of that name exists, and getString turns that into
     * an empty string.
     */
    private static int getStringId(Context c, String strName) {
        return c.getResources().getIdentifier(strName,
                "string" , c.getPackageName());
    }

    private static String getString(Context c, String strName) {
        int strId = getStringId(c, strName);
        if (strId <= 0)
            return "";
        return c.getString(strId);
    }

    /**
     * Without a handler nothing happens at all, not even the direct request, because the dialog
     * path needs the handler.
     */
    static void toReqPermission(final Activity activity, Handler handler, final int reqCode, final String[] permissions, final OnDenyCallback callback) {
        if (handler == null)
            return;

        boolean shouldRequest = false;

        // True if any permission needs a rationale; once true, the short-circuit skips the
        // remaining checks.
        for (String p: permissions) {
            shouldRequest = shouldRequest || ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
        }

        boolean unisdkEnablePermissionUi = SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_UI");

        if (shouldRequest && unisdkEnablePermissionUi) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(getStringId(activity, "unisdk_lbs_permission_message"))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The outcome arrives through the activity's permission-result
                                    // callback with reqCode.
                                    ActivityCompat.requestPermissions(activity, permissions, reqCode);
                                }
                            })
                            .setNeutralButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel makes no request; callback may be null.
                                    if (callback != null)
                                        callback.onDeny();
                                }
                            })
                            .create()
                            .show();
                }
            });
        } else {
            ActivityCompat.requestPermissions(activity, permissions, reqCode);
        }
    }

    static void showFailureHint(final Activity activity, Handler handler, final String channel, final String ... permissions) {
        boolean unisdkEnablePermissionUi = SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_UI");
        if (unisdkEnablePermissionUi) {
            // Stops at the first permission that is denied and gets no rationale, the state after
            // "don't ask again". For example, [granted A, such a B] gives true; if no permission
            // matches, the flag ends false.
            boolean neverAgainFlag = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    neverAgainFlag = true;
                } else {
                    neverAgainFlag = false;
                }
                if (neverAgainFlag) {
                    break;
                }
            }

            if (neverAgainFlag) {
                Toast.makeText(activity, getString(activity, "unisdk_lbs_permission_deny_more"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, getString(activity, "unisdk_lbs_permission_deny"), Toast.LENGTH_LONG).show();
            }
        }

        // Collected whether or not the toast feature is on, so the denial report is always built
        // from the current grant state.
        final HashSet<String> denySet = new HashSet<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denySet.add(permission);
            }
        }

        // With no handler, the denial is not reported.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SdkBase inst = (SdkBase)SdkMgr.getInst();
                    JSONObject json = new JSONObject();
                    // JSON errors are swallowed, and whatever was built is still sent, e.g.
                    // {"methodId":"uniSDKPermissionDenied","permissions":["p1"],"channel":"c"};
                    // HashSet order is unspecified.
                    try {
                        json.putOpt("methodId", "uniSDKPermissionDenied");
                        JSONArray arr = new JSONArray();
                        for(String p: denySet) {
                            arr.put(p);
                        }
                        json.putOpt("permissions", arr);
                        json.putOpt("channel", channel);
                    } catch (Exception e) {
                    }
                    inst.extendFuncCall(json.toString());
                }
            });
        }
    }
}
