/*
 * Turns web verification into a blocking call. waitForWebVerify posts a task to the UI thread that
 * starts VerifyWebPage, then waits on resultLock until one of the page's callbacks notifies it.
 * onResult stores the token and sets verified. onClose and onFailure leave verified false, and the
 * caller then gets a LoginException built from the stored error with alerts turned off.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.net.AlertType;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.platform.LoginException;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.widget.LogUtil2;

public class WebVerifyWaiter {

    private Activity activity;
    /**
     * Monitor shared by the waiting thread and the callbacks; verified, verifyResult and
     * verifyError are written while it is held.
     */
    private final Boolean resultLock;
    private boolean verified;
    private String verifyResult;
    /**
     * Starts as the constructor's error, so a plain close rethrows that error; onFailure replaces
     * it with the page's error.
     */
    private ErrorInfo verifyError;

    public interface WebVerifyCallback {
        void onClose();

        void onResult(String result);

        void onFailure(ErrorInfo error);
    }

    public WebVerifyWaiter(ErrorInfo error, Activity activity) {
        this.activity = activity;
        this.resultLock = Boolean.TRUE;
        this.verified = false;
        this.verifyResult = null;
        this.verifyError = error;
    }

    /**
     * The caller blocks here, so it must not be the UI thread, which has to run the task and host
     * the page. An empty url throws NullPointerException before anything is posted.
     */
    public String waitForWebVerify(String weburl) throws ApiException2 {
        if (TextUtils.isEmpty(weburl)) {
            throw new NullPointerException();
        }
        activity.runOnUiThread(new WebVerifyTask(weburl));
        synchronized (resultLock) {
            try {
                // An interrupt is only logged and falls through to the check below, so it is
                // reported as a failure unless a result was already set.
                resultLock.wait();
            } catch (InterruptedException ex) {
                LogUtil2.Logger.log(ex);
            }
        }
        if (verified) {
            return verifyResult;
        } else {
            // The error's alert type is set to NO_ALERTER before it is wrapped and thrown.
            verifyError.alertType = AlertType.NO_ALERTER;
            throw new LoginException(verifyError);
        }
    }

    private class WebVerifyTask implements Runnable {
        private String url;

        public WebVerifyTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // Each callback changes the shared fields and calls notify while holding resultLock,
            // so the waiting thread sees the values once it wakes.
            VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(url, LoginType.DYNAMIC_WEB, new WebVerifyCallback() {
                @Override
                public void onClose() {
                    synchronized (resultLock) {
                        resultLock.notify();
                    }
                }

                @Override
                public void onResult(String result) {
                    synchronized (resultLock) {
                        verified = true;
                        verifyResult = result;
                        resultLock.notify();
                    }
                }

                @Override
                public void onFailure(ErrorInfo error) {
                    synchronized (resultLock) {
                        verified = false;
                        verifyError = error;
                        resultLock.notify();
                    }
                }
            }));
        }
    }

}
