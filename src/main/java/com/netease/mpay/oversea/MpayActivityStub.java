/*
 * Hosts a third-party login screen. onCreate reads a class name from the intent, asks
 * LoginActivity.createInstance for a matching handler, binds that handler to this activity and
 * forwards onCreate to it. Later lifecycle, result, focus and saved-state callbacks go to the same
 * handler, and SdkContext state is saved and restored alongside it. A missing class name or
 * handler finishes the activity at once.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.thirdapi.login.LoginActivity;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

/**
 * 第三方登录Activity代理
 */

public class MpayActivityStub extends Activity {

    /**
     * Null when creation failed; every forwarding method checks it first.
     */
    private LoginActivity handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike MpayActivity, orientation is requested after super.onCreate; a setting of 3
        // leaves orientation alone, and failures are swallowed.
        if (SdkContext.getSettings().getOrientation() != 3) {
            try {
                setRequestedOrientation(SdkContext.getSettings().getOrientation());
            } catch (Throwable ignored) {
            }
        }
        Window window = this.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        // The loading layout is shown while the login handler runs its own flow.
        setContentView(R.layout.netease_mpay_oversea__loading_layout);

        NetworkUtil.applyLocale(this);


        try {
            ViewUtil.enableImmersiveMode(window);
        } catch (Throwable ignored) {

        }


        final Intent intent = getIntent();
        // class_name selects the handler; a null or empty value finishes the activity before any
        // handler exists.
        final String className = intent.getStringExtra("class_name");
        if (TextUtils.isEmpty(className)) {
            finish();
            return;
        }

        handler = LoginActivity.createInstance(className);
        if (handler != null) {
            handler.setActivity(this);
            handler.onCreate(savedInstanceState);
        } else {
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, so the handler is only notified and cannot stop the
        // activity from finishing.
        super.onBackPressed();
        if (handler != null) {
            handler.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NetworkUtil.applyLocale(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // The handler is released before NetworkUtil.release; no EventHub is created or
            // released here, unlike in MpayActivity.
            handler.release();
        }
        NetworkUtil.release(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            ViewUtil.enableImmersiveMode(getWindow());
        } catch (Throwable ignored) {

        }
        if (handler != null) {
            handler.onRestart();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        // Restored SdkContext state comes first; the bundle is then handed to the handler's
        // onPostCreate rather than to a restore method.
        SdkContext.getInstance().restoreState(outState);
        if (handler != null) {
            handler.onPostCreate(outState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            handler.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // SDK state is written before the handler adds its own entries. No consts0 flag is
        // written, so recreation rebuilds the handler instead of finishing.
        SdkContext.getInstance().saveState(outState);
        if (handler != null) {
            handler.saveState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (handler != null) {
            handler.onStart();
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
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied on regaining focus, before the handler is told.
        if (hasFocus) {
            try {
                ViewUtil.enableImmersiveMode(getWindow());
            } catch (Throwable ignored) {
                Logger.log(ignored);
            }
        }
        if (handler != null) {
            handler.onWindowFocusChanged(hasFocus);
        }
    }

}
