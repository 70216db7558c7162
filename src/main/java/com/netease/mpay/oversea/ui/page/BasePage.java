/*
 * Defines the abstract base for one screen hosted by a PageFragment. The static create() builds a
 * subclass by class name and wires in the activity, the shared snapshot data map, a
 * LoginResultHandler, the PageManager, the game id as session key, and an EventHub registration
 * handle. bind() then copies the PageItem's login data and PageInfo, so that handleSwitchAccount
 * can reach the login callback. Lifecycle calls toggle the resumed flag, and destroy() cancels the
 * EventHub handle. getValue, putValue and getString read and write the map held by the snapshot.
 * handleResult sends error code 10005 to handleSwitchAccount and shows the message of any other
 * error as a toast.
 */
package com.netease.mpay.oversea.ui.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.EventHub;
import com.netease.mpay.oversea.event.Invoker;
import com.netease.mpay.oversea.event.Listener2;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.history.Snapshot;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ConfirmDialog;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;
import com.netease.mpay.oversea.widget.Alerter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BasePage implements Listener2<Receiver> {
    protected Activity activity;
    protected Snapshot<HashMap<String, Object>> dataMap;
    protected PageInfo pageInfo;
    /**
     * Fields that clearFocusOnTouch checks against touches; create() empties it so each new page
     * starts with no registered fields.
     */
    protected ArrayList<EditText> editTexts = new ArrayList();
    protected TransmissionData.LoginData loginData;
    protected PageItem pageItem;
    protected Invoker requestHandle;
    /**
     * Set by resume(), onResume() and PageFragment.onCreateView, and cleared by destroy().
     */
    protected boolean resumed = false;
    protected LoginResultHandler loadingDialog;
    protected String sessionKey;
    protected PageManager pageManager;

    /**
     * Returns "" when the value is missing, empty or not a String, or when reading throws (for
     * example a null dataMap). A key mapped to the Integer 5 fails the cast and also yields "".
     */
    protected String getString(String key) {
        String s = "";
        try {
            String str = (String) getValue(key);
            if (TextUtils.isEmpty(str)) {
                return s;
            }
            return str;
        } catch (Throwable th) {
            return s;
        }
    }

    public void showToast(String str) {
        // Empty or null text shows nothing.
        if (!TextUtils.isEmpty(str)) {
            Alerter.Builder.toast(this.activity, str).runPendingTask();
        }
    }

    /**
     * PageFragment can call this twice (onDestroyView, then onDestroy); nulling the handle means
     * the second call cancels nothing.
     */
    public void destroy() {
        Logger.log("onDestory: " + this.requestHandle);
        this.resumed = false;
        if (this.requestHandle != null) {
            this.requestHandle.cancel();
            this.requestHandle = null;
        }
    }

    public void resume() {
        this.resumed = true;
    }

    public void onResume() {
        this.resumed = true;
    }

    // Instantiates the page class whose name is given by the item.
    public static BasePage create(FragmentActivity fragmentActivity, PageManager pageManager, String str, Snapshot<HashMap<String, Object>> snapshot) {
        // The named class needs an accessible no-arg constructor. A missing class, a failed
        // instantiation or a class that is not a BasePage throws, and the method returns null;
        // PageFragment treats null as "no page".
        try {
            BasePage page = (BasePage) Class.forName(str).newInstance();
            page.editTexts.clear();
            page.activity = fragmentActivity;
            page.dataMap = snapshot;
            page.loadingDialog = new LoginResultHandler(fragmentActivity);
            page.pageManager = pageManager;
            page.sessionKey = SdkContext.getInstance().getGameId();
            // The handle is kept so destroy() can cancel this page's EventHub registration.
            page.requestHandle = EventHub.getEventHub(page.activity).registerInvoker(page);
            NetworkUtil.applyLocale(fragmentActivity);
            return page;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void dispatchTouch(MotionEvent motionEvent) {
        // Action 0 is MotionEvent.ACTION_DOWN, so only the start of a gesture can dismiss the
        // keyboard.
        if (motionEvent.getAction() == 0) {
            clearFocusOnTouch(motionEvent);
        }
    }

    public void onKeyEvent(KeyEvent keyEvent) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public abstract View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle);

    public abstract String getPageName();

    public void onActivityResult(int i, int i2, Intent intent) {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onVisibilityChanged(boolean hidden) {
    }

    @Override
    public boolean onEvent(Receiver receiver, Event event) {
        Logger.log("onReceive[Client]：" + event.getType());
        return false;
    }

    protected Object getValue(String key) {
        // Requires a non-null dataMap. getString catches the failure when it is null, but direct
        // callers get the exception.
        return this.dataMap.getValue().get(key);
    }

    protected void putValue(String key, String value) {
        this.dataMap.getValue().put(key, value);
    }

    /**
     * PageFragment calls this right after create(); loginData must be set before
     * handleSwitchAccount runs.
     */
    public BasePage bind(PageItem pageItem) {
        this.loginData = pageItem.getLoginData();
        this.pageInfo = pageItem.getInfo();
        this.pageItem = pageItem;
        return this;
    }

    public final void runIfAllowed(Runnable executor, LoginType type) {
        executor.run();
    }

    public final void handleSwitchAccount(ErrorInfo error) {
        // Does nothing once the activity is finishing. Otherwise it finishes through the loading
        // dialog with a SWITCH_ACCOUNT logout result and the bound login callback.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(LoginType.SWITCH_ACCOUNT, error), this.loginData.getCallback());
        }
    }

    public final void showConfirmDialog(final Runnable runnable, LoginInfo loginInfo) {
        // A uid with no stored login state leaves accountName null, and the dialog is shown
        // without a name.
        LoginState loginState = SdkContext.getSessionState().getLoginState(loginInfo.uid);
        String accountName = null;
        if (loginState != null) {
            accountName = loginState.getAccountName(loginInfo.loginType);
        }
        // The confirm button runs the given runnable; the cancel button only dismisses.
        new ConfirmDialog(this.activity, loginInfo.loginType, accountName).show(
                PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__confirm_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        runnable.run();
                    }
                },
                PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__confirm_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                },
                null, true);
    }

    public final void handleResult(ErrorInfo errorInfo) {
        if (errorInfo != null) {
            // A null errorInfo is ignored. An error with an empty message and a code other than
            // 10005 shows nothing, because showToast skips empty text.
            int i = errorInfo.code;
            if (10005 == i) {
                handleSwitchAccount(errorInfo);
            } else {
                showToast(errorInfo.message);
            }
        }
    }

    private void clearFocusOnTouch(MotionEvent motionEvent) {
        // Scans the fields in order and hides the keyboard at the first field the touch falls
        // outside. A null entry ends the scan, and any exception thrown during the scan ends it
        // silently.
        Iterator it = this.editTexts.iterator();
        while (true) {
            try {
                if (it.hasNext()) {
                    EditText editText = (EditText) it.next();
                    if (editText == null) {
                        return;
                    }
                    if (ViewUtil.isTouchOutside(editText, motionEvent)) {
                        ViewUtil.hideKeyboard(this.activity);
                        return;
                    }
                } else {
                    return;
                }
            } catch (Throwable th) {
                return;
            }
        }
    }
}
