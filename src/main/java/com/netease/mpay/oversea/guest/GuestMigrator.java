/*
 * Drives the page that offers to move a local guest record into a server guest login. It shows a
 * loading layout and asks GuestManager whether a local guest exists. Without one, it finishes with
 * a cancel result; with one, it shows a confirm dialog. Confirming clears stored accounts and runs
 * GuestLoginTask, whose PageCallback resets the local guest on success. Outcomes reach loginData's
 * callback through loadingHelper.finishWithResult.
 */
package com.netease.mpay.oversea.guest;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.ErrorCode;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.callback.Callback2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.callback.ResultWrapper;
import com.netease.mpay.oversea.ui.ActivityController;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.storage.DeviceStore;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import org.json.JSONObject;

public class GuestMigrator extends ActivityController {
    protected TransmissionData.LoginData loginData;

    public GuestMigrator(Activity activity, TransmissionData.LoginData loginData) {
        super(activity);
        // The layout is set in the constructor, before onCreate, so loading is shown while the
        // guest check runs.
        activity.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        this.loginData = loginData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkMigration();
    }

    /**
     * The callback may arrive through a main-looper post or, when GuestInfo is already cached,
     * directly within this call.
     */
    public void checkMigration() {
        GuestManager.getInstance().checkGuestState(activity, new Callback2<String>() {
            @Override
            public void accept(ResultWrapper<String> resultWrapper) {
                String resultInfo = resultWrapper.getData();
                boolean showMigrate = false;
                try {
                    showMigrate = new JSONObject(resultInfo).optBoolean("hasLocalGuest", false);
                } catch (Exception e) {
                }
                if (showMigrate) {
                    // The prompt is the migrate tip and the protocol text joined by a newline.
                    String tempStr = PluginHelper.getStringById(activity, com.netease.mpay.oversea.R.string.netease_mpay_oversea__pn_guest_migrate_tips);
                    String sureTip = PluginHelper.getStringById(activity, com.netease.mpay.oversea.R.string.netease_mpay_oversea__confirm_sure);
                    String noTip = PluginHelper.getStringById(activity, com.netease.mpay.oversea.R.string.netease_mpay_oversea__confirm_cancel);
                    tempStr = tempStr + "\n" + PluginHelper.getStringById(activity, com.netease.mpay.oversea.R.string.netease_mpay_oversea__pn_migrate_protocol);
                    PageCallback uiCallback = new PageCallback() {
                        // The local guest is reset first, which archives it below API 29 and
                        // clears it, so later checks report no local guest. A non-empty extra is
                        // shown in a scrollable dialog, and the page finishes only when its button
                        // is pressed; otherwise it finishes at once. The success result carries
                        // the device id from DeviceStore, or "" when none is stored.
                        @Override
                        public void onDataLoaded(String page, AccountInfo2 accountInfo, boolean hadBound) {
                            GuestInfo.getInstance(activity).reset();
                            if (!TextUtils.isEmpty(accountInfo.extra)) {
                                Logger.log("Event:ApiStateImpl：onSuccess");
                                try {
                                    Alerter.Builder.scrollSpanDialog(
                                            activity,
                                            accountInfo.extra,
                                            null, PluginHelper.getStringById(activity,
                                                    com.netease.mpay.oversea.R.string.netease_mpay_oversea__confirm_sure),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    KeyValueRecord keyValueRecord = DeviceStore.getInstance(activity, SdkContext.getInstance().getGameId()).getDevice();
                                                    loadingHelper.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, keyValueRecord != null ? keyValueRecord.deviceId : "", accountInfo), loginData.getCallback());
                                                }
                                            }).runPendingTask();
                                } catch (Throwable e2) {
                                }
                            } else {
                                KeyValueRecord keyValueRecord = DeviceStore.getInstance(activity, SdkContext.getInstance().getGameId()).getDevice();
                                loadingHelper.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, keyValueRecord != null ? keyValueRecord.deviceId : "", accountInfo), loginData.getCallback());
                            }
                        }

                        // Each error callback ends the page with a cancel result carrying the
                        // given error, and a null loginType falls back to LoginType.LOGIN.
                        @Override
                        public void onItemRemoved(ErrorInfo errInfo) {
                            loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType == null ? LoginType.LOGIN : loginData.loginType, errInfo), loginData.getCallback());
                        }

                        @Override
                        public void onItemUpdated(int errorCode, ErrorInfo errInfo) {
                            loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType == null ? LoginType.LOGIN : loginData.loginType, errInfo), loginData.getCallback());
                        }

                        @Override
                        public void onItemChanged(ErrorInfo errInfo) {
                            loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType == null ? LoginType.LOGIN : loginData.loginType, errInfo), loginData.getCallback());
                        }
                    };
                    // The dialog cannot be dismissed without a choice, so one of its two buttons
                    // settles the result.
                    Alerter.Builder.nonCancelableTwoButtonDialog(activity,
                            tempStr,
                            sureTip,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored accounts for the game are cleared before the login
                                    // starts. The fully qualified login.model.LoginType.PN is a
                                    // different type from the imported platform LoginType used for
                                    // the request kind.
                                    new AccountLoader(activity, SdkContext.getInstance().getGameId())
                                            .accountStore().clear();
                                    //游客登陆
                                    GuestLoginTask task = new GuestLoginTask(activity, LoginParams.create(com.netease.mpay.oversea.login.model.LoginType.PN, null,
                                            null, null, null, true, LoginType.LOGIN, null), uiCallback);
                                    task.execute();
                                }
                            },
                            noTip,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining reports ERR_CANCEL and leaves the local guest
                                    // record as it is.
                                    loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType == null ? LoginType.LOGIN : loginData.loginType, new ErrorInfo(ErrorCode.ERR_CANCEL, "")), loginData.getCallback());
                                }
                            }
                    ).runPendingTask();
                } else {
                    // Without a local guest, including when the reply cannot be parsed, the page
                    // ends with ERR_NOT_SUPPORT_TYPE.
                    loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType == null ? LoginType.LOGIN : loginData.loginType, new ErrorInfo(ErrorCode.ERR_NOT_SUPPORT_TYPE, "")), loginData.getCallback());
                }
            }
        });
    }
}
