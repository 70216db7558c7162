/*
 * Collects free-text feedback from the logged-in user and sends it to the server. onCreate reads
 * FeedbackData from the launching intent and loads the stored login. If either is missing or the
 * login is invalid, it reports failure at once. Otherwise it inflates the layout and wires skip,
 * submit and the keyboard's done action. submitFeedback validates the text and runs a FeedbackTask
 * with the user's uid and token. Success finishes loading and notifies the FeedbackData callback,
 * while errors only show a toast, so the user can retry. Back and skip both end through
 * finishWithFailure.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.api.util.InputValidator;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.profile.FeedbackTask;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class FeedbackPage extends ActivityController {

    /**
     * Parsed from the intent; its callback is the only channel through which this page reports
     * onSuccess or onFailure.
     */
    private TransmissionData.FeedbackData feedbackData;
    /**
     * Set only when feedbackData was parsed; its uid and token authenticate the submit request.
     */
    private LoginInfo userInfo;
    private EditText feedbackInput;
    /**
     * Shared by the submit button and the keyboard done action, so both paths get identical
     * success and error handling.
     */
    private ApiCallback<Void> submitCallback;

    public FeedbackPage(Activity activity) {
        super(activity);
    }

    /**
     * Both loadingHelper and the callback may be null, so each is checked before use.
     */
    private void finishWithFailure() {
        if (null != loadingHelper) {
            loadingHelper.finish();
        }
        if (null != feedbackData && null != feedbackData.getCallback()) {
            feedbackData.getCallback().onFailure();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true: the back press is consumed and reported to the caller as a failure.
        finishWithFailure();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        // A missing "data" bundle makes getBundleExtra return null. The resulting exception is
        // caught and logged, leaving feedbackData null, which leads to the failure path below.
        try {
            feedbackData = intent.getBundleExtra("data").getParcelable("data");
        } catch (Exception e) {
            Logger.log(e);
        }
        LoginInfo info = null;
        // The stored account is looked up only when request data exists, so absent data also
        // leaves info null.
        if (null != feedbackData) {
            info = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        }
        userInfo = info;
        // Without a valid login there is no uid or token to submit with. In that case the page
        // reports failure and returns before inflating the layout, leaving submitCallback and
        // feedbackInput unset.
        if (null == userInfo
                || !userInfo.isValid()) {
            finishWithFailure();
            return;
        }
        submitCallback = new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (null != loadingHelper) {
                    loadingHelper.finish();
                }
                if (null != feedbackData && null != feedbackData.getCallback()) {
                    feedbackData.getCallback().onSuccess();
                }
            }

            @Override
            public void onError(int code, ErrorInfo error) {
                // On error only a toast is shown, with no message when it is empty. loadingHelper
                // is not finished and the callback is not called, so the page stays open for
                // another attempt.
                if (null != error && !TextUtils.isEmpty(error.message)) {
                    toast(error.message);
                }
            }
        };
        activity.setContentView(R.layout.netease_mpay_oversea__feedback);
        activity.findViewById(R.id.netease_mpay_oversea__skip).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View widget) {
                finishWithFailure();
            }
        });

        activity.findViewById(R.id.netease_mpay_oversea__submit).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View widget) {
                submitFeedback();
            }
        });

        feedbackInput = (EditText) activity.findViewById(R.id.netease_mpay_oversea__input);
        // The keyboard's done action submits exactly like the submit button.
        feedbackInput.setOnEditorActionListener(new ViewUtil.ImeActionListener() {
            @Override
            protected void onActionDone(TextView v) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        // Surrounding whitespace is trimmed before validation, so only the inner text is judged
        // and sent.
        String feedback = feedbackInput.getText().toString().trim();
        if (InputValidator.isValid(feedback)) {
            new FeedbackTask(activity, SdkContext.getInstance().getGameId(), userInfo.uid, userInfo.token, feedback, submitCallback).execute();
        } else {
            // Invalid input sends nothing and shows a toast with the editor-title string as a
            // prompt.
            Alerter.Builder.toast(activity, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__improve_user_experience_editor_title)).runPendingTask();
        }
    }

    private void toast(String msg) {
        Alerter.Builder.toast(activity, msg).runPendingTask();
    }
}
