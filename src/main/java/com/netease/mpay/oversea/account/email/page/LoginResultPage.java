/*
 * Final screen of the email flow: it picks a tip text from loginData's login type, and its button
 * hands the result back. Completion always opens the request's redirect key first. Non-bind types
 * then report the stored account and credential to the third-party API as a success. Bind types
 * whose redirect is empty or "loading" instead finish through loadingDialog with a closing result
 * and loginData's callback.
 */
package com.netease.mpay.oversea.account.email.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.email.EmailRequest;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.LoginResultHandler.CloseViewResult;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class LoginResultPage extends BasePage {
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_login_result, container, false);
        TextView title = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(pageItem.text);

        TextView tips = (TextView) view.findViewById(R.id.netease_mpay_oversea__tips);
        // The order matters: a disabled BIND_USER comes first, then the listed reset and login
        // types, and anything else is marked enabled before the generic success text is shown. For
        // example, an enabled BIND_USER skips both branches and lands in the last one.
        if (LoginType.BIND_USER == loginData.loginType && !loginData.loginType.enabled) {
            tips.setText(PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__security_email_upgrade_success));
        } else if (LoginType.BIND_RESET_PWD == loginData.loginType
                || LoginType.BIND_WITH_TICKET == loginData.loginType
                || LoginType.SWITCH_ACCOUNT == loginData.loginType
                || LoginType.LOGIN_BIND == loginData.loginType
                || LoginType.LOGIN == loginData.loginType){
            tips.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_reset_success));
        }else {
            loginData.loginType.setEnabled(true);
            tips.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_success));
        }
        Button positive = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        // Bind types get the confirm label on the button; other types keep the layout's own text.
        if (LoginType.isBindType(loginData.loginType)) {
            positive.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure));
        }
        positive.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackClicked();
            }
        });
        return view;
    }

    /**
     * Only delegates; the button's click runs completion through this method.
     */
    private void onBackClicked() {
        completeResult();
    }

    private void completeResult() {
        String redirectUrl = ((EmailRequest) pageInfo).getRedirectUrl();
        // The redirect key is opened before any result is reported, even when it is empty.
        pageManager.openByKey(redirectUrl);
        // Only non-bind types call the third-party success callback; bind types with some other
        // redirect key report nothing further here.
        if (!LoginType.isBindType(loginData.loginType)) {
            ((EmailRequest) pageInfo).getThirdApi().onSuccess(((EmailRequest) pageInfo).getAccount(), ((EmailRequest) pageInfo).getCredential(), null);
        } else if (TextUtils.isEmpty(redirectUrl) || redirectUrl.equals("loading")) {
            // Passes a CloseViewResult built with true together with loginData's callback.
            loadingDialog.finishWithResult(new CloseViewResult(true), loginData.getCallback());
        }
    }

    @Override
    public String getPageName() {
        return null;
    }
}
