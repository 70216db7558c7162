/*
 * Drives a login presenter for the NT_PASSPORT login type. The constructor takes the account id of
 * the page manager's current item, and createThirdApi hands that id to a PassportLogin third-party
 * API. Results come back as events: Command events aimed at NT_PASSPORT start a login task with
 * the command's key and value, and AccountEvent details go straight to the login state. For an
 * API_BIND login where the previous user is still logged in, the login task is built here from
 * that user's uid and token, and its callbacks forward to the shared state. Every other login
 * defers to the parent presenter.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.view.MotionEvent;

import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.event.AccountEvent;
import com.netease.mpay.oversea.event.Command;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.EventHub;
import com.netease.mpay.oversea.event.Invoker;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;
import com.netease.mpay.oversea.thirdapi.PassportLogin;
import com.netease.mpay.oversea.ui.page.PageFragment;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class PassportLoginPage extends LoginPresenter {
    /**
     * Account of the page manager's current item at construction time. It is an empty string when
     * there is no current item or the item carries no login data, and it is passed on to
     * PassportLogin.
     */
    private String accountId;

    public PassportLoginPage(Activity activity, PageManager viewCallback, com.netease.mpay.oversea.ui.TransmissionData.LoginData loginData, final com.netease.mpay.oversea.ui.LoginResultHandler resultCallback) {
        super(activity, viewCallback, LoginType.NT_PASSPORT, loginData, resultCallback);
        this.accountId = viewCallback.getCurrentItem() != null && viewCallback.getCurrentItem().getLoginData() != null ? viewCallback.getCurrentItem().getLoginData().account : "";
        this.viewCallback.setNavigator(this);
    }

    @Override
    protected AbstractThirdApi createThirdApi() {
        return new PassportLogin(this.viewCallback, this.platform, this.accountId, this.loginData);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the current fragment is a PageFragment that reports it intercepts
        // back. A null manager, a null fragment or any other fragment type gives false.
        return this.viewCallback != null && this.viewCallback.getCurrentFragment() != null && (this.viewCallback.getCurrentFragment() instanceof PageFragment) && ((PageFragment) this.viewCallback.getCurrentFragment()).isBackIntercepted();
    }

    @Override
    protected Receiver createEventDispatcher(Activity activity) {
        // Creates the event hub for this activity and registers this presenter as its receiver, so
        // onEvent below receives the hub's events.
        return EventHub.createEventHub(activity).registerReceiver(this);
    }

    @Override
    public boolean onEvent(Invoker invoker, Event event) {
        // Commands for another target return false and stay unhandled. In both handled branches a
        // missing login state is created lazily before it is used.
        if (event instanceof Command) {
            if (((Command) event).target != LoginType.NT_PASSPORT) {
                return false;
            }
            if (this.state == null) {
                this.state = createLoginState();
            }
            startLoginTask(((Command) event).key, ((Command) event).value);
            return true;
        } else if (!(event instanceof AccountEvent)) {
            return false;
        } else {
            // Uid of the account currently stored for this game id, which the state compares with
            // the event's account. The event counts as a guest login when its loginType is GUEST.
            String currentUserId = new AccountLoader(this.activity, SdkContext.getInstance().getGameId()).query().getLoginInfo().uid;
            AccountInfo2 info = ((AccountEvent) event).detail;
            if (this.state == null) {
                this.state = createLoginState();
            }
            this.state.onDataLoaded(currentUserId, info, LoginType.GUEST == info.loginType);
            return true;
        }
    }

    @Override
    protected void startLoginTask(String thirdId, String accessToken) {
        Logger.log("Event:dealApiLoginSuccess: state:" + this.state + ", state:" + this.state);
        LoginInfo lastUserInfo = this.lastUser;
        // Bind path runs only when the login data asks for API_BIND and the last user exists and
        // has not logged out. Otherwise the parent's login task runs.
        if (this.loginData.loginType == com.netease.mpay.oversea.platform.LoginType.API_BIND && lastUserInfo != null && !lastUserInfo.hasLogout) {
            Logger.log("Event:API_BIND");
            LoginInfo lastUserInfo2 = this.lastUser;
            // The params carry the access token, the last user's uid twice with their token, and
            // third-party params built from thirdId and accessToken. Nickname and accessToken are
            // then also set on the params object.
            this.loginTask = com.netease.mpay.oversea.platform.LoginParams.create(this.platform, accessToken, lastUserInfo2.uid, lastUserInfo2.token, lastUserInfo2.uid, true, this.loginData.loginType, this.thirdApiHelper.createParamsFor(this.activity, thirdId, accessToken));
            this.loginTask.nickname = thirdId;
            this.loginTask.accessToken = accessToken;
            // Each callback forwards to this presenter's current state, so state must be non-null
            // by the time the task reports back.
            new LoginTask2(this.activity, SdkContext.getInstance().getGameId(), this.loginTask, false, new com.netease.mpay.oversea.ui.presenter.PageCallback() {
                @Override
                public void onDataLoaded(String currentUserId, AccountInfo2 info, boolean isGuest) {
                    PassportLoginPage.this.state.onDataLoaded(currentUserId, info, isGuest);
                }

                @Override
                public void onItemRemoved(ErrorInfo errorInfo) {
                    PassportLoginPage.this.state.onItemRemoved(errorInfo);
                }

                @Override
                public void onItemUpdated(int messageId, ErrorInfo errorInfo) {
                    PassportLoginPage.this.state.onItemUpdated(messageId, errorInfo);
                }

                @Override
                public void onItemChanged(ErrorInfo errorInfo) {
                    PassportLoginPage.this.state.onItemChanged(errorInfo);
                }
            }).execute();
            return;
        }
        Logger.log("Event:parent dealApiLoginSuccess");
        super.startLoginTask(thirdId, accessToken);
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        // Touch events reach the current fragment only when a page manager and a fragment exist.
        // The fragment is treated as a PageFragment.
        if (this.viewCallback != null && this.viewCallback.getCurrentFragment() != null) {
            ((PageFragment) this.viewCallback.getCurrentFragment()).dispatchTouchEvent(ev);
        }
    }
}
