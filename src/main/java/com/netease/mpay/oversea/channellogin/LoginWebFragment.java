/*
 * Hosts a web page for login or account binding. createView reads the channel from loginData,
 * builds the start URL with buildUrl and loads it in a WebPageView whose callbacks go to the
 * nested WebViewListener. A successful web login reaches onLoginResult either directly or after
 * the birthday page when minorStatus is 300. onLoginResult stores the account through
 * saveLoginResult, then either opens another page for BIND_USER or posts an AccountEvent.
 * onVisibilityChanged attaches one SoftInputResizer, which destroy releases.
 */
package com.netease.mpay.oversea.channellogin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.event.AccountEvent;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.loginpage.LoginCallback;
import com.netease.mpay.oversea.loginpage.LoginViewFactory;
import com.netease.mpay.oversea.loginpage.kidprotect.UpdateBirthdayResult;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.request.BaseUrlRequest;
import com.netease.mpay.oversea.ui.SoftInputResizer;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WebPageView;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.ViewUtil;

public class LoginWebFragment extends BasePage {
    /**
     * Channel of this page, set in createView from loginData.getChannel(). UNKNOWN makes buildUrl
     * take loginData.account as the URL, and saveLoginResult may replace it with the first bound
     * account type.
     */
    private com.netease.mpay.oversea.login.model.LoginType loginType;
    private WebPageView webPage;
    private String url;
    /**
     * Stored login info. buildUrl loads it from AccountLoader when it is still null, and
     * saveLoginResult passes it as the original info of the new record.
     */
    protected LoginInfo accountInfo;
    /**
     * Created on the first visible call and set back to null in destroy, so a later visible call
     * would attach a new one.
     */
    protected SoftInputResizer loadingDialog2;

    public LoginWebFragment() {
    }

    @Override
    public void resume() {
        // Resuming counts as becoming visible, so the web layout is adjusted and the keyboard
        // resizer is attached.
        onVisibilityChanged(true);
    }

