/*
 * Sends the chosen birthday and region for an account as an UpdateBirthdayRequest and returns the
 * UpdateBirthdayResult through the ApiCallback. Unlike ProtectionSubmitTask, it writes nothing to
 * the session state, and it also sets showLoading to false.
 */
package com.netease.mpay.oversea.protection.request;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.loginpage.kidprotect.UpdateBirthdayRequest;
import com.netease.mpay.oversea.loginpage.kidprotect.UpdateBirthdayResult;

public class ProtectionVerifyTask extends BaseRequestTask<UpdateBirthdayResult> {

    private String realName;
    private String idNumber;
    private String isoCode;
    private String birthday;

    public ProtectionVerifyTask(Activity context, String realName, String idNumber, String isoCode,
                                String birthday, ApiCallback<UpdateBirthdayResult> apiCallback) {
        super(context, SdkContext.getInstance().getGameId(), null,apiCallback);
        this.showLoading = false;
        this.realName = realName;
        this.idNumber = idNumber;
        // This can be null, because ChildProtectionFragment passes null when no region is
        // selected.
        this.isoCode = isoCode;
        this.birthday = birthday;
    }

    @Override
    protected UpdateBirthdayResult doRequest(Callback2 callback2) throws ApiException2 {
        // The request takes birthday before isoCode, which is the reverse of the constructor's
        // order, and the device id goes last, read from callback2 at request time.
        UpdateBirthdayRequest request = new UpdateBirthdayRequest(realName, idNumber, birthday, isoCode, callback2.getDevice().deviceId);
        return new ApiClient<UpdateBirthdayResult>(activity, gameId, callback2).execute(request);
    }
}
