/*
 * Unbinds one login type from the current user and rebuilds the locally stored login info to
 * match. doRequest first calls the unbind endpoint, then updateUserInfo builds a new LoginInfo
 * into the userInfo field, fetching user info when the cached session state has no account name.
 * deliverResult, which runs after doRequest, reads that field and saves it. The save happens at
 * once, or only after a permission request when the rebuilt user is a guest, or absent, and the
 * session wants permission.
 */
package com.netease.mpay.oversea.usercenter.task;

import android.app.Activity;

import com.netease.mpay.oversea.GrowthyTracker;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.account.request.UserInfoRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.TaskResult;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.ui.PermissionRequestActivity;
import com.netease.mpay.oversea.usercenter.request.UnbindAccountRequest;
import com.netease.mpay.oversea.usercenter.request.UnbindAccountResult;
import com.netease.mpay.oversea.widget.LoadingDialog2;

import java.util.ArrayList;

public class UnbindTask extends BaseRequestTask<UnbindAccountResult> {

    private LoginInfo userInfo;
    private String userId;
    private String token;
    private LoginType gameType;

    public UnbindTask(Activity activity, String appKey, String userId, String token, LoginType gameType, BaseLoginHandler<UnbindAccountResult> callback) {
        super(activity, appKey, userId, callback);
        // The loading dialog is attached at construction, before the task runs.
        setLoadingDialog(LoadingDialog2.getInstance().create(activity));

        this.userId = userId;
        this.token = token;
        this.gameType = gameType;
    }


    /**
     * Sends the unbind for gameType's code with the callback's device id. Any ApiException2
     * propagates and skips the local update.
     */
    private UnbindAccountResult requestUnbind(Callback2 callback2) throws ApiException2 {
        UnbindAccountResult result = null;
        ApiClient<UnbindAccountResult> client = new ApiClient<UnbindAccountResult>(activity, gameId, callback2);
        result = client.execute(new UnbindAccountRequest(callback2.getDevice().deviceId, userId, token, gameType.getCode()));
        return result;
    }

    @Override
    protected UnbindAccountResult doRequest(Callback2 callback) throws ApiException2 {
        UnbindAccountResult result = requestUnbind(callback);
        // updateUserInfo's boolean is not used. What matters is that it sets the userInfo field
        // read later by deliverResult.
        updateUserInfo(callback, result);
        return result;
    }

    private boolean updateUserInfo(Callback2 callback2, UnbindAccountResult result) throws ApiException2 {
        // Unbinding LINE_GAME turns off user tracking before any local state is checked.
        if (LoginType.LINE_GAME == gameType) {
            GrowthyTracker.getInstance().disableTrackUser();
        }
        LoginInfo loginInfo = callback2.accountLoader.query().getLoginInfo();
        // Without a stored login nothing is rebuilt, and userInfo keeps whatever it held before.
        if (loginInfo == null) {
            return true;
        }

        ArrayList<LoginType> boundTypes = result.getBoundTypes();
        LoginInfo.LoginInfoBuilder builder = null;
        LoginType curType = loginInfo.loginType;
        // If the current login type is the one being unbound, the rebuilt info gets UNKNOWN.
        // Otherwise it keeps the current type. For example, logged in with LINE_GAME and unbinding
        // LINE_GAME gives UNKNOWN, while logged in as GUEST and unbinding LINE_GAME keeps GUEST. A
        // null type stays null.
        LoginType curType2 = (curType == null || curType != gameType) ? loginInfo.loginType : LoginType.UNKNOWN;
        // uid, token, openId and quickLoginEnabled come from the stored login. Account, bound ids
        // and bound types come from the server result.
        builder = new LoginInfo.LoginInfoBuilder(loginInfo.uid, loginInfo.token, loginInfo.openId,
                result.getAccount(), curType2, result.getBoundIds(), boundTypes, loginInfo.quickLoginEnabled);

        // Profile fields are copied from the old info, the old info is kept as the original, and
        // the unbound type is recorded as the forced type.
        this.userInfo = builder.setOriginalInfo(loginInfo).setNickname(loginInfo.nickname).setSecurityEmail(loginInfo.securityEmail).setIsoCode(loginInfo.isoCode)
                .setAgeStatus(loginInfo.ageStatus).setMinorStatus(loginInfo.minorStatus).setHydra(loginInfo.hydra).setForcedType(gameType).build();

        // With no cached login state, the account from the unbind result is kept as is.
        LoginState loginState = SdkContext.getSessionState().getLoginState(loginInfo.uid);
        if (loginState == null) {
            return false;
        }
        // The account name is first looked up in the cached state for the rebuilt login type. A
        // null here triggers a fresh user-info request.
        userInfo.account = loginState.getAccountName(userInfo.loginType);
        if (userInfo.account == null) {
            try {
                ApiClient<LoginState> client = new ApiClient<LoginState>(activity, gameId, callback2);
                LoginState userInfoModel = client.execute(new UserInfoRequest(callback2.getDevice().deviceId, loginInfo.uid, loginInfo.token));
                if (userInfoModel != null) {
                    SdkContext.getSessionState().putLoginState(loginInfo.uid, userInfoModel);
                    userInfo.account = userInfoModel.getAccountName(userInfo.loginType);
                    // A guest-only user, whose typeOrder holds exactly GUEST while guest login is
                    // enabled, gets the first type name as the account instead.
                    if (SdkContext.getSessionState().isGuestLoginEnabled()
                            && userInfoModel.typeOrder.size() == 1
                            && userInfoModel.typeOrder.get(0) == LoginType.GUEST) {
                        userInfo.account = userInfoModel.typeNames.get(0);
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    protected void deliverResult(TaskResult<UnbindAccountResult> mpayTaskResult, ApiCallback<UnbindAccountResult> callback) {
            // On success the info is saved at once when the rebuilt user is a non-guest or the
            // session needs no permission. A guest or null user with permission needed goes
            // through the permission screen. In that case the save runs in its callback whether or
            // not permission was granted.
            if (mpayTaskResult.success && ((userInfo != null && userInfo.loginType != LoginType.GUEST) || !SdkContext.getSessionState().shouldRequestPermission(activity))) {
                new AccountLoader(activity, gameId).query().saveLoginInfo(userInfo);
            } else if(mpayTaskResult.success) {
                PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        new AccountLoader(activity, gameId).query().saveLoginInfo(userInfo);
                    }
                });
            }
        // The caller's callback runs right away, before a save that waits on the permission screen
        // has happened.
        super.deliverResult(mpayTaskResult, callback);
    }
}
