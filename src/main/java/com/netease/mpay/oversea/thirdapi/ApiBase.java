package com.netease.mpay.oversea.thirdapi;

import android.content.Intent;

// the hooks a login page forwards to the third-party login that runs on it
public abstract class ApiBase {

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    // true when the login handled the back key itself
    public boolean onBackPressed() {
        return false;
    }

    // true when the login was running and is cancelled now
    public boolean cancel() {
        return false;
    }

    // whether a loading dialog shown for this login may be closed with the back key
    public boolean shouldDismiss() {
        return true;
    }

    public void release() {
    }
}
