/*
 * Client side of the bridge: binds GMRemoteService, and once connected links a death recipient and
 * registers iRemoteCallback so the service can push messages back. Incoming messages are parsed
 * and passed to the SDK instance through ntExtendFunc or extendFuncCall, depending on their source
 * and methodId. send forwards strings only while a connection is held; before onServiceConnected
 * or after unbindService the data is silently dropped.
 */
package com.netease.unisdk.gmbridge5.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.gmbridge5.IRemoteCallback;
import com.netease.unisdk.gmbridge5.IRemoteService;
import com.netease.unisdk.gmbridge5.log.NgLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏进程通信管理类
 */
public class IPCBridgeManager {

    private static final String TAG = "gm_bridge#ipc";

    /**
     * 远程service
     */
    private IRemoteService iRemoteService;

    /**
     * 远程service回调
     */
    IRemoteCallback.Stub iRemoteCallback = new IRemoteCallback.Stub() {

        @Override
        public void call(String data) {

            NgLog.d(TAG, "call :  " + data);

            try {

                // With no SDK instance the message is dropped.
                SdkBase sdkBase = (SdkBase) SdkMgr.getInst();

                if (sdkBase == null) {

                    return;
                }

                JSONObject jsonObj = new JSONObject(data);
                final String methodId = jsonObj.optString("methodId");
                String source = jsonObj.optString("source");

                // Messages from this source go to ntExtendFunc here and still reach the methodId
                // handling below, so they are delivered twice.
                if ("gmbridge".equals(source)) {
                    sdkBase.ntExtendFunc(data);
                }

                /**
                 * 收到web返回消息
                 */
                if ("ngwebview_notify_native".equals(methodId)) {

                    // 透传参数
                    JSONObject reqDataObj = jsonObj.optJSONObject("reqData");
                    String reqMethodId = reqDataObj.optString("methodId");

                    // Copies identifier into callback_id; example:
                    // {"methodId":"ngwebview_notify_native","identifier":"7","reqData":{"methodId":"x"}}
                    // gains "callback_id":"7" and goes to ntExtendFunc, while an empty reqData
                    // methodId sends it to extendFuncCall.
                    jsonObj.put("callback_id", jsonObj.optString("identifier"));

                    if (!TextUtils.isEmpty(reqMethodId)) {
                        if(sdkBase != null)
                            sdkBase.ntExtendFunc(jsonObj.toString());
                    } else {
                        if(sdkBase != null)
                            sdkBase.extendFuncCall(jsonObj.toString());
                    }

                } else {
                    sdkBase.extendFuncCall(data);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * 远程service链接
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            NgLog.d(TAG, "onServiceConnected");
            iRemoteService = IRemoteService.Stub.asInterface(service);

            try {

                // The death recipient is linked before registering; binderDied only logs.
                iRemoteService.asBinder().linkToDeath(deathRecipient, 0);
                iRemoteService.register(iRemoteCallback);

            } catch (RemoteException e) {

                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            NgLog.d(TAG, "onServiceDisconnected");

            if (iRemoteService != null) {
                iRemoteService.asBinder().unlinkToDeath(deathRecipient, 0);
            }

            // Clearing the reference makes send skip calls until the service connects again.
            iRemoteService = null;
        }
    };

    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            NgLog.e(TAG, "binderDied");
        }
    };

    /**
     * 绑定service
     */
    public void bindService(Context context) {
        // BIND_AUTO_CREATE starts the service if needed, but the connection arrives later, so data
        // sent before onServiceConnected is lost.
        context.bindService(new Intent(context, GMRemoteService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解绑service
     */
    public void unbindService(Context context) {

        // onServiceDisconnected is not called on a normal unbind, so the reference is cleared here
        // by hand.
        context.unbindService(connection);

        iRemoteService = null;
    }

    /**
     * 发送数据
     */
    public void send(String data) {
        // Reading the field once into a local means a disconnect that sets it to null between the
        // check and the call cannot cause a null dereference.
        IRemoteService remoteService = iRemoteService;
        if (remoteService != null) {
            try {
                remoteService.send(data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