    /**
     * For a known channel, builds the passport URL from the device id, an origin uid and optional
     * bind credentials. For example, BIND_USER with stored uid "u1" and token "t1" gives origin =
     * bindUser = "u1" and bindToken = "t1". For UNKNOWN it returns loginData.account, or null when
     * that is empty, and createView then goes back.
     */
    protected String buildUrl() {
        if (null == accountInfo) {
            accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        }
        String origin = null;
        String bindUser = null;
        String bindToken = null;
        if (loginType != com.netease.mpay.oversea.login.model.LoginType.UNKNOWN) {
            // Quick-login types take the uid from the history entry keyed by loginData.sessionId.
            // Only QUICK_LOGIN_BIND also sends that entry's uid and token as bind credentials.
            if (LoginType.isQuickLoginType(loginData.loginType)) {
                LoginCache cached = new AccountLoader(activity, SdkContext.getInstance().getGameId()).getHistory().getAccount(loginData.sessionId);
                if (null != cached) {
                    origin = cached.sdkUid;
                }
                if (LoginType.QUICK_LOGIN_BIND == loginData.loginType && null != cached) {
                    bindUser = cached.sdkUid;
                    bindToken = cached.sdkToken;
                }
            } else if (null != accountInfo) {
                origin = accountInfo.uid;
                if (LoginType.BIND_USER == loginData.loginType
                        || LoginType.API_BIND == loginData.loginType
                        || LoginType.BIND_FOR_MIGRATE == loginData.loginType
                        || LoginType.BIND_FOR_UNBIND == loginData.loginType) {
                    bindUser = origin;
                    bindToken = accountInfo.token;
                }
            }

            // With no stored device record, an empty device id is sent.
            KeyValueRecord key = new AccountLoader(activity, SdkContext.getInstance().getGameId()).records().getDevice();
            return BaseUrlRequest.PassportRequest.buildUrl(activity, SdkContext.getInstance().getGameId(),
                    null != key ? key.deviceId : "", origin, bindUser, bindToken, loginData.loginType, loginType);
        } else {
            if (null != loginData && !TextUtils.isEmpty(loginData.account)) {
                return loginData.account;
            } else {
                return null;
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        loginType = loginData.getChannel();
        webPage = new WebPageView(activity);
        url = buildUrl();
        // goBack does not end this method; the view is still built and the page loaded with the
        // same URL.
        if (TextUtils.isEmpty(url)) {
            pageManager.goBack();
        }
        webPage.setInitialUrl(url);
        View view = webPage.createView(R.layout.netease_mpay_oversea__web, container);
        webPage.setListener(new WebViewListener(this));
        webPage.loadInitialPage();
        return view;
    }

    /**
     * Ticket-based bind types other than BIND_RESET_PWD mark the session account as changed before
     * the result is stored. BIND_USER then opens the page keyed by the LoginPageInfo extra, or by
     * the page group, and shows any extra text from the server in a dialog. Every other type posts
     * an AccountEvent.
     */
    public void onLoginResult(AccountInfo2 accountInfo) {
        if (LoginType.isBindWithTicketType(loginData.loginType) && loginData.loginType != LoginType.BIND_RESET_PWD) {
            SdkContext.getSessionState().setAccountChanged(true);
        }

        saveLoginResult(accountInfo);
        if (LoginType.BIND_USER == loginData.loginType) {
            if (pageInfo instanceof LoginPageInfo) {
                pageManager.openByKey(((LoginPageInfo) pageInfo).getExtra());
            } else {
                pageManager.openByKey(pageInfo.getGroup());
            }
            if (!TextUtils.isEmpty(accountInfo.extra)) {
                LogUtil2.Logger.log("Event:ApiStateImpl：onSuccess");
                // Failures while showing the notice are swallowed, so the navigation already done
                // stands.
                try {
                    Alerter.Builder.scrollSpanDialog(activity, accountInfo.extra, null, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), null).runPendingTask();
                } catch (Throwable e) {

                }
            }
        } else {
            requestHandle.post(new AccountEvent(accountInfo));
        }
    }

    @Override
    public boolean onBackPressed() {
        if (null != pageManager) {
            pageManager.clearItem(pageItem);
        }
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (null != loadingDialog2) {
            loadingDialog2.release();
            loadingDialog2 = null;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            try {
                ViewUtil.adjustWebLayout(activity);
                if (null == loadingDialog2) {
                    loadingDialog2 = SoftInputResizer.attach(activity, new SoftInputResizer.LayoutChangeListener() {
                        @Override
                        public void onLayoutChanged(boolean showing) {
                            if (showing) {
                                webPage.focusWebView();
                            }
                        }
                    });
                }
            } catch (Throwable t) {

            }
        }
    }


    /**
     * Static nested class that reaches the page through the explicit fragment reference it holds.
     */
    static class WebViewListener implements WebPageView.WebPageListener {
        private LoginWebFragment fragment;

        WebViewListener(LoginWebFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onVerify(String result) {

        }

        @Override
        public void onError2(int productType, ErrorInfo errorInfo) {
            fragment.showToast(errorInfo.message);
            fragment.pageManager.clearItem(fragment.pageItem);
        }

        @Override
        public void onPNLogin(String url) {
        }

        @Override
        public void onLogin(String accessToken, AccountInfo2 accountInfo) {
            if(accountInfo == null) {
                onError2(10001, new ErrorInfo(10001, ""));
                return;
            }

            SdkContext.getSessionState().saveAccount(accountInfo);

            if(accountInfo.minorStatus == 300) {
                // Captured because inside the anonymous LoginCallback "this" is the callback, and
                // onFailure must reach this listener's onError2.
                WebPageView.WebPageListener listener = this;
                ActivityLauncher.openPage(fragment.activity, LoginViewFactory.pageNameOf(300),
                        new TransmissionData.LoginData(LoginType.LOGIN_REGISTER_LVU,
                                new LoginCallback() {
                                    @Override
                                    public void onDataReady(String userId, String minorToken, UpdateBirthdayResult result) {
                                        SdkContext.getSessionState().getTracker().token = minorToken;
                                        SdkContext.getSessionState().getTracker().ucid = userId;
                                        if(accountInfo == null) {
                                            onError2(10001, new ErrorInfo(10001, ""));
                                            return;
                                        }
                                        accountInfo.minorStatus = result.minorStatus;
                                        accountInfo.isoCode = result.isoCode;
                                        fragment.onLoginResult(accountInfo);
                                    }
                                    @Override
                                    public void onFailure(int reason, String message, int resultCode) {
                                        listener.onError2(reason, new ErrorInfo(reason, message));
                                    }
                                })
                                .setAutoLogin(true));
            } else {
                fragment.onLoginResult(accountInfo);
            }
        }

        @Override
        public void onClose() {
            fragment.pageManager.clearItem(fragment.pageItem);
        }
    }

    /**
     * If the server lists bound account types and the current channel is not among them, the first
     * listed type becomes loginType. For example, current C with bound [A, B] gives A. The change
     * stays in the field for later calls. A null loginType on the account is filled in, then a
     * LoginInfo is built, set as the current uid and saved.
     */
    public void saveLoginResult(AccountInfo2 accountInfo) {
        //依赖于AccountInfo2中返回的loginType，所以这里做一些处理
        com.netease.mpay.oversea.login.model.LoginType defaultLoginType = loginType;
        if (null != accountInfo.boundAccountTypes && !accountInfo.boundAccountTypes.isEmpty()) {
            if (!accountInfo.boundAccountTypes.contains(defaultLoginType)) {
                loginType = accountInfo.boundAccountTypes.get(0);
            }
        }
        if (null == accountInfo.loginType) {
            accountInfo.loginType = loginType;
        }

        LoginInfo loginInfo = new LoginInfo.LoginInfoBuilder(accountInfo.id, accountInfo.token, accountInfo.loginToken,
                accountInfo.account, loginType, accountInfo.boundAccountIds, accountInfo.boundAccountTypes, accountInfo.quickLoginEnabled)
                .setOriginalInfo(this.accountInfo).setSecurityEmail(accountInfo.securityEmail).setAgeStatus(accountInfo.ageStatus).setMinorStatus(accountInfo.minorStatus)
                .setIsoCode(accountInfo.isoCode).setDeviceStatus(accountInfo.deviceStatus).applyLoginType(loginData.loginType).build();

        SdkContext.getSessionState().setCurrentUid(loginInfo.uid);

        new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().saveLoginInfo(loginInfo);
    }

    @Override
    public String getPageName() {
        // No page name is reported for this page.
        return null;
    }
}
