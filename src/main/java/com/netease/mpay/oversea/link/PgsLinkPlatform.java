/*
 * Play Games implementation of the link platform: it checks availability and initializes the games
 * SDK, obtains a server-side auth code and turns it into a LinkAccountInfo. login goes through the
 * inherited loginDirect, which reports via a LoginCallback. startLogin and startSilentLogin get
 * the code by signing in and calling requestServerSideAccess with the web client id, then report
 * to the inherited callback field. After success, login asks the players client for the current
 * player to fill in id and display name. createParams2 builds request parameters, reading the
 * first user id from the LinkAccount singleton.
 */
package com.netease.mpay.oversea.link;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PgsLinkPlatform extends LinkPlatform {
    /**
     * Kept from setLoginType and used later inside async listeners to look up the web client id,
     * so setLoginType must run before any sign-in.
     */
    Activity activity;
    /**
     * Set when the availability check or SDK initialization throws; cleared only by a later
     * successful initialization.
     */
    private boolean hasError = false;
    private boolean servicesAvailable = false;

    @Override
    public AbstractThirdApi setLoginType(Activity activity2, LoginType type) {
        this.activity = activity2;
        // Any Throwable here is caught and marks hasError instead of propagating, which makes
        // canRestore false.
        try {
            this.servicesAvailable = PlatformSupport.isWechatAvailable(activity2);
            if (this.servicesAvailable) {
                PlayGamesSdk.initialize(activity2);
                this.hasError = false;
            }
        } catch (Throwable th) {
            this.hasError = true;
        }
        return super.setLoginType(activity2, type);
    }

    @Override
    public com.netease.mpay.oversea.login.model.LoginType getChannel() {
        // This channel's code is sent as alias_type by createParams2 and becomes
        // LinkAccountInfo.platform.
        return com.netease.mpay.oversea.login.model.LoginType.LINK_RESTORE_ACCOUNT_PGS;
    }

    @Override
    public boolean canRestore() {
        // False before setLoginType runs; true only after it found services available and
        // initialization did not throw.
        return this.servicesAvailable && !this.hasError;
    }
    @Override
    public void startLogin(Activity activity2, boolean silence) {
        signIn(PlayGames.getGamesSignInClient(activity2));
    }

    private void signIn(final GamesSignInClient gamesSignInClient) {
        gamesSignInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // Only task success is checked here, not AuthenticationResult.isAuthenticated as
                // startSilentLogin does.
                if (task.isSuccessful()) {
                    gamesSignInClient.requestServerSideAccess(PlatformSupport.getWebClientId(activity), false).addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isSuccessful()) {
                                String authToken = task.getResult();
                                Logger.log("player#authCode received, empty=" + TextUtils.isEmpty(authToken));
                                // An empty token counts as failure -3; success passes an empty
                                // result string and an empty set, so the auth code is the only
                                // payload.
                                if (!TextUtils.isEmpty(authToken)) {
                                    callback.onSuccess("", authToken, new HashSet<>());
                                    return;
                                }
                                callback.onFailed(-3, "Token is null");
                                return;
                            }
                            // A failed token request and a failed sign-in both report 10006.
                            callback.onFailed(10006, "login failed!");
                        }
                    });
                } else {
                    callback.onFailed(10006, "login failed!");
                }
            }
        });
    }

    @Override
    public ArrayList<RequestParam> createParams2(String loginId, String authCode) {
        ArrayList<RequestParam> list = new ArrayList<>();
        if (!TextUtils.isEmpty(authCode)) {
            list.add(new KeyValueParam("auth_code", authCode));
        }
        list.add(new KeyValueParam("api_type", "games_v2"));
        list.add(new KeyValueParam("alias_type", String.valueOf(getChannel().getCode())));
        String userId = null;
        // Catches a null account, a null list or an empty list alike, leaving userId null.
        try {
            userId = LinkAccount.getInstance().getAccount().userIds.get(0);
        } catch (Throwable e) {
            // no linked account or no user id yet
        }
        if (!TextUtils.isEmpty(userId)) {
            list.add(new KeyValueParam("user_id", userId));
        }
        return list;
    }

    @Override
    public void setRestoreEnabled(boolean enabled) {
    }

    public String getProviderName() {
        // Stored as providerName on each LinkAccountInfo this platform creates.
        return "PGS";
    }

    @Override
    public void startSilentLogin(Activity activity2) {
        final GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity2);
        // Checks for an existing authentication first; a failed task counts as not authenticated.
        gamesSignInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                if (isAuthenticated) {
                    // Already authenticated: request the server-side code directly, with the same
                    // empty-token and failure codes as signIn.
                    gamesSignInClient.requestServerSideAccess(PlatformSupport.getWebClientId(activity), /* forceRefreshToken= */ false)
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (task.isSuccessful()) {
                                        String authToken = task.getResult();
                                        Logger.log("player#authCode received, empty=" + TextUtils.isEmpty(authToken));
                                        if (!TextUtils.isEmpty(authToken)) {
                                            callback.onSuccess("", authToken, new HashSet<String>());
                                        } else {
                                            callback.onFailed(-3, "Token is null");
                                        }
                                    } else {
                                        callback.onFailed(10006, "login failed!");
                                    }
                                }
                            });
                } else {
                    // Falls back to signIn, here also requiring isAuthenticated on its result
                    // before asking for server access.
                    gamesSignInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                        @Override
                        public void onComplete(Task<AuthenticationResult> task) {
                            boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                            if (isAuthenticated) {
                                gamesSignInClient.requestServerSideAccess(PlatformSupport.getWebClientId(activity), /* forceRefreshToken= */ false)
                                        .addOnCompleteListener(new OnCompleteListener<String>() {
                                            @Override
                                            public void onComplete(Task<String> task) {
                                                if (task.isSuccessful()) {
                                                    String authToken = task.getResult();
                                                    Logger.log("player#authCode received, empty=" + TextUtils.isEmpty(authToken));
                                                    if (!TextUtils.isEmpty(authToken)) {
                                                        callback.onSuccess("", authToken, new HashSet<String>());
                                                    } else {
                                                        callback.onFailed(-3, "Token is null");
                                                    }
                                                } else {
                                                    callback.onFailed(10006, "login failed!");
                                                }
                                            }
                                        });
                            } else {
                                callback.onFailed(10006, "login failed!");
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void login(final Activity activity2, final LinkCallback<LinkAccountInfo> linkCallback) {
        // loginDirect reports through a LoginCallback, and its success is turned into a
        // LinkAccountInfo holding the auth code.
        loginDirect(activity2, new LoginCallback() {
            @Override
            public void onSuccess(String result, String authCode, Set<String> skuIds) {
                final LinkAccountInfo accountInfo = new LinkAccountInfo(getProviderName(), getChannel());
                accountInfo.authCode = authCode;
                accountInfo.platform = getChannel();
                // The player lookup is best effort. A failed task or null player still reports
                // success with playerId and displayName null, which makes
                // LinkAccount.updateAccount replace rather than merge the stored account.
                PlayGames.getPlayersClient(activity2).getCurrentPlayer()
                        .addOnCompleteListener(new OnCompleteListener<Player>() {
                            @Override
                            public void onComplete(Task<Player> task) {
                                if (task.isSuccessful()) {
                                    Player playerInfo = task.getResult();
                                    if (playerInfo != null) {
                                        accountInfo.playerId = playerInfo.getPlayerId();
                                        accountInfo.displayName = playerInfo.getDisplayName();
                                    }
                                }
                                linkCallback.onSuccess(accountInfo);
                            }
                        });
            }

            @Override
            public void onFailed(LoginFailure failure) {
                linkCallback.onFailed(failure.code, failure.message);
            }
        });
    }
}
