/*
 * Secondary, non-paying "download" channel whose only work is delegated to DownFileReader: init
 * reports success and then calls DownFileReader.copy, and an extendFunc request with methodId
 * "testOrbitV3" calls DownFileReader.show. Login and account methods are empty or return null.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.dev.fileread.DownFileReader;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

public class SdkDownload extends SdkBase {

    public SdkDownload(Context context) {
        super(context);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // A null listener is tolerated; the copy below still runs, after the success callback has
        // fired.
        if (listener != null) {
            listener.finishInit(0);
        }
        DownFileReader.copy(myCtx);
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void openManager() {

    }

    @Override
    public String getSDKVersion() {
        return "3.4.7";
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public String getChannel() {
        return "download";
    }

    @Override
    public void extendFunc(String arg) {
        try {
            JSONObject jsonObject = new JSONObject(arg);
            String methodId = jsonObject.optString("methodId");
            // Any other methodId, and any argument that is not valid JSON, is ignored without a
            // reply.
            if (TextUtils.equals(methodId, "testOrbitV3")) {
                DownFileReader.show(myCtx, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
