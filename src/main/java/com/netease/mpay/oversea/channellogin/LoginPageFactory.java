/*
 * Builds PageItem descriptors that pair a numeric code with a LoginPageInfo whose key
 * LoginPageInfo maps to the page class to show. Each request code is passed twice: once to
 * PageItem and once into the page info. Pages driven by user actions get a LoginActionListener as
 * their callback. The passport-login and passport-web pages instead carry a ThirdPartyCallback
 * through withThirdApi and have their flag set. createLoginPage picks the starting page from
 * session state and stored account history.
 */
package com.netease.mpay.oversea.channellogin;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.AccountHistory;
import com.netease.mpay.oversea.thirdapi.ThirdPartyCallback;
import com.netease.mpay.oversea.ui.LoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.PageItem;

public class LoginPageFactory {

    /**
     * Code 304; the only page created here without any callback.
     */
    public static PageItem createSingleLoginPage(TransmissionData.LoginData loginData) {
        return new PageItem(304,
                createPageInfo("single_login",
                        "", "", 304),
                loginData);
    }

    /**
     * Code 302 with "channel_login_home" as the extra string, and the given listener as callback.
     */
    public static PageItem createQuickLoginPage(TransmissionData.LoginData loginData, LoginPage.LoginActionListener loginActionListener) {
        PageItem pageItem = new PageItem(302,
                createPageInfo("channel_quick_login",
                        "channel_login_home", "", 302),
                loginData);
        pageItem.callback = loginActionListener;
        return pageItem;
    }

    /**
     * Selection order: all-home mode gives 303; otherwise, with passport history enabled, 305 when
     * no account is enabled and 306 when one is; otherwise 300.
     */
    public static PageItem createLoginPage(Activity activity, TransmissionData.LoginData loginData,
                                           LoginPage.LoginActionListener loginActionListener) {
        PageItem pageItem;
        if (SdkContext.getSessionState().isLoginAllHome()) {
            pageItem = new PageItem(303,
                    createPageInfo("channel_login_all_home",
                            "", "", 303),
                    loginData);
            pageItem.callback = loginActionListener;
        } else {
            if (SdkContext.getSessionState().isPassportHistoryEnabled()) {
                // History is loaded with the game id as its key, not a session key.
                AccountHistory accountHistory = new AccountLoader(activity, SdkContext.getInstance().getGameId()).getHistory();
                if (accountHistory.noEnabledAccount()) {
                    // Passport type is passed as an empty string here.
                    pageItem = createPassportHomePage(loginData, "", loginActionListener);
                } else {
                    pageItem = createPassportHistoryPage(loginData, loginActionListener);
                }
            } else {
                pageItem = new PageItem(300, createPageInfo("channel_login_home",
                        "", "", 300), loginData);
                pageItem.callback = loginActionListener;
            }
        }
        return pageItem;
    }

    /**
     * Code 308 with the passport type as the extra, the third-party callback attached, and the
     * flag set to true.
     */
    public static PageItem createPassportWebPage(String passportType, TransmissionData.LoginData loginData, ThirdPartyCallback thirdPartyCallback) {
        PageItem pageItem = new PageItem(308,
                createPageInfo("passport_web", passportType, "", 308).withThirdApi(thirdPartyCallback), loginData);
        pageItem.setFlag(true);
        return pageItem;
    }

    public static PageItem createPassportHomePage(TransmissionData.LoginData loginData, String passportType,
                                                  LoginPage.LoginActionListener loginActionListener) {
        PageItem pageItem = new PageItem(305,
                createPageInfo("channel_login_passport_home", passportType, "", 305),
                loginData);
        pageItem.callback = loginActionListener;
        return pageItem;
    }

    public static PageItem createPassportHistoryPage(TransmissionData.LoginData loginData,
                                                  LoginPage.LoginActionListener loginActionListener) {
        PageItem pageItem = new PageItem(306,
                createPageInfo("channel_login_passport_history", "", "", 306),
                loginData);
        pageItem.callback = loginActionListener;
        return pageItem;
    }

    public static PageItem createMorePage(String passportType, TransmissionData.LoginData loginData,
                                       LoginPage.LoginActionListener loginActionListener) {
        PageItem pageItem;
        pageItem = new PageItem(301,
                createPageInfo("channel_login_more", passportType, "", 301),
                loginData);
        pageItem.callback = loginActionListener;
        return pageItem;
    }

    /**
     * Same shape as the web page but with code 307 and key "passport_login".
     */
    public static PageItem createPassportLoginPage(String passportType, TransmissionData.LoginData loginData,
                                       ThirdPartyCallback thirdPartyCallback) {
        PageItem pageItem;
        pageItem = new PageItem(307,
                createPageInfo("passport_login", passportType, "", 307).withThirdApi(thirdPartyCallback), loginData);
        pageItem.setFlag(true);
        return pageItem;
    }

    /**
     * Reorders the arguments for the LoginPageInfo constructor, which takes the request code
     * before the title; every caller here passes an empty title.
     */
    public static LoginPageInfo createPageInfo(String key, String extra,
                                               String title, int requestCode) {

        return new LoginPageInfo(key, extra, requestCode, title);
    }

}
