package com.netease.ntunisdk.func;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.SdkBase;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * A UniSDK function plug-in. SdkMgr makes the ones the app lists ("func" lines of its channel list) on the game's
 * activity; each gets the game's extendFunc JSON and answers through the main channel's extendFuncCall.
 */
public abstract class FuncBase {

    protected WeakReference<Context> contextRef;
    protected WeakReference<SdkBase> sdkRef;

    public void init(Context context, SdkBase sdk) {
        contextRef = new WeakReference<Context>(context);
        sdkRef = new WeakReference<SdkBase>(sdk);
    }

    public abstract void extendFunc(JSONObject funcJS);

    public abstract void extendFunc(JSONObject funcJS, Object... params);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onDestroy();

    public abstract void onResume();
}
