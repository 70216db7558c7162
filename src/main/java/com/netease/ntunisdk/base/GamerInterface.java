/*
 * Declares what the game calls on the main channel: properties and feature flags, listeners that
 * receive results, and the nt-prefixed actions (init, login, pay, share, extendFunc). It also
 * covers login state and handleOn hooks that pass on Activity lifecycle, activity-result and
 * permission-result events.
 */
package com.netease.ntunisdk.base;

import android.content.Intent;

/** What the game (and the channels) call on SdkMgr.getInst(), the app's main channel. */
public interface GamerInterface {
    String getChannel();

    String getAppChannel();

    String getUdid();

    void setPropStr(String key, String value);

    String getPropStr(String key);

    String getPropStr(String key, String defaultValue);

    void setPropInt(String key, int value);

    int getPropInt(String key, int defaultValue);

    void setFeature(String key, boolean value);

    boolean hasFeature(String key);

    /**
     * Every nt action returns void, so outcomes reach the game only through these listeners or the
     * listener given to ntInit.
     */
    void setLoginListener(OnLoginDoneListener listener);

    void setLogoutListener(OnLogoutDoneListener listener);

    void setOrderListener(OnOrderCheckListener listener);

    void setShareListener(OnShareListener listener);

    void setExtendFuncListener(OnExtendFuncListener listener);

    void setQueryFriendListener(OnQueryFriendListener listener);

    void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener);

    void ntInit(OnFinishInitListener listener);

    void ntLogin();

    void ntLogout();

    void ntSwitchAccount();

    void ntGuestBind();

    void ntOpenManager();

    void ntUpLoadUserInfo();

    void ntGameLoginSuccess();

    boolean hasLogin();

    String getLoginUid();

    String getLoginSession();

    void ntCheckOrder(OrderInfo orderInfo);

    void ntShare(ShareInfo shareInfo);

    /**
     * SdkPermissionKit uses this to send its answer back, with channel set to the requester.
     */
    void ntExtendFunc(String json);

    void ntExtendFunc(String json, Object... params);

    void DRPF(String json);

    void setDebugMode(boolean debug);

    /**
     * These take the same parameters as the Activity callbacks of the same names.
     */
    void handleOnResume();

    void handleOnPause();

    void handleOnStop();

    void handleOnRestart();

    void handleOnDestroy();

    void handleOnWindowFocusChanged(boolean hasFocus);

    void handleOnActivityResult(int requestCode, int resultCode, Intent data);

    void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
