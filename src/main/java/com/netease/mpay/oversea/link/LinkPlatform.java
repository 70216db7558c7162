/*
 * Adds to the third-party login API the restore check, link login and restore switch that
 * LinkAccount relies on.
 */
package com.netease.mpay.oversea.link;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;

public abstract class LinkPlatform extends AbstractThirdApi {
    public abstract boolean canRestore();

    public abstract void login(Activity activity,  LinkCallback<LinkAccountInfo> linkCallback);

    public abstract void setRestoreEnabled(boolean isEnabled);
}
