/*
 * Hosts the channel-login activity and routes the user between its login pages. onCreate reads
 * LoginData and a starting flow number from the intent. With no data or callback it closes at
 * once; otherwise it shows a loading dialog, inflates the layout and lets loginOrRestore choose
 * auto login or the account page. loginListener is handed to every page LoginPageFactory builds
 * and switches between account, more-channels, quick, passport and third-party logins, or finishes
 * with results through loadingHelper. The loginType field records the active flow, which the
 * logout and failure handlers consult. buildLoginChannels is a static helper that turns configured
 * channels into buttons, folding extra ones behind MORE.
 */
package com.netease.mpay.oversea.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.config.GameConfig2.LoginItem;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.channellogin.LoginPageFactory;
import com.netease.mpay.oversea.account.request.MigrateCodeLoginRequest;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.page.PageFragment;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.List;

public class LoginPage extends ActivityController {
    protected TransmissionData.LoginData loginData;
    // current flow: 0 auto login, 1 account login, 2 more channels, 3 quick login, 4 third-party channel
    private int loginType = 0;
    /**
     * Last failure code and subcode, overwritten by third-party failures and by
     * handleLoginFailure. They go into the logout and cancel results, so the initial values are
     * used when no failure has been recorded yet.
     */
    private int errorCode = 10003;
    private int errorSubCode = 102;

    /**
     * Implemented once by loginListener and passed to the factory-built pages, which call it to
     * request page switches or to finish with a result.
     */
    public interface LoginActionListener {
        void onApiLogin(LoginType loginType);

        void onRestoreAccount();

        void onLogout();

        void onQuickLoginSelected(LoginCache cache);

        void onAccountLogin();

        void onLoginResult(LoginResultHandler.Result2 result);

        void onApiFailure(int touristNotBind, ErrorInfo error);

        void onBindAccount(String password, AccountInfo2 accountInfo);

        void onTokenLogin(String token);
    }

