/*
 * Starts the SDK's own activity, MpayActivity, from the caller's activity, with one integer launch
 * type per screen. Each method wraps its transmission data in a Bundle under the "data" extra and
 * adds "launch_type". Depending on the screen it also adds a login type, or a NAV_TAB/NAV_CONTENT
 * pair. The work goes through openTabContent, startActivityWithData or the intent helpers, which
 * all end in startWithOrientationForResult. That call also records the caller's requested
 * orientation, so the caller gets a result back keyed by the launch type. openPage instead ends in
 * startWithOrientation and gets no result.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.TransmissionData;

public class ActivityLauncher {

    public static void openSwitch(Activity activity, TransmissionData.LoginData data) {
        openTabContent(activity, "switch", "switch", data);
    }

    /**
     * Opens the "home" tab showing "bind" content, whereas openBindTab opens the "bind" tab
     * itself.
     */
    public static void openBind(Activity activity, TransmissionData.LoginData data) {
        openTabContent(activity, "home", "bind", data);
    }

    public static void openBindTab(Activity activity, TransmissionData.LoginData data) {
        openTabContent(activity, "bind", "bind", data);
    }


    public static void openHome(Activity activity, String content, TransmissionData.LoginData data) {
        openTabContent(activity, "home", content, data);
    }

    public static void openHomeTab(Activity activity, TransmissionData.LoginData data) {
        openTabContent(activity, "home", "home", data);
    }

    /**
     * Same shape as openTabContent, but the tab is fixed to "home" and the launch type and request
     * code are 36 instead of 7.
     */
    public static void openNavContent(Activity activity, String content, TransmissionData.LoginData data) {
        if (data == null || data.getCallback() == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("NAV_TAB", "home");
        intent.putExtra("NAV_CONTENT", content);
        intent.putExtra("launch_type", 36);
        intent.setClass(activity, MpayActivity.class);
        startWithOrientationForResult(activity, intent, 36);
    }

    /**
     * Returns without starting anything or reporting an error when data or its callback is null.
     * The launch type 7 is used both as the extra and as the request code.
     */
    public static void openTabContent(Activity activity, String tab, String content, TransmissionData.LoginData data) {
        if (data == null || data.getCallback() == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("NAV_TAB", tab);
        intent.putExtra("NAV_CONTENT", content);
        intent.putExtra("launch_type", 7);
        intent.setClass(activity, MpayActivity.class);
        startWithOrientationForResult(activity, intent, 7);
    }


    public static void openRestoreAccount(Activity activity, TransmissionData.LoginData data) {
        openTabContent(activity, "home", "restore_account", data);
    }

    public static void openSecurityEmail(Activity activity, TransmissionData.LoginData data) {
        openTabContent(activity, "home", "security_email", data);
    }

    /**
     * Uses login type -1 and launch type 23 and skips the null check the tab methods make, so a
     * null data still launches.
     */
    public static void openFeedback(Activity activity, TransmissionData.FeedbackData data) {
        startActivityWithData(activity, -1, 23, data);
    }

    public static void openLogin(Activity activity, TransmissionData.LoginData data) {
        startActivityWithData(activity, -1, 0, data);
    }

    /**
     * Like startActivityWithData but public, with the caller choosing both codes. There is no null
     * check on data.
     */
    public static void openLoginPage(Activity activity, int loginType, int launchType, TransmissionData.BaseData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("launch_type", launchType);
        intent.putExtra("login_type", loginType);
        intent.setClass(activity, MpayActivity.class);
        startWithOrientationForResult(activity, intent, launchType);
    }

    public static void openInheritLogin(Activity activity, TransmissionData.LoginData data) {
        startActivityWithData(activity, LoginType.INHERIT.getCode(), 27, data);
    }

    public static void openChannelLogin(Activity activity, int loginType, TransmissionData.LoginData data) {
        startActivityWithData(activity, loginType, 27, data);
    }

    /**
     * Changes the caller's intent in place: its extras are kept, the launch type is added and its
     * target class is replaced with MpayActivity.
     */
    public static void openIntentForResult(Activity activity, int launchType, Intent intent) {
        intent.putExtra("launch_type", launchType);
        intent.setClass(activity, MpayActivity.class);
        startWithOrientationForResult(activity, intent, launchType);

    }

    /**
     * Body is the same as openIntentForResult, so both start for a result with the launch type as
     * request code.
     */
    public static void openIntentWithType(Activity activity, int launchType, Intent intent) {
        intent.putExtra("launch_type", launchType);
        intent.setClass(activity, MpayActivity.class);
        startWithOrientationForResult(activity, intent, launchType);

    }

    public static void openPage28(Activity activity, TransmissionData.LoginData data) {
        startActivityWithData(activity, -1, 28, data);
    }

    public static void openAutoLogin(Activity activity, TransmissionData.LoginData data) {
        startActivityWithData(activity, 0, 29, data);
    }

    public static void openQuickLogin(Activity activity, TransmissionData.LoginData data) {
        startActivityWithData(activity, -1, 30, data);
    }

    /**
     * Checks only data, not its callback, and uses startWithOrientation, so no result comes back
     * to the caller. It also sends no NAV_TAB.
     */
    public static void openPage(Activity activity, String content, TransmissionData.LoginData data) {
        if (data == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("NAV_CONTENT", content);
        intent.putExtra("launch_type", 37);
        intent.setClass(activity, MpayActivity.class);
        startWithOrientation(activity, intent);
    }

    public static void openDynamicWeb(Activity activity, TransmissionData.LoginData data) {
        startActivityWithData(activity, -1, 33, data);
    }

    public static void openPage35(Activity activity, TransmissionData.LoginData data) {
        startActivityWithData(activity, -1, 35, data);
    }

    /**
     * Shares launch type 37 with openPage, but requires a callback, waits for a result and sends
     * no NAV_CONTENT.
     */
    public static void openPage37(Activity activity, TransmissionData.LoginData data) {
        if (data == null || data.getCallback() == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("launch_type", 37);
        intent.setClass(activity, MpayActivity.class);
        startWithOrientationForResult(activity, intent, 37);
    }

    /**
     * Wraps the uri and payment callback into a PaymentWebData, so no caller-made data object is
     * needed. Launch type 26.
     */
    public static void openPayment(Activity activity, String uri, PaymentCallback callback) {
        startActivityWithData(activity, -1, 26, new TransmissionData.PaymentWebData(uri, callback));
    }

    /**
     * Shared path for the fixed-screen openers. A login type of -1 is passed by the openers that
     * have no specific login.
     */
    private static void startActivityWithData(Activity activity, int loginType, int launchType, TransmissionData.BaseData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("launch_type", launchType);
        intent.putExtra("login_type", loginType);
        intent.setClass(activity, MpayActivity.class);
        startWithOrientationForResult(activity, intent, launchType);
    }

    /**
     * Passes the caller's current requested orientation as the "activity_orientation" extra before
     * starting.
     */
    protected static void startWithOrientation(Activity activity, Intent intent) {
        intent.putExtra("activity_orientation", activity.getRequestedOrientation());
        activity.startActivity(intent);
    }

    /**
     * Every caller in this class passes its launch type as requestCode, so onActivityResult can
     * tell the screens apart.
     */
    protected static void startWithOrientationForResult(Activity activity, Intent intent, int requestCode) {
        intent.putExtra("activity_orientation", activity.getRequestedOrientation());
        activity.startActivityForResult(intent, requestCode);
    }
}
