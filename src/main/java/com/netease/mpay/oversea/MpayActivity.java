/*
 * Hosts the SDK's in-app screens as one plugin-proxied activity. onCreate prepares a full-screen,
 * untitled, immersive window, restores saved SDK state and initialises the plugin skin; only when
 * that finishes does handleIntent run on the UI thread. handleIntent either builds a
 * permission-request controller or runs a LoginFlow and then asks HandlerFactory for the
 * ActivityController that matches the intent's launch type. From then on, each lifecycle, input,
 * result and state callback is forwarded to that controller when it exists. The activity also
 * answers tracker queries with a page name and properties that other code sets on it.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.event.EventHub;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.launch.LoginFlow;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ActivityController;
import com.netease.mpay.oversea.ui.HandlerFactory;
import com.netease.mpay.oversea.ui.LoginPage;
import com.netease.mpay.oversea.ui.PermissionRequestActivity;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;
import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.proxy.PluginActivityProxy;

import java.util.Map;

/**
 * MPay全局Activity入口
 */

public class MpayActivity extends PluginActivityProxy implements ITrackerHelper {


    public static final String CHANNEL_LOGIN_TYPE = "login_type";

    /**
     * The screen controller; it stays null until handleIntent builds it, which happens
     * asynchronously, so every forwarding method checks it first.
     */
    protected ActivityController handler;

    private String pageName;
    private Map<String, Object> pageProperties;

    /**
     * True when the restored bundle carries the "consts0" flag written by onSaveInstanceState;
     * onCreate then finishes instead of rebuilding the screen.
     */
    private boolean restored = false;

    /**
     * resumed and focused record lifecycle events that may arrive before the controller exists, so
     * handleIntent can replay onResume and onWindowFocus to a controller created later.
     */
    private boolean resumed = false;
    private boolean focused = false;
    private boolean ignored = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any orientation setting other than 3 is requested before super.onCreate; a failure from
        // setRequestedOrientation is swallowed so startup continues.
        if (SdkContext.getSettings().getOrientation() != 3) {
            try {
                setRequestedOrientation(SdkContext.getSettings().getOrientation());
            } catch (Throwable ignored) {
            }
        }

        super.onCreate(savedInstanceState);

        Logger.log("onCreate" + String.valueOf(savedInstanceState));

        EventHub.createEventHub(this);

        Window window = this.getWindow();

        // 设置Window 的 Flag 和 feature
        if (window != null) {
            // requestFeature must run before any content view is set, which holds here because
            // setContentView is only called later, in handleIntent.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            ViewUtil.enableImmersiveMode(window);
            ViewUtil.clearNotFocusable(window);
            window.setDimAmount(0.1f);
        }


        // 读取Sdk内部保存的数据
        restoreState(savedInstanceState);

        // A recreated instance or an SDK without valid config closes immediately. For example, an
        // instance recreated from a bundle saved by onSaveInstanceState reads consts0 as true, so
        // restored is set and the activity finishes.
        if (restored || !SdkContext.getInstance().hasValidConfig()) {
            finish();
            return;
        }

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        NetworkUtil.applyLocale(this);