    private LoginActionListener loginListener = new LoginActionListener() {
        @Override
        public void onApiLogin(LoginType loginType) {
            // QUICK_LOGIN and MORE only swap pages inside this activity. Every other channel marks
            // flow 4 and runs an external login through LoginHelper with the callbacks below.
            if (loginType == LoginType.QUICK_LOGIN) {
                startQuickLogin();
            } else if (loginType == LoginType.MORE) {
                startMoreLogin();
            } else {
                LoginPage.this.loginType = 4;
                LoginHelper.loginByType(activity, uiState, loginType, new LoginCallbackAdapter() {
                    @Override
                    public void onUserLogout() {
                        // A flow that is back at 0 (auto login) reopens the login activity with
                        // the same data; any other flow forwards the logout to the caller. Both
                        // cases then close this page.
                        if (LoginPage.this.loginType == 0) {
                            ActivityLauncher.openLogin(LoginPage.this.activity, LoginPage.this.loginData);
                        } else {
                            if (null != LoginPage.this.loginData
                                    && null != LoginPage.this.loginData.getCallback()) {
                                LoginPage.this.loginData.getCallback().onUserLogout();
                            }
                        }
                        LoginPage.this.close();
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        // Marks the flow as 1 before forwarding the user and closing.
                        LoginPage.this.loginType = 1;
                        if (null != LoginPage.this.loginData
                                && null != LoginPage.this.loginData.getCallback()) {
                            LoginPage.this.loginData.getCallback().onLoginSuccess(user);
                        }
                        LoginPage.this.close();
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        if (null != LoginPage.this.loginData
                                && null != LoginPage.this.loginData.getCallback()) {
                            LoginPage.this.loginData.getCallback().onDialogFinish(user);
                        }
                        LoginPage.this.close();
                    }

                    @Override
                    public void onLoginCancel() {
                        // Cancelling an external login returns to the loading page instead of
                        // closing, so the user can pick again.
                        uiState.switchTo(PageItem.createLoading(loginData));
                    }

                    @Override
                    public void onFailure(int errCode, String msg, int subCode) {
                        // Storing the codes first means later cancel or logout results carry this
                        // failure's code and subcode.
                        errorSubCode = subCode;
                        errorCode = errCode;
                        LoginPage.this.handleLoginFailure(errCode, msg, subCode);
                    }
                });
            }
        }

        @Override
        public void onRestoreAccount() {
            LoginPage.this.restoreAccount();
        }

        @Override
        public void onLogout() {
            // The logout result carries the last recorded error code with an empty message.
            loadingHelper.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, new ErrorInfo(errorCode, "")), loginData.getCallback());
        }

        @Override
        public void onQuickLoginSelected(LoginCache cache) {
            loginType = 3;
            // Quick login opens its own activity for the cached account key; this page only
            // records flow 3.
            ActivityLauncher.openQuickLogin(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN, cache.accountKey, null));
        }

        @Override
        public void onAccountLogin() {
            LoginPage.this.startAccountLogin();
        }

        @Override
        public void onLoginResult(LoginResultHandler.Result2 loginData) {
            // The parameter named loginData hides the field, so the field is reached through
            // LoginPage.this for the callback. The result combines the parameter's bindType with
            // the stored code and subcode.
            loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.bindType, new ErrorInfo(errorCode, ""), errorSubCode), LoginPage.this.loginData.getCallback());
        }

        @Override
        public void onApiFailure(int touristNotBind, ErrorInfo error) {
            // touristNotBind is not used; only the error reaches the cancel result.
            loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, error), loginData.getCallback());
        }

        @Override
        public void onBindAccount(String accountKey, AccountInfo2 accountInfo) {
            loadingHelper.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, accountKey, accountInfo), loginData.getCallback());
        }

        @Override
        public void onTokenLogin(String token) {
            loginType = 1;
            // A token login counts as flow 1 and shows the passport home page built from that
            // token.
            uiState.switchTo(LoginPageFactory.createPassportHomePage(loginData, token, loginListener));
        }
    };

    static {
        com.netease.mpay.oversea.platform.LoginType bindMode = com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND;
    }

    public LoginPage(FragmentActivity activity) {
        super(activity);
        // The page manager is created in the constructor so that uiState exists before onCreate
        // and the listeners use it.
        uiState = PageManager.createChannelLogin(activity);
    }

    private void startAccountLogin() {
        loginType = 1;
        uiState.switchTo(LoginPageFactory.createLoginPage(activity, loginData, loginListener));
    }

    private void startMoreLogin() {
        loginType = 2;
        // Passes the current item's key to the more page, so uiState must have a current item at
        // this point.
        uiState.switchTo(LoginPageFactory.createMorePage(uiState.getCurrentItem().key, loginData, loginListener));
    }

    private void startQuickLogin() {
        loginType = 3;
        uiState.switchTo(LoginPageFactory.createQuickLoginPage(loginData, loginListener));
    }

    private void loginOrRestore() {
        // Auto login runs when stored state allows it, or when the flow is still 0. A launch with
        // no login_type extra therefore always tries auto login first. With login_type 1 and no
        // auto-login state, it opens the account page instead.
        boolean autoLogin = LoginHelper.canAutoLogin(activity, SdkContext.getInstance().getGameId())
                || loginType == 0;
        if (autoLogin) {
            loginType = 0;
            LoginHelper.autoLogin(activity, SdkContext.getInstance().getGameId(), loginData.getCallback());
        } else {
            startAccountLogin();
        }
    }

    private void restoreAccount() {
        // Restore runs in a separate activity. Only success acts: it forwards the user and closes
        // this page. Logout, dialog finish and failure are left to the restore activity.
        ActivityLauncher.openRestoreAccount(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.RESTORE_ACCOUNT,
                new LoginCallbackAdapter() {
                    @Override
                    public void onUserLogout() {

                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        if (null != LoginPage.this.loginData
                                && null != LoginPage.this.loginData.getCallback()) {
                            LoginPage.this.loginData.getCallback().onLoginSuccess(user);
                        }
                        LoginPage.this.close();
                    }

                    @Override
                    public void onDialogFinish(User user) {

                    }

                    @Override
                    public void onFailure(int type, String msg, int subCode) {

                    }
                }));
    }

    @Override
    public boolean onBackPressed() {
        // A null fragment fails instanceof, so back is consumed only when a PageFragment
        // intercepts it.
        Fragment fragment = uiState.getCurrentFragment();
        boolean result = fragment instanceof PageFragment
                && ((PageFragment) fragment).isBackIntercepted();
        return result;
    }

    public static ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> buildLoginChannels(
            Context context,
            String gameID,
            List<LoginItem> gameLoginChannels,
            boolean useMoreForLast,
            boolean useLocalCache) {
        // The short form builds text-style buttons, with showIcon false.
        return buildLoginChannels(context, gameID, gameLoginChannels, useMoreForLast, useLocalCache, false);
    }

    public static ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> buildLoginChannels(
            Context context,
            String gameID,
            List<LoginItem> gameLoginChannels,
            boolean useMoreForLast,
            boolean useLocalCache,
            boolean showIcon) {
        ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> channels = new ArrayList<>();
        // A null context yields an empty list; gameLoginChannels itself must not be null.
        if (null == context) {
            return channels;
        }
        ArrayList<LoginItem> validItems = new ArrayList<>();
        for (LoginItem loginItem : gameLoginChannels) {
            LoginType typeValue = loginItem.type;

            ChannelButtons.ButtonHolder holder = null;
            // Drops disabled items and the UNKNOWN, GAME_CENTER and EPIC types. WeChat, TikTok and
            // VK appear only when the app is installed, and guest login is dropped when SdkContext
            // hides it.
            if (loginItem.enabled
                    && LoginType.UNKNOWN != typeValue
                    && LoginType.GAME_CENTER != typeValue
                    && LoginType.EPIC != typeValue
                    && !(LoginType.WECHAT == typeValue && !PlatformSupport.isWechatInstalled(context))
                    && !(LoginType.TIKTOK == typeValue && !PlatformSupport.isTiktokInstalled(context))
                    && !(LoginType.VK == typeValue && !PlatformSupport.isVkInstalled(context))
                    && !(LoginType.GUEST == typeValue && SdkContext.getInstance().isHiddenGuest())) {
                // Steam and PSN buttons need a session token and are skipped when it is empty; the
                // token is stored as the button's key.
                if (LoginType.STEAM == typeValue) {
                    String key = SdkContext.getSessionState().getSteamToken();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    holder = new ChannelButtons.ButtonHolder(ChannelButtons.createCompactLoginButton(context, LoginType.STEAM, true, showIcon), key);
                } else if (LoginType.PSN == typeValue) {
                    String key = SdkContext.getSessionState().getPsnToken();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    holder = new ChannelButtons.ButtonHolder(ChannelButtons.createCompactLoginButton(context, LoginType.PSN, true, showIcon), key);
                } else if (LoginType.NT_PASSPORT == typeValue) {
                    // NT_PASSPORT is skipped in icon mode; otherwise its token becomes the key
                    // even when empty.
                    if (showIcon) {
                        continue;
                    }
                    String key = SdkContext.getSessionState().getNtPassportToken();
                    holder = new ChannelButtons.ButtonHolder(ChannelButtons.createCompactLoginButton(context, LoginType.NT_PASSPORT, true, showIcon), key);
                } else if (LoginType.INHERIT == typeValue) {
                    // Inherit login needs a non-empty migration URL, built from the stored device
                    // id (empty when there is no record) and the session's inherit token. The URL
                    // becomes the key.
                    KeyValueRecord availableRecord = new AccountLoader(context, gameID).records().getDevice();
                    String url = MigrateCodeLoginRequest.buildUrl(context, gameID, availableRecord != null ? availableRecord.deviceId : "", SdkContext.getSessionState().getInheritToken());
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    holder = new ChannelButtons.ButtonHolder(ChannelButtons.createCompactLoginButton(context, LoginType.INHERIT, true, showIcon), url);
                } else {
                    holder = new ChannelButtons.ButtonHolder(ChannelButtons.createCompactLoginButton(context, typeValue, true, showIcon));
                }

                channels.add(new ChannelButtons<ChannelButtons.ButtonHolder>(typeValue, holder));
                // validItems stays index-aligned with channels, so a prefix of one matches the
                // same prefix of the other.
                validItems.add(loginItem);
            }
        }

        // extra channels are collapsed behind a MORE button
        boolean needMore = channels.size() > (useLocalCache ? 3 : 2) && useMoreForLast;
        boolean moreEnabled = SdkContext.getSessionState().isLoginMoreEnabled();
        // A MORE button is needed only when useMoreForLast is set and the channels exceed 3 with
        // local cache or 2 without. Example: 5 channels with cache in icon mode keeps 3 and adds
        // MORE. In text mode with cache but more disabled, count is 2, so even 4 channels show 2
        // plus MORE.
        int count;
        if (showIcon) {
            count = useLocalCache ? 3 : 2;
            if (needMore) {
                // Only in icon mode with overflow are the first count configured items saved as
                // recent logins, matching the buttons shown.
                SdkContext.getSessionState().setRecentLogins(validItems.subList(0, count));
            }
        } else {
            count = (useLocalCache && moreEnabled) ? 3 : 2;
        }
        // Without overflow the full channels list itself is returned; with overflow a copy of its
        // prefix is returned, so adding MORE leaves channels untouched.
        ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> itemList = needMore ? new ArrayList<>(channels.subList(0, count)) : channels;
        if (needMore) {
            // The MORE button style depends on the mode: a compact icon in icon mode, a full login
            // button when the cache is used with more disabled, and an icon button otherwise.
            ChannelButtons.ButtonHolder holder = showIcon ?
                    new ChannelButtons.ButtonHolder(ChannelButtons.createCompactIconButton(context, LoginType.MORE, true, true))
                    : ((useLocalCache && !moreEnabled) ? new ChannelButtons.ButtonHolder(ChannelButtons.createLoginButton(context, LoginType.MORE, true)) : new ChannelButtons.ButtonHolder(ChannelButtons.createIconButton(context, LoginType.MORE, true)));
            itemList.add(new ChannelButtons<>(LoginType.MORE, holder));
        }
        return itemList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        try {
            // If the data extra is missing, the exception skips the next line as well, so
            // loginType keeps its field value 0.
            loginData = intent.getBundleExtra("data").getParcelable("data");
            loginType = intent.getIntExtra("login_type", 0);
        } catch (Exception e) {
            Logger.log(e);
        }
        // With no data or callback there is nobody to report to, so the page closes with
        // CloseViewResult and a null callback.
        if (null == loginData || null == loginData.getCallback()) {
            loadingHelper.finishWithResult(new LoginResultHandler.CloseViewResult(), null);
        } else {
            // The loading dialog is shown before loginOrRestore decides between auto login and the
            // account page.
            LoadingDialog2.getInstance().show(activity);
            View contentView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__channel_login, null, false);
            activity.setContentView(contentView);
            loginOrRestore();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go only to a current PageFragment; any other result is dropped.
        if (null != uiState
                && uiState.getCurrentFragment() instanceof PageFragment) {
            ((PageFragment) uiState.getCurrentFragment()).dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The failure code is recorded first; the recorded flow then decides whether to report and
     * close or to keep the page open.
     */
    private void handleLoginFailure(int type, String msg, int subCode) {
        errorCode = type;
        // In flows 1 to 4, only code 1008 is reported and closes the page; other codes leave the
        // user on the current page. Flow 0 reports and closes when auto login is still possible,
        // and otherwise falls back to the account page. Any other flow value reports and closes.
        switch (loginType) {
            case 1:
            case 2:
            case 3:
            case 4: {
                if (type == 1008) {
                    if (null != loginData && null != loginData.getCallback()) {
                        loginData.getCallback().onFailure(type, msg, subCode);
                    }
                    this.close();
                }
            }
            break;
            case 0:
                // A failed auto login with auto-login state still present is final. Without that
                // state, the user gets the manual account page instead.
                if (LoginHelper.canAutoLogin(activity, SdkContext.getInstance().getGameId())) {
                    if (null != loginData && null != loginData.getCallback()) {
                        loginData.getCallback().onFailure(type, msg, subCode);
                    }
                    this.close();
                } else {
                    startAccountLogin();
                }
                break;
            default:
                if (null != loginData && null != loginData.getCallback()) {
                    loginData.getCallback().onFailure(type, msg, subCode);
                }
                this.close();

        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only nulls are checked; the cast assumes the current fragment is a PageFragment.
        if (null != uiState && uiState.getCurrentFragment() != null) {
            ((PageFragment) uiState.getCurrentFragment()).dispatchTouchEvent(event);
        }
    }
}
