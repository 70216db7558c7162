/*
 * Drives a floating button, a loading dialog shown while a token is fetched, and the launch of a
 * webview activity for a requested page. The host forwards lifecycle calls, supplies an
 * ITokenRequest and hands token responses back through setGenTokenResponse. openGMPage and
 * requestMenus record a pending action and request a token; setGenTokenResponse then finishes that
 * action. URL lookup and language loading run as TaskExecutor worker tasks, while view changes are
 * posted to the UI thread.
 */
package com.netease.unisdk.gmbridge5;

import static com.netease.unisdk.gmbridge5.GmSettings.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.netease.ntunisdk.util.cutout.CutoutUtil;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx2;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx3;
import com.netease.unisdk.gmbridge5.aidl.IPCBridgeManager;
import com.netease.unisdk.gmbridge5.data.DataManager;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.task.TaskExecutor;
import com.netease.unisdk.gmbridge5.view.FloatWindow;
import com.netease.unisdk.gmbridge5.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class GmBridge {
    private static final String TAG = "gm_bridge";

    /**
     * Built lazily on the UI thread, then destroyed and nulled on hide, so each token wait gets a
     * new dialog.
     */
    private LoadingDialog mLoadingDialog;
    private DataManager mDataManager;
    private FloatWindow mFloatWindow;
    /**
     * Must be set before requestMenus runs or openGMPage has to fetch a token, since both call
     * doRequest on it directly.
     */
    private ITokenRequest mTokenRequest;
    private static final int SHOW_MENUS_AFTER_SETGENTOKENRESPONSE = 1;
    private static final int OPEN_PAGE_AFTER_SETGENTOKENRESPONSE = 2;
    /**
     * Action to finish on the next token response: 0 for none, SHOW_MENUS expands the float
     * window, OPEN_PAGE reopens mRefer; gotoGMWebviewActivity resets it to 0.
     */
    private int mTodoAfterSetGenTokenResponse;
    public static IWebCloseListener sWebCloseListener;
    /**
     * Last visibility asked for through setFloatBtnVisible; sdkOnResume reads it so that resuming
     * does not bring back a hidden button.
     */
    private boolean mVisible = true;
    private String mRefer;
    private Context mContext;
    /**
     * Non-null only after a launch with GM_WEBVIEW_SINGLE_PROCESS non-zero; each such launch
     * unbinds the previous manager before binding a new one.
     */
    private IPCBridgeManager mIPCManager;

    public GmBridge(Context context) {
        mContext = context;
        TaskExecutor.init(2, 5, 0);
        mDataManager = new DataManager(mContext);
    }

    public void sdkOnResume() {
        if (mFloatWindow != null && mVisible) {
            mFloatWindow.show();
        }
    }

    public void sdkOnPause() {
        if (mFloatWindow != null) {
            mFloatWindow.hide();
        }
    }

    public void setDebug(boolean isDebug) {
        NgLog.isDebug = isDebug;
    }

    public void setTokenRequest(ITokenRequest tokenRequest) {
        mTokenRequest = tokenRequest;
    }

    public void setWebCloseListener(IWebCloseListener webCloseListener) {
        sWebCloseListener = webCloseListener;
    }

    public void setRoleId(String roleId) {
        mDataManager.setRoleId(roleId);
    }

    /**
     * Completes the action recorded by openGMPage or requestMenus: it hides the dialog and stores
     * the response, then either reruns openGMPage with the saved refer, so DataManager is asked
     * for the URL again, or expands the float window's menus.
     */
    public void setGenTokenResponse(String genTokenResponse) {
        hideLoadingDialog();
        mDataManager.setGenTokenResponse(genTokenResponse);
        NgLog.d(TAG, "mTodoAfterSetGenTokenResponse: " + mTodoAfterSetGenTokenResponse);
        if (mTodoAfterSetGenTokenResponse == OPEN_PAGE_AFTER_SETGENTOKENRESPONSE) {
            NgLog.d(TAG, "mTodoAfterSetGenTokenResponse == OPEN_PAGE_AFTER_SETGENTOKENRESPONSE");
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NgLog.d(TAG, "openGMPage from setGenTokenResponse");
                    openGMPage(mRefer);
                }
            });
        } else if (mTodoAfterSetGenTokenResponse == SHOW_MENUS_AFTER_SETGENTOKENRESPONSE) {
            NgLog.d(TAG, "mTodoAfterSetGenTokenResponse == SHOW_MENUS_AFTER_SETGENTOKENRESPONSE");
            if (mFloatWindow != null) {
                mFloatWindow.showExpandLayout();
            }
        }
    }

    /**
     * A refer starting with "http" launches at once. Any other refer is resolved on a worker task,
     * and an empty result sets OPEN_PAGE, shows the dialog and requests a token instead of
     * launching.
     */
    public void openGMPage(final String refer) {
        NgLog.d(TAG, "ntOpenGMPage : " + refer);

        // The casts need mContext to be an Activity, or a ClassCastException is thrown; cutout
        // data is read here, before any task switch, and passed along.
        final boolean hasCutout = CutoutUtil.hasCutout((Activity) mContext);
        final int cutoutWidth = CutoutUtil.getCutoutWidthHeight((Activity) mContext)[0];
        final int cutoutHeight = CutoutUtil.getCutoutWidthHeight((Activity) mContext)[1];
        NgLog.d(TAG, "hasCutout : " + hasCutout);

        mRefer = refer;

        if (!TextUtils.isEmpty(refer) && refer.startsWith("http")) {
            gotoGMWebviewActivity(refer, hasCutout, cutoutWidth, cutoutHeight);
        } else {
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    final String url = mDataManager.getWholeUrl(refer);
                    // An empty URL leads to a token request; setGenTokenResponse then calls
                    // openGMPage(mRefer) again.
                    if (TextUtils.isEmpty(url)) {
                        mTodoAfterSetGenTokenResponse = OPEN_PAGE_AFTER_SETGENTOKENRESPONSE;
                        showLoadingDialog();
                        mTokenRequest.doRequest();
                    } else {
                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gotoGMWebviewActivity(url, hasCutout, cutoutWidth, cutoutHeight);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Picks the activity class, attaches the URL and cutout data, and starts it. It then clears
     * the dialog and the pending action, so a later token response does not open the page twice.
     */
    private void gotoGMWebviewActivity(String url, boolean hasCutout, int cutoutWidth, int cutoutHeight) {
        Intent intent = null;
        // In this mode the GmSettings values and the debug flag are copied into the intent, so the
        // activity gets them from extras rather than from this class's statics.
        if (GM_WEBVIEW_SINGLE_PROCESS != 0) {
            intent = new Intent(mContext, GMWebviewActivityEx3.class);
            intent.putExtra("ORIENTATION", ORIENTATION);
            intent.putExtra("THEME_TRANSLUCENT", THEME_TRANSLUCENT);
            intent.putExtra("CUTOUT_MODE_SHORT_EDGES", CUTOUT_MODE_SHORT_EDGES);
            intent.putExtra("CUTOUT_MARGIN", CUTOUT_MARGIN);
            intent.putExtra("BLACK_BORDER_COLOR", CUTOUT_BLACK_BORDER_COLOR);
            intent.putExtra("WEBVIEW_BACKGROUND_COLOR", WEBVIEW_BACKGROUND_COLOR);
            intent.putExtra("BLACK_BORDER", CUTOUT_BLACK_BORDER);
            intent.putExtra("ENABLE_UNISDK_PERMISSION_TIPS", ENABLE_UNISDK_PERMISSION_TIPS);
            intent.putExtra("UNISDK_PERMISSION_TIPS", UNISDK_PERMISSION_TIPS);
            intent.putExtra("UNISDK_GM_PERMISSION_RECORD_TIPS", UNISDK_GM_PERMISSION_RECORD_TIPS);
            intent.putExtra("USERAGENT_CHANNEL", USERAGENT_CHANNEL);
            intent.putExtra("USERAGENT_EXTEND", USERAGENT_EXTEND);
            intent.putExtra("USERAGENT_UDID", USERAGENT_UDID);
            intent.putExtra("UNISDK_PERMISSION_TIPS2", UNISDK_PERMISSION_TIPS2);
            intent.putExtra("DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN", DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN);
            intent.putExtra("DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO", DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO);
            intent.putExtra("GM_WEBVIEW_SINGLE_PROCESS", GM_WEBVIEW_SINGLE_PROCESS);
            intent.putExtra("NGLOG_ISDEBUG", NgLog.isDebug);
            intent.putExtra("GM_SHOW_LOADING", GM_SHOW_LOADING);
            intent.putExtra("GM_USE_FONTS", GM_USE_FONTS);
            intent.putExtra("CAMERA_PERMISSION", CAMERA_PERMISSION);

            // Added only when I18nManager has info, which setLanguage loads on a worker task.
            I18nInfo info = I18nManager.getI18nInfo();
            if (info != null) {
                intent.putExtra("GM_I18N_INFO", info);
            }

            // Unbinding the old manager first keeps at most one binding, so repeated page opens do
            // not pile up connections.
            if (mIPCManager != null) {
                mIPCManager.unbindService(mContext);
                mIPCManager = null;
            }
            mIPCManager = new IPCBridgeManager();
            mIPCManager.bindService(mContext);
        } else {
            int targetSdkVersion = mContext.getApplicationInfo().targetSdkVersion;
            // API 26 with targetSdkVersion 27 or higher takes GMWebviewActivityEx even when
            // THEME_TRANSLUCENT is set, so API 26 with target 28 gives Ex. Otherwise a non-zero
            // THEME_TRANSLUCENT gives Ex2, and the default is GMWebviewActivity.
            if (Build.VERSION.SDK_INT == 26 && targetSdkVersion >= 27) {
                intent = new Intent(mContext, GMWebviewActivityEx.class);
            } else if (THEME_TRANSLUCENT != 0) {
                intent = new Intent(mContext, GMWebviewActivityEx2.class);
            } else {
                intent = new Intent(mContext, GMWebviewActivity.class);
            }
        }
        intent.putExtra("GM_WEBVIEW_URL", url);
        intent.putExtra("GM_HASCUTOUT", hasCutout);
        intent.putExtra("CUTOUT_WIDTH", cutoutWidth);
        intent.putExtra("CUTOUT_HEIGHT", cutoutHeight);
        mContext.startActivity(intent);
        hideLoadingDialog();
        mTodoAfterSetGenTokenResponse = 0;
    }

    /**
     * mVisible is recorded at once on the caller's thread. Creating, showing or hiding the window
     * happens on the UI thread, and the first call creates it anchored bottom-left.
     */
    public void setFloatBtnVisible(final boolean visible) {
        mVisible = visible;

        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFloatWindow == null) {
                    mFloatWindow = new FloatWindow(mContext, GmBridge.this, Gravity.LEFT | Gravity.BOTTOM);
                }

                if (visible) {
                    mFloatWindow.show();
                } else {
                    mFloatWindow.hide();
                }
            }
        });
    }

    /**
     * Accepts either {"msgs":[{"menu_id":...},...]} or a single {"menu_id":...} and adds each id
     * to DataManager's red ids. For example, {"msgs":[{"menu_id":"a"},{"menu_id":"b"}]} adds a and
     * b before the float button redraws its red marks.
     */
    public void receiveMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // Showing the button first also creates the float window that the UI task below calls
        // showRed on.
        setFloatBtnVisible(true);
        try {
            JSONObject obj = new JSONObject(msg);
            JSONArray array = obj.optJSONArray("msgs");
            if (array != null) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = array.optJSONObject(i);
                    // Non-object entries are skipped; an object without menu_id passes optString's
                    // empty string.
                    if (object != null) {
                        mDataManager.addRedIds(object.optString("menu_id"));
                    }
                }
            } else {
                mDataManager.addRedIds(obj.optString("menu_id"));
            }

            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFloatWindow.showRed(mDataManager.getRedIds());
                }
            });
        } catch (Exception e) {
            NgLog.e(TAG, "ntReceiveMessage error : " + e.getMessage());
        }
    }

    /**
     * Closes the page through the in-process activity instance if there is one, otherwise by
     * sending "destroy" over IPC, then shuts down the shared executor.
     */
    public void destroy() {
        NgLog.d(TAG, "destroy ##");

        hideLoadingDialog();

        Activity activity = GMWebviewActivity.getInstance();
        if (activity != null) {
            activity.finish();
        } else {
            if (mIPCManager != null) {
                mIPCManager.send("destroy");
            }
        }

        TaskExecutor.shutdown();
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public FloatWindow getFloatWindow() {
        return mFloatWindow;
    }

    /**
     * SHOW_MENUS is recorded before the request, so the response expands the float window's menus.
     */
    public void requestMenus() {
        mTodoAfterSetGenTokenResponse = SHOW_MENUS_AFTER_SETGENTOKENRESPONSE;
        showLoadingDialog();
        mTokenRequest.doRequest();
    }

    private void showLoadingDialog() {
        // A setting of 1 turns off both showing and hiding, so the dialog is never created.
        if (DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN == 1) {
            return;
        }
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(mContext);
                }
                mLoadingDialog.show();
            }
        });
    }
    private void hideLoadingDialog() {
        Log.d(TAG, "hideLoadingDialog..." );
        if (DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN == 1) {
            return;
        }
        // The outer check avoids posting when there is no dialog. The inner check repeats it on
        // the UI thread, where an earlier hide task may already have destroyed the dialog.
        if (mLoadingDialog != null) {
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.destroy();
                        mLoadingDialog = null;
                    }
                }
            });
        }
    }

    public void setLanguage(final String language) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                I18nManager.loadData(mContext, language);
            }
        });
    }

    public IPCBridgeManager getIPCManager() {
        return mIPCManager;
    }
}
