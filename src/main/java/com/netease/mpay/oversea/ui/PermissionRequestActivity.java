/*
 * Runs a one-shot runtime permission request inside a host activity, reports the outcome to a
 * caller-supplied callback, and then finishes the activity. startPermissionRequestWithOption parks
 * the callback in a static SparseArray keyed by its hashCode and launches the activity with that
 * key, the option flag and the permission. onCreate takes the callback back out and checks the
 * permission. checkPermission shows an explanation dialog before the system prompt,
 * handlePermissionResult may offer one retry, and a refused non-option request can send the user
 * to app settings, whose return is handled in onActivityResult. The retry flag survives recreation
 * through the saved state bundle.
 */
package com.netease.mpay.oversea.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginOptions;
import com.netease.mpay.oversea.storage.SdkConfigStore;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.Alerter.Builder;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class PermissionRequestActivity extends ActivityController {
    /**
     * Request code matched in handlePermissionResult; results that arrive with any other code are
     * reported as failure.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 101;
    /**
     * Bundle key under which the retry flag is written in onSaveState and read back in onCreate
     * and onRestoreState.
     */
    private static final String KEY_RETRY_SETTING = "RETRY_SETTING";
    private static final String KEY_CALLBACK_ID = "callback_id";
    private static final String KEY_PERMISSION_OPTION = "is_option";

    private String permissionMessage;
    private String retryMessage;
    private String refuseMessage;
    /**
     * Static so that callbacks outlive the launch. Entries are added before the activity starts
     * and removed in onCreate, and a callback whose hashCode equals that of one still waiting
     * replaces it.
     */
    private static SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    private String permission;
    private PermissionCallback callback;

    /**
     * Set once the user taps retry in the retry dialog. It stops a second retry from being offered
     * and lets onStop report the result.
     */
    private boolean retry = false;
    /**
     * True selects the general rationale and refusal strings and ends quietly on denial. False
     * selects the album strings and offers the settings dialog instead.
     */
    private boolean isOption = false;
    private String deviceId;

    public PermissionRequestActivity(Activity activity) {
        super(activity);
    }

    private void checkPermission() {
        // Shows the explanation dialog when the settings say permission was never requested or the
        // system says a rationale should be shown. Otherwise the request is treated as denied
        // without asking.
        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        Logger.log("checkPermission:" + shouldShow + ", hasRequestPermission:" + SdkContext.getSettings().hasRequestPermission);
        if (!SdkContext.getSettings().hasRequestPermission || shouldShow) {
            String ok;
            if (isOption) {
                permissionMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_rationale);
                ok = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            } else {
                permissionMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_album);
                ok = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            }
            Builder.nonCancelableDialog(activity, permissionMessage, ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Before the request, the stored options are updated: autoLogin follows
                    // isFirstLogin and quickEnabled becomes true. hasRequestPermission is then set
                    // from quickEnabled, so it is true afterward and later checks skip this dialog
                    // unless a rationale is due.
                    SdkConfigStore store = new AccountLoader(activity, deviceId)
                            .optionsStore();
                    LoginOptions options = store.getSdkConfig();
                    options.autoLogin = SdkContext.getSettings().isFirstLogin();
                    options.quickEnabled = true;
                    store.saveSdkConfig(options);
                    SdkContext.getSettings().hasRequestPermission = options.quickEnabled;
                    requestPermission();
                }
            }).runPendingTask();
        } else {
            onPermissionDenied();
        }
    }

    private void requestPermission() {
        // Requests a single permission; the answer arrives in onRequestPermissionsResult with code
        // 101.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSIONS);
    }

    private void showRefuseDialog() {
        refuseMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_album_refuse);
        String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
        String ok = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
        // The dialog cannot be dismissed except through its buttons. Confirm opens app settings
        // with request code 102, and the return is handled in onActivityResult. Cancel reports
        // false and finishes.
        Builder.nonCancelableTwoButtonDialog(activity, refuseMessage, ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 去系统设置中设置权限
                        ViewUtil.openAppSettings(activity, 102);
                    }
                }, cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                        activity.finish();
                    }
                }).runPendingTask();

    }

    /**
     * Reports false when a callback exists, then finishes; used for denied option requests.
     */
    private void finishWithFailure() {
        if (callback != null) {
            callback.onResult(false);
        }
        activity.finish();
    }

    /**
     * Option requests fail at once, while album requests first offer the route to app settings.
     */
    private void onPermissionDenied() {
        if (isOption) {
            finishWithFailure();
        } else {
            showRefuseDialog();
        }
    }

    @Override
    public void onStop() {
        // Acts only after a retry was requested and while the activity is not already finishing.
        // In that case it reports the permission state that currently holds and finishes, so a
        // stop after the retry request ends the flow.
        if (!retry || activity.isFinishing())
            return;

        if (callback != null) {
            callback.onResult(NetworkUtil.hasPermission(activity, permission));
        }
        activity.finish();
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState == null)
            return;
        // Restores the retry flag so a recreated activity still knows a retry was already made.
        retry = savedInstanceState.getBoolean(KEY_RETRY_SETTING, false);
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        if (outState == null)
            return;
        outState.putBoolean(KEY_RETRY_SETTING, retry);
    }

    /**
     * Shortcut for an option request of WRITE_EXTERNAL_STORAGE.
     */
    public static void startPermissionRequest(Activity activity, PermissionCallback callback) {
        startPermissionRequestWithOption(activity, true, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
    }

    public static void startPermissionRequestWithOption(Activity activity, boolean option, String permission, PermissionCallback callback) {
        Intent intent = new Intent();
        // Without a callback no extras are written, so onCreate finds no permission and finishes
        // at once.
        if (callback != null) {
            callbacks.put(callback.hashCode(), callback);
            intent.putExtra(KEY_PERMISSION_OPTION, option);
            intent.putExtra(KEY_CALLBACK_ID, callback.hashCode());
            intent.putExtra("permission", permission);
        }
        ActivityLauncher.openIntentWithType(activity, 20, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            retry = savedInstanceState.getBoolean(KEY_RETRY_SETTING, false);
        }

        Intent intent = activity.getIntent();
        // -1 marks a launch without a callback. A callback that is found is removed from the
        // static map, so each id is used once.
        int callbackId = intent.getIntExtra(KEY_CALLBACK_ID, -1);
        if (callbackId != -1) {
            callback = callbacks.get(callbackId);
            callbacks.remove(callbackId);
        }
        deviceId = SdkContext.getInstance().getGameId();
        // A missing option extra defaults to true.
        isOption = intent.getBooleanExtra(KEY_PERMISSION_OPTION, true);
        permission = intent.getStringExtra("permission");
        // An empty or missing permission ends the flow with false before any dialog is shown.
        if (TextUtils.isEmpty(permission)) {
            if (callback != null) {
                callback.onResult(false);
            }
            activity.finish();
        } else {
            checkPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("onActivityResult:enter");
        // Runs on return from app settings: the permission is checked again and the outcome
        // reported, with a refusal toast on failure. The activity finishes in every case.
        if (NetworkUtil.hasPermission(activity, permission)) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            if (isOption) {
                refuseMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_refuse);
            } else {
                refuseMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_album_refuse);
            }
            Toast.makeText(activity, refuseMessage, Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.onResult(false);
            }
        }
        activity.finish();
    }

    private void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Only the first grant result is read, which matches the single permission requested.
            // On denial, a retry dialog is offered only if no retry was made yet, the SDK enables
            // permission retries and the system would still show a rationale. Otherwise a refusal
            // toast is shown and false is reported.
            if ((grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (callback != null) {
                    callback.onResult(true);
                }
                activity.finish();
            } else {
                // 判断权限是否需要自动重试：没有自动重试且操作后再次检查没有权限时
                if (!retry && SdkContext.getInstance().isPermissionRetryEnabled() && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permission)) {
                    // 是否提示重试：如果弹窗提示过且选择过“不在询问”，则直接提示被拒绝
                    String cancel;
                    String ok;
                    // Option requests use the general rationale text and album requests use the
                    // album retry text; the button labels are the same for both.
                    if (isOption) {
                        retryMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_rationale);
                        cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
                        ok = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_retry);
                    } else {
                        retryMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_album_retry);
                        cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
                        ok = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_retry);
                    }
                    // Retry sends the same request again and sets retry, so the next denial goes
                    // straight to the refusal branch. Cancel reports false and finishes.
                    Builder.cancelableTwoButtonDialog(activity, retryMessage, ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermission();
                                    retry = true;
                                }
                            }, cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callback != null) {
                                        callback.onResult(false);
                                    }
                                    activity.finish();
                                }
                            }).runPendingTask();
                } else {
                    // Denial without a retry shows a long toast with the refusal text, then
                    // reports false and finishes.
                    if (isOption) {
                        refuseMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_refuse);
                    } else {
                        refuseMessage = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__permission_album_refuse);
                    }
                    Toast.makeText(activity, refuseMessage, Toast.LENGTH_LONG).show();
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    activity.finish();
                }
            }
        } else {
            // Any other request code counts as a failure.
            if (callback != null) {
                callback.onResult(false);
            }
            activity.finish();
        }
    }

    /**
     * Receives true only when the permission ended up granted. False covers refusal, cancel, a
     * missing permission and foreign request codes.
     */
    public interface PermissionCallback {
        void onResult(boolean permissionState);
    }
}
