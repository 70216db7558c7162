/*
 * A PageInfo that also carries a passport-type extra and an optional third-party callback, and
 * maps its key to the page class that renders it. The builder-style setters return the same
 * instance so the factory can chain them.
 */
package com.netease.mpay.oversea.channellogin;

import com.netease.mpay.oversea.thirdapi.ThirdPartyCallback;
import com.netease.mpay.oversea.ui.page.PageInfo;

public class LoginPageInfo extends PageInfo {

    /**
     * Null unless withThirdApi is called.
     */
    private ThirdPartyCallback thirdApi;
    private String extra;

    public LoginPageInfo(String key, String extra, int requestCode, String title) {
        // The extra goes to the superclass and is also kept in this class; every other superclass
        // argument is fixed here.
        super(key, extra, requestCode, title, 1, 2, "", "", "", "", "", true);
        this.extra = extra;
    }

    public LoginPageInfo withThirdApi(ThirdPartyCallback thirdApi) {
        this.thirdApi = thirdApi;
        return this;
    }

    /**
     * Changes only this class's copy, which getExtra returns; the value given to the superclass
     * constructor is left as it was.
     */
    public LoginPageInfo withExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public ThirdPartyCallback getThirdApi() {
        return thirdApi;
    }

    public String getExtra() {
        return extra;
    }

    // Maps the page key to the class name of the page that shows it
    @Override
    protected String resolveDisplayName() {
        // Keys are compared in order and the first match wins; a key not listed falls back to the
        // superclass mapping.
        if (key.equals("channel_login_home")) {
            return ChannelLoginPage.class.getName();
        }
        if (key.equals("channel_login_all_home")) {
            return ChannelLoginFragment.class.getName();
        }
        if (key.equals("channel_login_passport_home")) {
            return PassportLoginFragment.class.getName();
        }
        if (key.equals("channel_login_passport_history")) {
            return RememberAccountFragment.class.getName();
        }
        if (key.equals("passport_login")) {
            return PassportLoginPage.class.getName();
        }
        if (key.equals("passport_web")) {
            return LoginWebFragment.class.getName();
        }
        if (key.equals("channel_login_more")) {
            return ChannelMorePage.class.getName();
        }
        if (key.equals("channel_quick_login")) {
            return QuickLoginFragment.class.getName();
        }
        if (key.equals("single_login")) {
            return LoginHostFragment.class.getName();
        }
        return super.resolveDisplayName();
    }

}
