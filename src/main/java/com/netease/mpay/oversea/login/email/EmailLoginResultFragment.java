/*
 * Shows the success message at the end of an email flow and closes the flow. The confirm button
 * and the back key both finish with success, reporting the request's account and credential to the
 * third-party API. Only the close button reports failure code 10006. The tip text is chosen from
 * pageInfo.group, and the close button is shown only for the NT_EMAIL callback type.
 */
package com.netease.mpay.oversea.login.email;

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
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class EmailLoginResultFragment extends BasePage {


    /**
     * 处理登录失败
     *
     */
    private void handleLoginFailure() {
        // Unlike the login page, only an empty redirect falls back to the loading page. The value
        // "single_login" is opened as a key.
        String redirectUrl = ((EmailRequest) pageInfo).getRedirectUrl();
        if (TextUtils.isEmpty(redirectUrl)) {
            pageManager.switchTo(PageItem.createLoading(loginData));
        } else {
            pageManager.openByKey(redirectUrl);
        }
        String label = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_account);
        String err = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, label);
        ((EmailRequest) pageInfo).getThirdApi().onFailed(10006, err);
    }

    /**
     * 确定按钮点击事件,页面跳转逻辑  点击确定-直接登录成功
     */
    private void onConfirmClicked() {
        finishWithSuccess();
    }

    /**
     * 登录成功处理逻辑
     */
    private void finishWithSuccess() {
        // Opens the redirect page first, then calls onSuccess with the stored account, credential
        // and a null third argument.
        pageManager.openByKey(((EmailRequest) pageInfo).getRedirectUrl());
        ((EmailRequest) pageInfo).getThirdApi().onSuccess(((EmailRequest) pageInfo).getAccount(),
                ((EmailRequest) pageInfo).getCredential(),
                null);
    }


    /******************************************* BasePage 系列接口 ********************************************/
    @Override
    public boolean onBackPressed() {
        // The back key is treated as confirmation, so it reports success, not failure.
        onConfirmClicked();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_login_result, container, false);


        //关闭按钮点击事件处理
        final TextView closeBtn = (TextView) view.findViewById(R.id.netease_mpay_oversea__close);
        closeBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleLoginFailure();
            }
        });
        // For any other callback type the close button is INVISIBLE, so it keeps its space in the
        // layout but cannot be seen.
        if (LoginType.NT_EMAIL == ((EmailRequest) pageInfo).getCallback()) {
            closeBtn.setVisibility(View.VISIBLE);
        } else {
            closeBtn.setVisibility(View.INVISIBLE);
        }

        //成功提示文案
        TextView tips = (TextView) view.findViewById(R.id.netease_mpay_oversea__tips);

        // group must be non-null here. "hydra_email_password_new" selects the reset-success text,
        // and any other group selects the general success text.
        if (pageInfo.group.equals("hydra_email_password_new")) {
            tips.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_reset_success));
        } else {
            tips.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_success));
        }


        //确定按钮
        Button registerBtn = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        // The confirm handler runs the same finish path as the back key.
        registerBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onConfirmClicked();
            }
        });

        return view;
    }


    /**
     * 获取页面名称
     */
    @Override
    public String getPageName() {
        return null;
    }



}
