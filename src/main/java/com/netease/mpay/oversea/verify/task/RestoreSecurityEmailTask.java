/*
 * Runs the security email restore call as a request task. The constructor captures the verify code
 * and email. doRequest builds a RestoreSecurityEmailRequest with the device id taken from the
 * callback info, executes it through an ApiClient and returns the parsed result.
 */
package com.netease.mpay.oversea.verify.task;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.verify.request.RestoreSecurityEmailRequest;
import com.netease.mpay.oversea.verify.request.RestoreSecurityEmailResult;

public class RestoreSecurityEmailTask extends BaseRequestTask<RestoreSecurityEmailResult> {
    private String verifyCode;
    private String email;

    public RestoreSecurityEmailTask(Activity context, String tag, String verifyCode, String email,
                                    BaseLoginHandler<RestoreSecurityEmailResult> handler) {
        // An empty string goes to the base task in the slot where the other tasks in this package
        // pass their user id.
        super(context, tag, "", handler);
        this.verifyCode = verifyCode;
        this.email = email;
    }

    @Override
    protected RestoreSecurityEmailResult doRequest(Callback2 cbInfo) throws ApiException2 {
        // Note the argument order: the request constructor takes email first and verify code
        // second, the reverse of this task's constructor.
        return new ApiClient<RestoreSecurityEmailResult>(activity, gameId, cbInfo).execute(
                new RestoreSecurityEmailRequest(this.email, this.verifyCode, cbInfo.getDevice().deviceId)
        );
    }
}
