// Stands in for LINE SDK's LineLoginApi (not served). The login screen is not there: a login's result is CANCEL, unless
// a test signed a LINE user in with signIn(userId, accessToken); then it is that user and token, as are the answers of
// LineApiClient.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public final class LineLoginApi {
    private static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    private static String userId;
    private static String accessToken;

    private LineLoginApi() {
    }

    /** the test's own call: a LINE user signed in on this device */
    public static synchronized void signIn(String lineUserId, String lineAccessToken) {
        userId = lineUserId;
        accessToken = lineAccessToken;
    }

    public static synchronized String signedInUserId() {
        return userId;
    }

    public static synchronized String signedInAccessToken() {
        return accessToken;
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(ACTION_LOGIN)
                .setPackage(context.getPackageName())
                .putExtra("channel_id", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String user = signedInUserId();
        String token = signedInAccessToken();
        if (token == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineProfile(user),
                new LineCredential(new LineAccessToken(token)));
    }
}
