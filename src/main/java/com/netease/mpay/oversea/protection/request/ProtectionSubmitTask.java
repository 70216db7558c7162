/*
 * Fetches the kid-protection configuration for a login type and account, and caches its parts in
 * the session state. The constructor stores the inputs and sets showLoading to false, so callers
 * show their own progress UI. doRequest builds a KidProtectConfigRequest with the device id taken
 * from callback2 and executes it through ApiClient. A non-null result has its default birthday,
 * privacy text, country codes and minor mapping copied into SdkContext's session state before it
 * goes back to the ApiCallback.
 */
package com.netease.mpay.oversea.protection.request;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.loginpage.kidprotect.KidProtectConfig;
import com.netease.mpay.oversea.loginpage.kidprotect.KidProtectConfigRequest;
import com.netease.mpay.oversea.platform.LoginType;

public class ProtectionSubmitTask extends BaseRequestTask<KidProtectConfig> {

    private String realName;
    private String idNumber;
    private LoginType payScene;
    public ProtectionSubmitTask(Activity context, LoginType payScene, String realName, String idNumber, ApiCallback<KidProtectConfig> apiCallback) {
        // The game id comes from the SdkContext singleton at construction time, and the third base
        // argument is passed as null.
        super(context, SdkContext.getInstance().getGameId(), null, apiCallback);
        this.showLoading = false;
        this.realName = realName;
        this.idNumber = idNumber;
        this.payScene = payScene;
    }

    @Override
    protected KidProtectConfig doRequest(Callback2 callback2) throws ApiException2 {
        // The device id is read from callback2 when the request runs, not when the task is built.
        KidProtectConfigRequest request = new KidProtectConfigRequest(payScene, callback2.getDevice().deviceId, realName, idNumber);
        KidProtectConfig config = new ApiClient<KidProtectConfig>(activity, gameId, callback2).execute(request);

        // A null config leaves the session state as it was.
        if (config != null) {
            SdkContext.getSessionState().setDefaultBirthday(config.defaultBirthday);
            SdkContext.getSessionState().setPrivacyGuideText(config.privacyText);
            // ChildProtectionFragment reads these country codes back through getRegions, so its
            // region picker only has entries after this step has run.
            SdkContext.getSessionState().setCountryCodes(config.countryCodes);
            SdkContext.getSessionState().setMinorMapping(config.minorMapping);
        }

        return config;
    }
}
