/*
 * Extends PageInfo with the state an email page passes along. The redirect URL and both callbacks
 * are fixed at construction, while account, credential and code are set afterwards by the dialog
 * factories. The getters return the fields as stored, so any field that was never set is null.
 */
package com.netease.mpay.oversea.email;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.ThirdPartyCallback;
import com.netease.mpay.oversea.ui.page.PageInfo;

public class EmailRequest extends PageInfo {
    private String account;
    private String credential;
    private String redirectUrl;
    private String code;
    private LoginType callback;
    private ThirdPartyCallback thirdApi;

    public EmailRequest(String h5, String supportH5Type, String redirectUrl, int pageId, String text, LoginType callback, ThirdPartyCallback thirdApi) {
        super(h5, supportH5Type, pageId, text, 1, 2,
                "", "", "", "", "",true);
        this.redirectUrl = redirectUrl;
        this.callback = callback;
        this.thirdApi = thirdApi;
    }

    /**
     * Set together because later steps copy both from the previous request.
     */
    public void setAccountAndCredential(String account, String credential) {
        this.account = account;
        this.credential = credential;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRedirectUrl() { return redirectUrl; }

    public ThirdPartyCallback getThirdApi() {
        return thirdApi;
    }

    public String getAccount() {
        return account;
    }
    public LoginType getCallback() {
        return callback;
    }
    public String getCredential() {
        return credential;
    }
    public String getCode() {
        return code;
    }
}
