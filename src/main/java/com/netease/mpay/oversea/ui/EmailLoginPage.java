/*
 * Runs the email login flow on top of LoginPresenter. The constructor takes the current page
 * item's key as the account and sets this presenter as the page manager's navigator.
 * createThirdApi wraps that account in an EmailThirdApi, and startThirdApiLogin creates that
 * helper on first use before starting login. Results come back as Command events: onEvent passes
 * them to startLoginTask, which runs its own LoginTask2 for an API_BIND with a still-logged-in
 * last user and otherwise hands off to the parent. Back presses and touches go to the current
 * PageFragment.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.view.MotionEvent;

import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.event.Command;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.EventHub;
import com.netease.mpay.oversea.event.Invoker;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;
import com.netease.mpay.oversea.thirdapi.EmailThirdApi;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.ui.page.PageFragment;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class EmailLoginPage extends LoginPresenter {

    /**
     * Key of the page item that was current at construction, or an empty string when there was
     * none; createThirdApi passes it to EmailThirdApi as the account.
     */
    private String account;

    public EmailLoginPage(Activity activity, PageManager viewCallback, TransmissionData.LoginData data, LoginResultHandler loginResult) {
        super(activity, viewCallback, LoginType.NT_EMAIL, data, loginResult);
        // getCurrentItem() is called twice, so a null item falls back to "" instead of throwing.
        account = viewCallback.getCurrentItem() != null ? viewCallback.getCurrentItem().key : "";
        this.viewCallback.setNavigator(this);
    }

    @Override
    protected AbstractThirdApi createThirdApi() {
        return new EmailThirdApi(this.viewCallback, this.platform, account, this.loginData);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when every link holds: a manager, a current fragment, and that
        // fragment is a PageFragment that intercepts back itself. Any null along the way yields
        // false, so the host handles the back press.
        boolean isBackIntercepted = viewCallback != null
                && viewCallback.getCurrentFragment() != null
                && viewCallback.getCurrentFragment() instanceof PageFragment
                && ((PageFragment) viewCallback.getCurrentFragment()).isBackIntercepted();
        return isBackIntercepted;
    }

    @Override
    protected Receiver createEventDispatcher(Activity activity) {
        // Registering as the receiver is what routes Command events to onEvent below.
        return EventHub.createEventHub(activity).registerReceiver(this);
    }

    /**
     * Casts thirdApiHelper to EmailThirdApi, so the helper must already be set to the type
     * createThirdApi builds; the error is handed to the helper rather than ending the page here.
     */
    @Override
    public void finishWithError(String emailPhone, TransmissionData.LoginData loginData, ErrorInfo error) {
        ((EmailThirdApi) thirdApiHelper).handleError(activity, emailPhone, loginData, error);
    }

    @Override
    public boolean onEvent(Invoker invoker, Event event) {
        if (event instanceof Command) {
            Command command = (Command) event;
            if (command.target == LoginType.NT_EMAIL) {
                startLoginTask(command.key, command.value);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void startLoginTask(String userName, String accessToken) {
        // The same state value is logged twice.
        Logger.log("Event:dealApiLoginSuccess: state:" + state + ", state:" + state);
        // The bind path runs only for an API_BIND request while a last user exists and has not
        // logged out; the uid of that user is the account being bound to.
        if (loginData.loginType == com.netease.mpay.oversea.platform.LoginType.API_BIND && lastUser != null && !lastUser.hasLogout) {
            Logger.log("Event:API_BIND");
            String bindTopUid = lastUser.uid;
            String nickname = lastUser.nickname;
            // The last user's uid fills two parameter slots and its nickname goes in too. The
            // returned params then get the email userName as nickname and the token as
            // accessToken, overriding what create received.
            loginTask = LoginParams.create(platform, accessToken, bindTopUid, nickname, bindTopUid, true, loginData.loginType, thirdApiHelper.createParamsFor(activity, userName, accessToken));
            loginTask.nickname = userName;
            loginTask.accessToken = accessToken;
            // Each PageCallback method forwards its arguments unchanged to the current state, so
            // the bind outcome is handled by whichever state is active when the task completes.
            new LoginTask2(activity, SdkContext.getInstance().getGameId(), loginTask, false, new PageCallback() {
                @Override
                public void onDataLoaded(String accountKey, AccountInfo2 accountInfo, boolean flag) {
                    state.onDataLoaded(accountKey, accountInfo, flag);
                }

                @Override
                public void onItemRemoved(ErrorInfo error) {
                    state.onItemRemoved(error);
                }

                @Override
                public void onItemUpdated(int code, ErrorInfo error) {
                    state.onItemUpdated(code, error);
                }

                @Override
                public void onItemChanged(ErrorInfo error) {
                    state.onItemChanged(error);
                }
            }).execute();
        } else {
            Logger.log("Event:parent dealApiLoginSuccess");
            // Any other login type, or no logged-in last user, uses the parent's login task.
            super.startLoginTask(userName, accessToken);
        }
    }

    public void startThirdApiLogin(String email) {
        // Builds the helper on first use, so the email login can start even if nothing else has
        // created the helper yet.
        if (null == thirdApiHelper) {
            this.thirdApiHelper = createThirdApi();
        }
        ((EmailThirdApi) thirdApiHelper).startLogin(activity, email, loginData);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only nulls are checked; the cast assumes the current fragment is a PageFragment.
        if (viewCallback != null && viewCallback.getCurrentFragment() != null) {
            ((PageFragment) viewCallback.getCurrentFragment()).dispatchTouchEvent(event);
        }
    }
}