        // handleIntent is deferred until plugin initialisation calls onFinish and is then posted
        // to the UI thread; if posting throws, the activity finishes.
        PluginHelper.initPlugin2(this, getOriginResources(), SdkContext.getSettings().skinPath, PluginHelper.getSkinInfo(),
                new PluginCallback() {
                    @Override
                    public void onFinish() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleIntent(savedInstanceState, intent);
                                }
                            });
                        } catch (Throwable t) {
                            finish();
                        }
                    }
                });

    }

    final void handleIntent(final Bundle savedInstanceState, final Intent intent) {
        try {
            // Shows the loading layout while the controller is built; a failure to inflate it is
            // ignored.
            setContentView(R.layout.netease_mpay_oversea__loading_layout);
        } catch (Exception ignore) {
        }
        try {
            final int launchType = intent.getIntExtra("launch_type", -1);

            // 权限申请页面不依赖传入的数据
            if (launchType == 20) {
                // Launch type 20 skips both the login flow and the data bundle; an existing
                // controller is reused and receives onCreate again.
                if (handler == null)
                    handler = new PermissionRequestActivity(this);
                handler.onCreate(savedInstanceState);
                return;
            }
            // If the intent lacks the "data" bundle, getBundleExtra returns null and the resulting
            // exception is caught below, which logs it and finishes.
            final TransmissionData.BaseData data = intent.getBundleExtra("data").getParcelable("data");
            if (data == null || !SdkContext.getInstance().hasGameConfig()) {
                finish();
                return;
            }
            LoginFlow flow = new LoginFlow();
            // On login failure, the error code and message are reported through the transmission
            // data wrapper before finishing; on success, the Runnable that builds the controller
            // runs.
            flow.login(this, new SdkContext.FailureCallback() {
                @Override
                public void onFailure(int errCode, String msgDisplay) {
                    HandlerFactory.TransmissionDataWrapper dataWrapper = new HandlerFactory.TransmissionDataWrapper(data);
                    dataWrapper.notifyFailure(errCode, msgDisplay);
                    finish();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (handler == null)
                            handler = HandlerFactory.createHandler(MpayActivity.this, launchType, new HandlerFactory.TransmissionDataWrapper(data));

                        if (MpayActivity.this.handler != null) {
                            // Login pages keep the light 0.1 dim set in onCreate; all other
                            // controllers get a darker 0.45 dim.
                            if (MpayActivity.this.handler instanceof LoginPage) {
                                MpayActivity.this.getWindow().setDimAmount(0.1f);
                            } else {
                                MpayActivity.this.getWindow().setDimAmount(0.45f);
                            }
                            MpayActivity.this.handler.onCreate(savedInstanceState);

                            // This runs after login completes, so onResume or a focus change may
                            // already have happened; they are replayed to the new controller.
                            if (MpayActivity.this.resumed) {
                                MpayActivity.this.handler.onResume();
                            }

                            if (MpayActivity.this.focused) {
                                MpayActivity.this.handler.onWindowFocus(MpayActivity.this.focused);
                            }
                        } else {
                            // When no controller is produced, the activity closes.
                            MpayActivity.this.close();
                        }

                    } catch (Exception e) {
                        Logger.log(e);
                        finish();
                    }
                }
            });

        } catch (Exception e) {
            Logger.log(e);
            finish();
        }
    }


    public void close() {
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Controller cleanup runs after the framework's onDestroy. It is followed by dismissing
        // the shared loading dialog and calling NetworkUtil.release and EventHub.release for this
        // activity.
        if (handler != null) {
            handler.onDestroy();
        }
        LoadingDialog2.getInstance().dismiss();
        try {
            getWindow().closeAllPanels();
        } catch (Throwable ignore) {
        }
        NetworkUtil.release(this);
        EventHub.release(this);
    }

    @Override
    public boolean onCreatePanelMenu(int i, Menu menu) {
        // Returning false keeps the window from showing any options panel menu.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.onPause();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) {
            // A fresh empty Bundle is passed as saved state. handleIntent only creates a
            // controller when none exists, so an existing controller has onCreate called again
            // with this empty bundle.
            this.handleIntent(new Bundle(), intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The locale is reapplied before the controller sees the result.
        NetworkUtil.applyLocale(this);
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (handler == null) {
            super.onBackPressed();
        } else {
            // The controller returns true when it has consumed the key; otherwise default back
            // handling runs, which normally finishes the activity.
            if (!handler.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (handler != null) {
            // The controller only observes the event: its result is ignored and normal dispatch
            // always follows.
            handler.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (handler != null) {
            handler.onKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (handler != null) {
            handler.onStart();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            ViewUtil.enableImmersiveMode(getWindow());
        } catch (Throwable ignored) {
            Logger.log(ignored);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied whenever focus returns; the flag is stored after forwarding
        // so that handleIntent can replay it.
        if (hasFocus) {
            try {
                ViewUtil.enableImmersiveMode(getWindow());
            } catch (Throwable ignored) {
                Logger.log(ignored);
            }
        }
        if (handler != null) {
            handler.onWindowFocus(hasFocus);
        }
        focused = hasFocus;
    }


    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        super.onWindowAttributesChanged(attrs);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (handler != null) {
            handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Logger.log("onRestoreInstanceState");
        //恢复进程，读取Sdk内部保存数据
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // consts0 is always written as true, so any instance recreated from this bundle sees
        // restored set and finishes in onCreate.
        SdkContext.getInstance().saveState(outState);
        //保存进程需要的数据
        outState.putBoolean("consts0", true);
        if (handler != null) {
            handler.onSaveState(outState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NetworkUtil.applyLocale(this);
    }


    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        Logger.log("onRestoreInstanceState");
        //恢复进程，读取Sdk内部保存数据
        restoreState(outState);
        if (handler != null) {
            handler.onRestoreState(outState);
        }
    }

    @Override
    protected synchronized void onResume() {
        super.onResume();
        try {
            ViewUtil.enableImmersiveMode(getWindow());
        } catch (Throwable ignored) {
            Logger.log(ignored);
        }
        if (handler != null) {
            handler.onResume();
        }
        resumed = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ViewUtil.enableImmersiveMode(getWindow());
        // Rebuilds a Configuration holding NetworkUtil's locale, using setLocale above
        // JELLY_BEAN_MR1 and the locale field otherwise. It then routes this through
        // onConfigurationChanged so the locale is applied again.
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(NetworkUtil.getLocale());
        } else {
            config.locale = NetworkUtil.getLocale();
        }

        onConfigurationChanged(config);

        if (handler != null) {
            handler.onRestart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.onStop();
        }
    }

    @Override
    public void finish() {
        // EventHub is released here as well as in onDestroy, so release happens as soon as finish
        // is called, ahead of onDestroy.
        super.finish();
        EventHub.release(this);
    }

    private void restoreState(Bundle savedInstances) {
        // A null bundle, as on a first launch, leaves SdkContext and restored untouched.
        if (savedInstances == null) {
            return;
        }
        SdkContext.getInstance().restoreState(savedInstances);
        restored = savedInstances.getBoolean("consts0");
    }


    public ActivityController getHandler() {
        return handler;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setPageProperties(Map<String, Object> pageProperties) {
        this.pageProperties = pageProperties;
    }

    @Override
    public String getTrackName(Context context) {
        // Both tracker getters return whatever setPageName and setPageProperties last stored, and
        // null until then.
        return pageName;
    }

    @Override
    public Map<String, Object> getTrackProperties(Context context) {
        return pageProperties;
    }

    @Override
    public String getAppKey() {
        return MCountTracker.getInstance().getAppKey();
    }

    @Override
    public boolean isDynamicTextEnable() {
        return true;
    }

    @Override
    public String getLibTag() {
        // Supplies MCountTracker's app secret as the library tag.
        return MCountTracker.getInstance().getAppSecret();
    }

    @Override
    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public String getPageName() {
        return pageName;
    }

    @Override
    public PluginHandler getPluginHandler() {
        return PluginHelper.getPluginHandler();
    }
}
