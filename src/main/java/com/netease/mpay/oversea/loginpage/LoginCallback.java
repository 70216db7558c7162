/*
 * Gives empty bodies for every adapter callback, so subclasses override only the events they care
 * about. It also adds onDataReady, which is not an adapter override and carries account info,
 * platform and a birthday-update result.
 */
package com.netease.mpay.oversea.loginpage;

import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.loginpage.kidprotect.UpdateBirthdayResult;

public abstract class LoginCallback extends LoginCallbackAdapter {

    @Override
    public void onLoginSuccess(User user) {

    }

    @Override
    public void onDialogFinish(User user) {

    }

    @Override
    public void onUserLogout() {

    }

    @Override
    public void onFailure(int errorCode, String errorInfo, int accountType) {

    }

    public void onDataReady(String accountInfo, String platform, UpdateBirthdayResult updateBirthdayResult) {

    }
}
