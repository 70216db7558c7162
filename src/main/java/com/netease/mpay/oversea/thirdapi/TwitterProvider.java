/*
 * Adds the TWITTER login type on top of the Twitter Kit SDK. startLogin, startSilentLogin,
 * checkAuth and syncAuth each call initTwitter first, then read or create a TwitterSession.
 * notifySession turns a session into success on the inherited callback, with the user id as uid
 * and, as the access token, the JSON of OAuth Echo headers built by buildOAuthEchoJson.
 * Interactive login goes through the lazily built TwitterAuthClient, whose result comes back
 * through onActivityResult. checkAuth and syncAuth compare the active session's user id with an
 * expected uid through ThirdPartyAuthManager.containsAuthId and clear the session when it does not
 * match. When no matching session exists, syncAuth opens ApiLoginActivity.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.ui.ApiLoginActivity;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterProvider extends AbstractThirdApi {

    /**
     * Created lazily by getAuthClient; volatile so the double-checked creation hands other threads
     * a fully built client.
     */
    volatile TwitterAuthClient authClient;
    /**
     * Kept in a field so the callback stays referenced while authorization runs; each interactive
     * login replaces it.
     */
    private Callback<TwitterSession> authCallback;

    /**
     * Reports whatever session the SDK has stored; a null session reaches notifySession and
     * becomes failure -3.
     */
    private void loginWithActiveSession() {

        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        notifySession(twitterSession);
    }

    private TwitterAuthClient getAuthClient() {
        if (authClient == null) {
            // Locks on the class rather than the instance, so every provider shares one lock
            // although each keeps its own client.
            synchronized (TwitterProvider.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    @Override
    public boolean isAvailable(Activity activity) {
        return PlatformSupport.isTwitterInstalled(activity);
    }

    /**
     * Runs before any TwitterCore access in the login and auth paths, so the SDK is initialized
     * again on each of those calls with the key and secret from PlatformSupport.
     */
    public void initTwitter(Activity activity) {
        String twitterKey = PlatformSupport.getTwitterKey(activity);
        String twitterSecret = PlatformSupport.getTwitterSecret(activity);

        TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterKey, twitterSecret);
        Twitter.initialize(new TwitterConfig.Builder(activity)
                .twitterAuthConfig(authConfig)
                .build());
    }

        @Override
    public LoginType getChannel() {
        return LoginType.TWITTER;
    }

    /**
     * Returns null for a null session. Otherwise it signs the session's token with the app's auth
     * config and copies the OAuth Echo headers for verify-credentials into a flat JSON object such
     * as {"name":"value",...}, which callers use as the access token.
     */
    private String buildOAuthEchoJson(TwitterSession activeSession) {
        if (activeSession == null) {
            return null;
        }
        TwitterAuthToken authToken = activeSession.getAuthToken();
        TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
        OAuthSigning oauthSigning = new OAuthSigning(authConfig, authToken);
        final Map<String, String> oauthHeaders = oauthSigning.getOAuthEchoHeadersForVerifyCredentials();
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : oauthHeaders.entrySet()) {
            // A header that JSONObject rejects is only printed and skipped, so the result may lack
            // that entry.
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        initTwitter(activity);
        // existentOnly reuses the session already stored instead of opening the authorization
        // flow.
        if (existentOnly) {
            loginWithActiveSession();
        } else {
            // Any authorization still pending from an earlier attempt is cancelled before a new
            // one starts with a fresh callback.
            getAuthClient().cancelAuthorize();
            authCallback = new Callback<TwitterSession>() {
                @Override
                public void failure(TwitterException e) {
                    callback.onFailed(-2, e.getMessage());
                }

                @Override
                public void success(Result<TwitterSession> result) {
                    TwitterSession session = result.data;
                    notifySession(session);
                }
            };

            getAuthClient().authorize(activity, authCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the auth client's request code are forwarded; all other results
        // are ignored here.
        if (requestCode == getAuthClient().getRequestCode()) {
            getAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void checkAuth(Activity activity, String expectedUid, CheckApiAuthCallback callback) {
        boolean valid = false;
        // With no active session, session.getUserId() throws, and the catch leaves valid false, so
        // the result is 303.
        try {
            initTwitter(activity);
            SessionManager<TwitterSession> sessionManager = TwitterCore.getInstance().getSessionManager();
            TwitterSession session = sessionManager.getActiveSession();
            String accessToken = buildOAuthEchoJson(session);
            String uid = Long.toString(session.getUserId());
            valid = !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(expectedUid) && ThirdPartyAuthManager.containsAuthId(expectedUid, uid);
            // A session belonging to another account is cleared so a later login does not reuse
            // it.
            if (!valid) {
                sessionManager.clearActiveSession();
            }
        } catch (Exception e) {
            // ignore
        }

        if (callback != null) {
            // 300 reports a valid auth and 303 an invalid one.
            callback.isAuthValid(valid ? 300 : 303, valid);
        }
    }

    @Override
    public void syncAuth(Activity activity, final String expectedUid, final SyncApiAuthCallback callback) {
        // Both guard checks run before any SDK work: an empty expected uid reports 205, and an
        // unusable activity reports 204.
        if (TextUtils.isEmpty(expectedUid)) {
            if (callback != null) {
                callback.onFailure(205);
            }
            return;
        }
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onFailure(204);
            }
            return;
        }
        String accessToken = null;
        String uid = null;
        try {
            initTwitter(activity);
            // Any error here, including having no active session, leaves accessToken or uid null,
            // and that sends the flow to the login screen below.
            TwitterSession session = (TwitterSession) TwitterCore.getInstance().getSessionManager().getActiveSession();
            accessToken = buildOAuthEchoJson(session);
            uid = Long.toString(session.getUserId());
        } catch (Exception e) {
            // ignore
        }
        final String finalExpectedUid = expectedUid;
        // Wraps the caller's callback for the login screen. A returned uid that does not match
        // expectedUid clears the session and becomes failure 203. Every failure clears the session
        // before it is passed on.
        SyncApiAuthCallback syncCallback = new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String uid, String accessToken, Set<String> permissions) {
                if (ThirdPartyAuthManager.containsAuthId(finalExpectedUid, uid)) {
                    if (callback != null) {
                        callback.onSuccess(uid, accessToken, new HashSet<String>());
                    }
                } else {
                    try {
                        TwitterCore.getInstance().getSessionManager().clearActiveSession();
                    } catch (Exception e) {
                        //ignore
                    }
                    onFailure(203);
                }
            }

            @Override
            public void onFailure(int error) {
                try {
                    TwitterCore.getInstance().getSessionManager().clearActiveSession();
                } catch (Exception e) {
                    //ignore
                }
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
        // A stored session that matches expectedUid succeeds at once. A missing or mismatched
        // session opens ApiLoginActivity with syncCallback so the user logs in again.
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(uid)) {
            if (ThirdPartyAuthManager.containsAuthId(expectedUid, uid)) {
                if (callback != null) {
                    callback.onSuccess(uid, accessToken, new HashSet<String>());
                }
            } else {
                ApiLoginActivity.start(activity, LoginType.TWITTER.getCode(), new TransmissionData.ApiLoginData(syncCallback));
            }
        } else {
            ApiLoginActivity.start(activity, LoginType.TWITTER.getCode(), new TransmissionData.ApiLoginData(syncCallback));
        }
    }

    @Override
    public void startSilentLogin(Activity activity) {
        initTwitter(activity);
        loginWithActiveSession();
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String accessToken) {
        ArrayList<RequestParam> result = new ArrayList<RequestParam>();

        // Only auth_credential is sent, and only when a token exists; the uid argument is not
        // used.
        if (accessToken != null) {
            result.add(new KeyValueParam("auth_credential", accessToken));
        }
        return result;
    }

    private void notifySession(TwitterSession twitterSession) {
        // Success needs a non-null session whose echo JSON is non-empty; every other case becomes
        // failure -3.
        if (twitterSession != null) {
            String accessToken = buildOAuthEchoJson(twitterSession);
            String uid = Long.toString(twitterSession.getUserId());
            if (!TextUtils.isEmpty(accessToken)) {
                callback.onSuccess(uid, accessToken, new HashSet<String>());
                return;
            }
        }
        callback.onFailed(-3, "Token is null");
    }
}
