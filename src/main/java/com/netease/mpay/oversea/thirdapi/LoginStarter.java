/*
 * Channel entry points that AbstractThirdApi's login and loginDirect call after onLoading.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

public interface LoginStarter {
    void startSilentLogin(Activity activity);
    void startLogin(Activity activity,boolean auto);
}
