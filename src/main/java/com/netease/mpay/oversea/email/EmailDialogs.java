/*
 * Builds PageItem objects for each step of an email flow: login, register, verify, password reset,
 * new password, result and update. Each factory makes an EmailRequest through createEmailRequest
 * and pairs it with a page id that is used both inside the request and for the PageItem.
 * createEmailRequest picks HydraEmailRoute for user-center and API bind login types and
 * HydraPageRouter otherwise. Follow-up steps copy the callbacks, account, credential and sometimes
 * the code from the previous step's request, so state carries from one page to the next.
 */
package com.netease.mpay.oversea.email;

import android.content.Context;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.email.HydraPageRouter;
import com.netease.mpay.oversea.account.email.page.HydraEmailRoute;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.thirdapi.ThirdPartyCallback;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.PageItem;

public class EmailDialogs {
    /**
     * Starts a login flow with page id 500; account and credential stay unset until a later step
     * fills them.
     */
    public static PageItem createLoginEmailDialog(Context activity, String h5, String redirectUrl, com.netease.mpay.oversea.login.model.LoginType callback, TransmissionData.LoginData loginData, ThirdPartyCallback thirdApi) {
        EmailRequest emailRequest = createEmailRequest(loginData.loginType, "hydra_email_login", h5, redirectUrl,
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_email_title), 500, callback, thirdApi);
        return new PageItem(500, emailRequest, loginData);
    }


    /**
     * Continues from an earlier request by forwarding its callbacks, account and credential to the
     * full overload below; the code is not copied.
     */
    public static PageItem createVerifyEmailDialog(Context activity, String h5, String redirectUrl, TransmissionData.LoginData loginData, EmailRequest emailRequest) {
        return createVerifyEmailDialog(activity, h5, redirectUrl, emailRequest.getCallback(), loginData,
                emailRequest.getThirdApi(), emailRequest.getAccount(), emailRequest.getCredential());

    }

    public static PageItem createEmailResultDialog(Context context, String h5, String redirectUrl, TransmissionData.LoginData loginData, EmailRequest emailRequest) {
        // Reuses the previous request's text as the title instead of a string resource, and
        // carries over account, credential and code.
        EmailRequest newRequest = createEmailRequest(loginData.loginType, "hydra_email_result ", h5, redirectUrl, emailRequest.text, 505, emailRequest.getCallback(), emailRequest.getThirdApi());
        newRequest.setAccountAndCredential(emailRequest.getAccount(), emailRequest.getCredential());
        newRequest.setCode(emailRequest.getCode());
        return new PageItem(505, newRequest, loginData);
    }

    public static PageItem createNewPasswordDialog(Context activity, String h5, String redirectUrl, TransmissionData.LoginData loginData, EmailRequest emailRequest) {
        LoginType loginType = loginData.loginType;
        // Bind login types get the email-account title and all others the reset-password title;
        // the page id is 504 either way.
        String title = LoginType.isBindType(loginType) ? PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_account)
                : PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__reset_password);
        EmailRequest newEmailRequest = createEmailRequest(loginType, "hydra_email_password_new", h5, redirectUrl,
                title, 504, emailRequest.getCallback(), emailRequest.getThirdApi());
        newEmailRequest.setAccountAndCredential(emailRequest.getAccount(), emailRequest.getCredential());
        newEmailRequest.setCode(emailRequest.getCode());
        return new PageItem(504, newEmailRequest, loginData);
    }

    public static PageItem createPasswordResetDialog(Context activity, String h5, String redirectUrl, com.netease.mpay.oversea.login.model.LoginType callback, TransmissionData.LoginData loginData, ThirdPartyCallback thirdApi) {
        EmailRequest request = createEmailRequest(loginData.loginType, "hydra_email_password_reset", h5, redirectUrl,
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__reset_password), 503, callback, thirdApi);
        return new PageItem(503, request, loginData);
    }

    public static PageItem createRegisterEmailDialog(Context context, TransmissionData.LoginData loginData, EmailRequest request) {
        // Both map and h5 are fixed strings here, and the redirect URL comes from the given
        // request; account, credential and code are not carried over.
        EmailRequest emailRequest = createEmailRequest(loginData.loginType, "hydra_email_register", "hydra_email_login",
                request.getRedirectUrl(), PluginHelper.getStringById(context, R.string.netease_mpay_oversea__register_email_title), 501,
                request.getCallback(), request.getThirdApi());
        return new PageItem(501, emailRequest, loginData);
    }

    public static PageItem createEmailAccountDialog(Context context, String h5, String redirectUrl, com.netease.mpay.oversea.login.model.LoginType callback ,TransmissionData.LoginData loginData, ThirdPartyCallback thirdApi) {
        // Uses the same map and page id 501 as createRegisterEmailDialog, but with caller-supplied
        // h5, redirect URL and callbacks and a different title.
        EmailRequest request = createEmailRequest(loginData.loginType, "hydra_email_register", h5, redirectUrl,
                PluginHelper.getStringById(context, R.string.netease_mpay_oversea__hydra_email_account), 501, callback, thirdApi);
        return new PageItem(501, request, loginData);
    }

    public static PageItem createEmailUpdateDialog(String h5, String redirectUrl, com.netease.mpay.oversea.login.model.LoginType callback, String text, TransmissionData.LoginData loginData, ThirdPartyCallback thridApi) {
        // The title text comes from the caller, so no Context is needed.
        return new PageItem(506,
                createEmailRequest(loginData.loginType, "email_update", h5, redirectUrl, text, 506, callback, thridApi),
                loginData);
    }

    public static PageItem createVerifyEmailDialog(Context context, String h5, String redirectUrl, com.netease.mpay.oversea.login.model.LoginType callback, TransmissionData.LoginData loginData, ThirdPartyCallback thirdCallback, String email, String token) {
        EmailRequest newEmailRequest = createEmailRequest(loginData.loginType, "hydra_email_verify", h5, redirectUrl,
                PluginHelper.getStringById(context, R.string.netease_mpay_oversea__verify_email_title), 502, callback, thirdCallback);
        // Stores the email as the account and the token as the credential, which later steps copy
        // forward.
        newEmailRequest.setAccountAndCredential(email, token);

        return new PageItem(502, newEmailRequest, loginData);
    }

    /**
     * Two LoginType classes meet here: loginType is the platform one used for routing, while
     * callback is the login.model one, passed through unchanged.
     */
    private static EmailRequest createEmailRequest(LoginType loginType, String map, String h5, String redirectUrl, String text, int pageId, com.netease.mpay.oversea.login.model.LoginType callback, ThirdPartyCallback thirdApi) {
        // isBindType is not consulted here; only user-center types and the two API bind types
        // route to HydraEmailRoute.
        if (LoginType.isUserCenterType(loginType) || LoginType.API_BIND == loginType || LoginType.API_BIND_VERIFY == loginType) {
            return new HydraEmailRoute(map, h5, redirectUrl, pageId, text, callback, thirdApi);
        } else {
            return new HydraPageRouter(map, h5, redirectUrl, pageId, text, callback, thirdApi);
        }
    }
}
