// Stands in for Twitter Kit's TwitterAuthClient (not served). There is no Twitter sign-in screen: authorize answers
// with the active session (see TwitterCore.signIn) or fails as a cancelled sign-in.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (callback == null) {
            return;
        }
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null) {
            callback.success(new Result<TwitterSession>(session));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }

    /** authorize answers at once, so there is no sign-in to cancel */
    public void cancelAuthorize() {
    }

    /** no sign-in screen was started, so no result comes back */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
