/*
 * Handles the AppStoreComment command by asking the user to rate an app. It first tries the in-app
 * review flow, and if the requested appId is another package or the review request fails, it opens
 * that package's store page instead; when no activity can open the page, a failure reply goes back
 * through the SDK's extendFuncCall.
 */
package com.netease.ntunisdk.func;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.List;

import org.json.JSONObject;

public class FuncReview extends FuncBase {

    private static final String TAG = "FuncReview";

    @Override
    public void extendFunc(JSONObject funcJS) {
        String methodId = funcJS.optString("methodId");

        if ("AppStoreComment".equalsIgnoreCase(methodId)) {
            // Without either reference holder the request is dropped with no reply.
            if (contextRef != null && sdkRef != null) {
                appStoreComment(sdkRef.get(), contextRef.get(), funcJS);
            }
        }
    }

    @Override
    public void extendFunc(JSONObject funcJS, Object... params) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {

    }

    //应用内弹窗打分
    private void appStoreComment(final SdkBase sdk, final Context context, final JSONObject params) {

        // appId defaults to this app's own package, so leaving it out rates the current app.
        final String pkgName = params.optString("appId", context.getPackageName());

        // Only the running app's own package takes the in-app path; any other appId goes straight
        // to the store page.
        if (context.getPackageName().equals(pkgName)) {
            final ReviewManager reviewManager = ReviewManagerFactory.create(context);
            reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    UniSdkUtils.i(TAG, "requestReviewFlow: " + task.isSuccessful());
                    // On success the flow is launched but its outcome is not reported back;
                    // context must be an Activity for this cast.
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        reviewManager.launchReviewFlow((Activity) context, reviewInfo);
                    } else {
                        //正常跳转到market
                        normalToMarket(sdk, context, pkgName, params);
                    }
                }
            });
        } else {
            normalToMarket(sdk, context, pkgName, params);
        }
    }

    private void normalToMarket(SdkBase sdk, Context context, String pkgName, JSONObject params) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
        intent.setFlags(268436480);

        // Checks that some activity can handle the view intent before starting it, since
        // startActivity with no handler would throw.
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, 0);
        UniSdkUtils.i(TAG, "normalToMarket: " + resolves);

        boolean resolveValid = resolves.size() > 0;
        if (resolveValid) {
            // A chooser lets the user pick among the handlers found above.
            context.startActivity(Intent.createChooser(intent, null));
        } else {
            try {
                // The failure reply reuses the request JSON, adding result false and a message.
                params.putOpt("result", false);
                params.putOpt("message", "can not link to app store");
                sdk.extendFuncCall(params.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
