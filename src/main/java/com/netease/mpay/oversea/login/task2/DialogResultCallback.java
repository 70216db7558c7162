/*
 * Resumes the cached-login path of LoginCallback.onLoginSuccess once the permission request screen
 * reports back; the result value is not read, so the task's session is saved and the listener gets
 * onDataLoaded with the flag true in every case.
 */
package com.netease.mpay.oversea.login.task2;

import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.ui.PermissionRequestActivity;

class DialogResultCallback implements PermissionRequestActivity.PermissionCallback {
    final LoginCallback outer;
    final AccountInfo2 accountInfo;

    DialogResultCallback(LoginCallback outer, AccountInfo2 accountInfo) {
        this.outer = outer;
        this.accountInfo = accountInfo;
    }

    @Override
    public void onResult(boolean result) {
        // 保存当前登录信息
        new AccountLoader(outer.activity, this.outer.loginTask.gameId).query().saveLoginInfo(this.outer.loginTask.session);
        outer.loginTask.listener.onDataLoaded(outer.loginTask.accountId, accountInfo, true);
    }
}
