/*
 * Chooses which page class displays an email-flow request from the request's key. This lets one
 * EmailRequest carry the account, credential, redirect and callback while the key selects the
 * screen. Keys that do not match fall back to the parent's resolution.
 */
package com.netease.mpay.oversea.login.email;

import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.ThirdPartyCallback;

public class HydraPageRouter extends EmailRequest {

    public HydraPageRouter(String account, String credential, String authUrl, int mobileGuardAction, String redirectUrl, LoginType loginType, ThirdPartyCallback thirdCallback) {
        super(account, credential, authUrl, mobileGuardAction, redirectUrl, loginType, thirdCallback);
    }

    /**
     * Compares key by exact string equality, so key must be non-null. The result is a fully
     * qualified class name, for example the EmailLoginFragment class name for "hydra_email_login".
     */
    @Override
    protected String resolveDisplayName() {
        String displayName = null;
        if (key.equals("hydra_email_login")) {
            displayName = EmailLoginFragment.class.getName();
        } else if (key.equals("hydra_email_register")) {
            displayName = EmailRegisterFragment.class.getName();
        } else if (key.equals("hydra_email_password_reset")) {
            displayName = EmailPasswordFragment.class.getName();
        } else if (key.equals("hydra_email_password_new")) {
            displayName = NewPasswordFragment.class.getName();
        }else if (key.equals("hydra_email_verify")) {
            displayName = EmailVerifyFragment.class.getName();
        }else if (key.equals("hydra_email_result ")){
            displayName = EmailLoginResultFragment.class.getName();
        }else{
            displayName = super.resolveDisplayName();
        }
        return displayName;
    }

}
