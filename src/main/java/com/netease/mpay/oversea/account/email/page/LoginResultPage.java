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
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.CloseViewResult;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class LoginResultPage extends BasePage {
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_login_result, container, false);
        TextView title = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(pageItem.text);

        TextView tips = (TextView) view.findViewById(R.id.netease_mpay_oversea__tips);
        if (LoginScene.BIND_USER == loginData.scene && !loginData.scene.enabled) {
            tips.setText(PluginHelper.getStringById(activity,R.string.netease_mpay_oversea__security_email_upgrade_success));
        } else if (LoginScene.BIND_RESET_PWD == loginData.scene
                || LoginScene.BIND_WITH_TICKET == loginData.scene
                || LoginScene.SWITCH_ACCOUNT == loginData.scene
                || LoginScene.LOGIN_BIND == loginData.scene
                || LoginScene.LOGIN == loginData.scene){
            tips.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_reset_success));
        }else {
            loginData.scene.setEnabled(true);
            tips.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_success));
        }
        Button positive = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        if (LoginScene.isBindType(loginData.scene)) {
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

    private void onBackClicked() {
        completeResult();
    }

    private void completeResult() {
        String redirectUrl = ((EmailRequest) pageInfo).getRedirectUrl();
        pageManager.popTo(redirectUrl);
        if (!LoginScene.isBindType(loginData.scene)) {
            ((EmailRequest) pageInfo).getCallback().onSuccess(((EmailRequest) pageInfo).getUserId(), ((EmailRequest) pageInfo).getToken(), null);
        } else if (TextUtils.isEmpty(redirectUrl) || redirectUrl.equals("loading")) {
            loadingDialog.finish(new CloseViewResult(true), loginData.getExtras());
        }
    }

    @Override
    public String getPageName() {
        return null;
    }
}
