/*
 * A lazily created singleton that stores the SdkBase passed to setSdkExtend; its extend-function
 * callbacks do nothing, and getMethodIds returns null.
 */
package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

/**
 * Holds the extend channel for the network-card functions. It serves no methodId itself:
 * monitorNetworkCardState and bindNetworkCard are NetworkCardManager's.
 */
public class NetworkCardInfo implements ExtendFuncManager.ExtendFuncInterface {

    private static volatile NetworkCardInfo instance;
    /**
     * Volatile, so a channel set on one thread is seen by later reads on any other.
     */
    private volatile SdkBase sdkExtend;

    public static NetworkCardInfo getInstance() {
        // Double-checked creation: the volatile field lets callers skip the lock once it is set,
        // and the second check inside the lock stops two first callers from making two instances.
        if (instance == null) {
            synchronized (NetworkCardInfo.class) {
                if (instance == null) {
                    instance = new NetworkCardInfo();
                }
            }
        }
        return instance;
    }

    public void setSdkExtend(SdkBase sdkBase) {
        this.sdkExtend = sdkBase;
    }

    @Override
    public String[] getMethodIds() {
        return null;
    }

    @Override
    public void onResume(SdkBase sdkBase, Context context) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sb, Context context) {
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... objects) {
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context) {
    }
}
