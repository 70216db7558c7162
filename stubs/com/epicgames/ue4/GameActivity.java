// Stands in for Unreal Engine 4's com.epicgames.ue4.GameActivity, the game's launcher activity: it starts UniSDK
// as the game does (SdkMgr.init, the app's props, ntInit) and hands its lifecycle and results on to SdkMgr.
// Props the game sets from its own settings come in the launch intent's "unisdk_props" bundle.
package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;

/**
 * Unreal Engine 4's GameActivity is a NativeActivity that loads and runs the game's native
 * library. This class extends plain Activity and runs no engine, so only the UniSDK calls happen
 * here.
 */
public class GameActivity extends Activity {
    private static final String TAG = "UE4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkMgr.init(this);
        if (SdkMgr.getInst() == null) {
            Log.e(TAG, "UniSDK has no channel");
            return;
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        SdkMgr.getInst().setPropStr("SCR_ORIENTATION", landscape ? "2" : "1");
        Bundle props = getIntent().getBundleExtra("unisdk_props");
        if (props != null) {
            for (String key : props.keySet()) {
                SdkMgr.getInst().setPropStr(key, props.getString(key));
            }
        }
        SdkMgr.getInst().ntInit(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                Log.i(TAG, "UniSDK init finished: " + code);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnDestroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
