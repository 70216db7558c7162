/*
 * Picks which page class shows an email request by comparing its route key against six fixed
 * strings with String.equals and returning that page's class name. Any other key falls through to
 * the parent's resolution. The constructor passes every argument unchanged to EmailRequest.
 */
package com.netease.mpay.oversea.account.email.page;

import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.ThirdPartyCallback;

public class HydraEmailRoute extends EmailRequest {
    public HydraEmailRoute(String hydraKey, String key, String redirectUrl, int jumpCode, String service, LoginType targetType, ThirdPartyCallback requester) {
        super(hydraKey, key, redirectUrl, jumpCode, service, targetType, requester);
    }

    @Override
    protected String resolveDisplayName() {
        // The comparisons are exact and case-sensitive, and the first match wins.
        if (this.key.equals("hydra_email_login")) {
            return EmailLoginPage.class.getName();
        } else if (this.key.equals("hydra_email_register")) {
            return EmailRegisterFragment.class.getName();
        } else if (this.key.equals("hydra_email_password_reset")) {
            return EmailPasswordFragment.class.getName();
        } else if (this.key.equals("hydra_email_password_new")) {
            return SetPasswordFragment.class.getName();
        } else if (this.key.equals("hydra_email_verify")) {
            return EmailVerifyFragment.class.getName();
        } else if (this.key.equals("hydra_email_result ")) {
            return LoginResultPage.class.getName();
        } else {
            return super.resolveDisplayName();
        }
    }

}
