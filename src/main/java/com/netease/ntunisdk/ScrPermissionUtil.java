/*
 * Requests runtime permissions, with an optional explanation dialog, and reports those that stay
 * denied. toReqPermission picks one of three paths: a rationale dialog when a permission needs one
 * and ENABLE_UNISDK_PERMISSION_UI is on, a tips dialog when ENABLE_UNISDK_PERMISSION_TIPS is on,
 * or a direct request. Both dialogs share one OK listener that requests and one cancel listener
 * that calls OnDenyCallback. showDialog uses the Alerter class when it can be loaded and a plain
 * AlertDialog otherwise, and caches that check in static flags. showFailureHint toasts about the
 * denial and posts a uniSDKPermissionDenied JSON message that pairs each denied permission with a
 * dontAskAgain flag.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

class ScrPermissionUtil {

    interface OnDenyCallback {
        void onDeny();
    }

    /**
     * getIdentifier returns 0 for an unknown name; the string-name getString maps that to "".
     */
    private static int getStringId(Context c, String strName) {
        return c.getResources().getIdentifier(strName,
                "string" , c.getPackageName());
    }

    public static String getString(Context c, String strName) {
        int strId = getStringId(c, strName);
        if (strId <= 0)
            return "";
        return c.getString(strId);
    }

    private static String getString(Context c, int strId) {
        return c.getString(strId);
    }

    /**
     * A null handler returns without requesting, because every dialog path posts through it.
     */
    static void toReqPermission(final Activity activity, Handler handler, final int reqCode, final String[] permissions, final OnDenyCallback callback) {
        if (handler == null)
            return;

        boolean shouldRequest = false;

        for (String p: permissions) {
            // True if any permission needs a rationale; evaluation stops calling the check once it
            // is true.
            shouldRequest = shouldRequest || ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
        }

        boolean unisdkEnablePermissionUi = SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_UI");
        boolean unisdkEnablePermissionTips = SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_TIPS");

        // Both listeners are shared by the two dialog variants, so OK and cancel behave the same
        // whichever message is shown.
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, permissions, reqCode);
            }
        };
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onDeny();
                }
            }
        };

        // The rationale dialog needs both a rationale and the UI feature. The tips dialog needs
        // only its feature, so it can appear even on a first request. Both texts can be replaced
        // by the UNISDK_CSCR_PERMISSION_TIPS property.
        if (shouldRequest && unisdkEnablePermissionUi) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The resource text is passed to getPropStr as the default for the property.
                    String msg = SdkMgr.getInst().getPropStr(
                            "UNISDK_CSCR_PERMISSION_TIPS",
                            getString(activity, "unisdk_scr_permission_message")
                    );
                    showDialog(activity, msg,
                            getString(activity, android.R.string.ok),
                            getString(activity, android.R.string.cancel),
                            okListener, cancelListener);

                }
            });
        } else if (unisdkEnablePermissionTips) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = SdkMgr.getInst().getPropStr(
                            "UNISDK_CSCR_PERMISSION_TIPS",
                            getString(activity, "unisdk_scr_permission_tips")
                    );
                    showDialog(activity, msg,
                            getString(activity, android.R.string.ok),
                            getString(activity, android.R.string.cancel),
                            okListener, cancelListener);
                }
            });
        } else {
            ActivityCompat.requestPermissions(activity, permissions, reqCode);
        }
    }

    /**
     * sHasCheckAlter makes the class lookup run only once per process; sHasAlter holds its result.
     */
    private static boolean sHasCheckAlter;
    private static boolean sHasAlter;
    private static void showDialog(Activity activity, String msg, String ok, String cancel, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2) {
        // Alerter is optional; fall back to a plain AlertDialog when it is absent
        if (!sHasCheckAlter) {
            try {
                // If the class cannot be found, the exception is caught and sHasAlter stays false,
                // so the AlertDialog branch is used.
                Class.forName("com.netease.ntunisdk.base.view.Alerter");
                sHasAlter = true;
            } catch (Exception e) {
            }

            sHasCheckAlter = true;
        }
        if (sHasAlter) {
            com.netease.ntunisdk.base.view.Alerter alerter = new com.netease.ntunisdk.base.view.Alerter(activity);
            // The same message, button labels and listeners are handed to Alerter, so both dialog
            // kinds route clicks identically.
            alerter.showDialog(null, msg, ok, listener, cancel, listener2, null);
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(msg)
                    .setPositiveButton(ok, listener)
                    .setNeutralButton(cancel, listener2)
                    .create()
                    .show();
        }
    }

    static void showFailureHint(final Activity activity, Handler handler, final String channel, final String ... permissions) {
        boolean unisdkEnablePermissionUi = SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_UI");
        if (unisdkEnablePermissionUi) {
            boolean neverAgainFlag = false;
            // Stops at the first permission that is denied and gets no rationale; that selects the
            // deny_more toast. Otherwise the flag ends false and the plain deny toast is used.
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
                Toast.makeText(activity, getString(activity, "unisdk_scr_permission_deny_more"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, getString(activity, "unisdk_scr_permission_deny"), Toast.LENGTH_LONG).show();
            }
        }

        // Built from the current grant state, whether or not the toast feature is on.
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
                    try {
                        json.putOpt("channel", channel);
                        json.putOpt("methodId", "uniSDKPermissionDenied");
                        JSONArray arr = new JSONArray();
                        JSONArray neverAgainArr = new JSONArray();
                        // permissions and dontAskAgain line up by index because both are appended
                        // in the same pass. For example, a denied permission that still gets a
                        // rationale adds false; the rationale check runs when the posted task
                        // runs.
                        for(String permission: denySet) {
                            arr.put(permission);
                            boolean neverAgain = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                            neverAgainArr.put(neverAgain);
                        }
                        json.putOpt("permissions", arr);
                        json.putOpt("dontAskAgain", neverAgainArr);
                    } catch (Exception e) {
                    }
                    inst.extendFuncCall(json.toString());
                }
            });
        }
    }
}
