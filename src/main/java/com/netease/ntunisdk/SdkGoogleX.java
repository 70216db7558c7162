/*
 * Adapts Google Sign-In and Google Play Games services to the SdkBase channel interface, covering
 * login, logout, leaderboards, achievements, events, friend lists and a few JSON extension calls.
 * Most operations go through checkAccount, which hands a GoogleSignInAccount, or null, to a
 * callback. That happens at once from the cached account, after an asynchronous silent sign-in, or
 * later from sdkOnActivityResult when the interactive sign-in screen returns. Results flow back to
 * the base class through its *Done and *Finished methods or, for extension calls, as JSON through
 * extendFuncCall. The sign-in options and client are built lazily once and then shared, and init
 * builds the options ahead of use. Pending sign-in callbacks and the friend-list type awaiting
 * consent are kept in fields between launching an activity and receiving its result.
 */
package com.netease.ntunisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkGoogleX extends SdkBase {
    private static final String TAG = "SdkGoogleX";
    private static final String CHANNEL_ID = "google";
    private static final String SDK_VERSION = "2.0";

    /**
     * Request codes for the activities launched here. The mask keeps each code within 0..65535,
     * and each following code is the previous one plus one. For example, Math.abs(-113652795) is
     * 113652795, whose low 16 bits give 13371, so the five codes run from 13371 to 13375.
     * sdkOnActivityResult acts only on the check-account and friends-consent codes.
     */
    private static final int RC_CHECK_ACCOUNT = Math.abs(-113652795) & 0xffff;
    private static final int RC_LEADERBOARD = Math.abs(RC_CHECK_ACCOUNT + 1) & 0xffff;
    private static final int RC_ACHIEVEMENT = Math.abs(RC_LEADERBOARD + 1) & 0xffff;
    private static final int RC_SHOW_SHARING_FRIENDS_CONSENT = Math.abs(RC_ACHIEVEMENT + 1) & 0xffff;
    private static final int RC_SHOW_PROFILE = Math.abs(RC_SHOW_SHARING_FRIENDS_CONSENT + 1) & 0xffff;

    /**
     * Both are cached after first use; options come from getSignInOptionsInstance and the client
     * from getGoogleSignInClientInstance, never assigned elsewhere.
     */
    private GoogleSignInOptions mSignInOptions;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Time of the last accepted display call, shared by displayLeaderboard and displayAchievement,
     * so either one blocks the other for 1200 ms.
     */
    private long preExeTime = 0L;

    /**
     * Callbacks waiting for the interactive sign-in result: checkAccount appends to it, and
     * executeAndClearCheckAccountCallbacks drains it when RC_CHECK_ACCOUNT comes back.
     */
    private final LinkedList<CheckAccountCallback> mCheckAccountCallbackList = new LinkedList<>();

    /**
     * Set only when the Play Games PlayersClient declares loadFriends(int, boolean); it drives
     * FEATURE_HAS_FRIEND, and when false every friend query answers with an empty list.
     */
    private boolean mHasFriends = false;

    public SdkGoogleX(Context context) {
        super(context);
        //通过反射获取API是否存在
        try {
            //noinspection JavaReflectionMemberAccess
            Class.forName("com.google.android.gms.games.PlayersClient").getDeclaredMethod("loadFriends", int.class, boolean.class);
            // Reaching this line means the reflective lookup succeeded; any Throwable, including a
            // missing class, leaves the flag false.
            mHasFriends = true;
        }catch (Throwable ignored){
        }
    }

    /**
     * Looks the string resource up by name in the host app's package at runtime, so the value
     * comes from the app's own resources rather than a compile-time R constant.
     */
    private String getString(@SuppressWarnings("SameParameterValue") String key){
        //noinspection ConstantConditions
        @SuppressLint("DiscouragedApi") int id = myCtx.getResources().getIdentifier(key, "string", myCtx.getPackageName());
        return myCtx.getString(id);
    }

    /**
     * 接收登录权限返回消息
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.i(TAG, "requestCode=" + requestCode);
        UniSdkUtils.i(TAG, "resultCode=" + resultCode);

        // A sign-in result feeds the queued account callbacks. A consent result reruns the friend
        // query with the cached type and retry false, whatever resultCode says. If consent is
        // still needed, the query then ends with an empty list instead of prompting again.
        if (RC_CHECK_ACCOUNT == requestCode) {
            executeAndClearCheckAccountCallbacks(data);
        } else if(RC_SHOW_SHARING_FRIENDS_CONSENT == requestCode) {
            queryFriendList(mCachedType, false);
        }
    }

    /**
     * Every queued callback receives the same account. It is null when the intent carries no
     * result or sign-in failed. The list is cleared afterwards so a later result cannot deliver
     * again, and with an empty list the intent is not parsed at all.
     */
    private void executeAndClearCheckAccountCallbacks(Intent data) {
        if (!mCheckAccountCallbackList.isEmpty()) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleSignInAccount signedInAccount = result == null ? null : result.getSignInAccount();
            for (CheckAccountCallback cb : mCheckAccountCallbackList) {
                if(cb != null) {
                    cb.onCallback(signedInAccount);
                }
            }
            mCheckAccountCallbackList.clear();
        }
    }

    /**
     * 通知SDK初始化
     */
    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");

        // FEATURE_HAS_FRIEND follows the reflection check done in the constructor; the other
        // features are always advertised.
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);
        setFeature("FEATURE_HAS_RANK", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);
        setFeature("FEATURE_HAS_FRIEND", mHasFriends);

        //预先构造GoogleSignInOptions的实例
        getSignInOptionsInstance();

        // The app id is parsed only to validate it. id stays 0 when the resource is not a number
        // or is literally "0"; for example, "abc" fails parsing, keeps 0 and triggers the error
        // log and toast.
        final String gameAppId = getString("google_sc_app_id");
        UniSdkUtils.i(TAG, "google_sc_app_id=" + gameAppId);
        long id = 0;
        try{
            id = Long.parseLong(gameAppId);
        }catch (Exception ignored){
        }
        if(0 == id){
            UniSdkUtils.e(TAG, "google_app_id must be a long integer, please do modify Unipack settings");
            Toast.makeText(myCtx, "ERROR: google_app_id must be a long integer", Toast.LENGTH_LONG).show();
        }

        // Initialisation is reported as successful even when the app id check above failed.
        listener.finishInit(0);
    }

    /**
     * 登录
     **/
    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login");
        //login及signIn是intent方式，回调有两处，onActivityResult以及Task的回调，此处处理onActivityResult回调
        //silentSignIn是异步方式，在回调函数中处理
        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                handleSignInResult(signedInAccount);
            }
        });
    }

    /**
     * On success UIN and USER_ID both hold the Google account id and SESSION holds the server auth
     * code, then loginDone(0) fires. A null account clears the common properties and reports
     * loginDone(10).
     */
    private void handleSignInResult(GoogleSignInAccount account) {
        if (null!=account) {
            SdkMgr.getInst().setPropStr("UIN", account.getId());
            SdkMgr.getInst().setPropStr("SESSION", account.getServerAuthCode());
            SdkMgr.getInst().setPropStr("USER_ID", account.getId());
            SdkMgr.getInst().setPropStr("USR_NAME", account.getDisplayName());
            SdkMgr.getInst().setPropStr("UEMAIL", account.getEmail());

            setLoginStat(1);
            loginDone(0);
        } else {
            resetCommonProp();
            loginDone(10);
        }
    }

    /**
     * 获取session
     **/
    @Override
    public String getLoginSession() {
        // Callers get the sentinel "not_login" rather than null before login; SESSION is only
        // requested from Google when getSignInOptionsInstance asked for a server auth code.
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    /**
     * 查询订单
     **/
    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "checkOrder");

        // The order is delegated to whichever instance the map iterator yields first. With a null
        // or empty map, the order is marked status 3 with a reason and completed here directly.
        if (sdkInstMap != null && sdkInstMap.size() >= 1) {
            Iterator<String> it = sdkInstMap.keySet().iterator();
            //checkOrder第一适配的SDK为准
            String checkKey = it.next();

            SdkBase sdkInst = sdkInstMap.get(checkKey);
            sdkInst.checkOrder(orderInfo);
        } else {
            UniSdkUtils.e(TAG, "sdkInstMap为空或size()小于1");
            orderInfo.setOrderStatus(3);
            orderInfo.setOrderErrReason("sdkInstMap为空或size()小于1");
            checkOrderDone(orderInfo);
        }
    }

    /**
     * 注销
     **/
    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");

        // Logout always reports 0 once the sign-out task completes, whether or not it succeeded.
        signOutGoogleAccount(new SignOutCallback() {
            @Override
            public void onCallback(com.google.android.gms.tasks.Task<Void> task) {
                resetCommonProp();
                logoutDone(0);
            }
        });
    }

    /**
     * 获取USDK版本号
     **/
    @Override
    public String getUniSDKVersion() {
        // Returns the same "2.0" as getSDKVersion.
        return getSDKVersion();
    }

    /**
     * USDK退出
     **/
    @Override
    public void exit() {
        super.exit();
    }

    @Override
    public void updateRank(String id, double score) {
        UniSdkUtils.i(TAG, "updateRank");
        UniSdkUtils.i(TAG, "id=" + id);
        UniSdkUtils.i(TAG, "score=" + score);

        // The cast to long drops the fraction, so a score of 99.9 is submitted as 99. Success is
        // reported right after submission without waiting for the Games task, while a null account
        // reports false.
        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                if (null != signedInAccount) {
                    if (null == signedInAccount) {
                        UniSdkUtils.e(TAG, "null account");
                        updateRankFinished(false);
                        return;
                    }
                    Games.getLeaderboardsClient(myCtx, signedInAccount).submitScore(id, (long) score);

                    // 此方法仅用于汇报成绩，不展现成绩，不需要回调
                    updateRankFinished(true);
                } else {
                    UniSdkUtils.e(TAG, "null account");
                    updateRankFinished(false);
                }
            }
        });
    }

    @Override
    public void displayLeaderboard(final String leaderboardId) {
        UniSdkUtils.i(TAG, "displayLeaderboard, leaderboardId:" + leaderboardId);

        // Calls within 1200 ms of the previous accepted display call, of either kind, are dropped
        // with no callback. For example, displayLeaderboard at t=1000 followed by
        // displayAchievement at t=2000 gives 1000 < 1200, so the second is ignored.
        if (1200L > System.currentTimeMillis() - preExeTime) {
            UniSdkUtils.w(TAG, "cool down.");
            return;
        }
        // The timestamp is set before the account check, so an attempt that later finds no account
        // still starts the cool-down.
        preExeTime = System.currentTimeMillis();
        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                // With no account nothing is shown and nothing is reported back.
                if (null != signedInAccount) {
                    Games.getLeaderboardsClient(myCtx, signedInAccount)
                            .getLeaderboardIntent(leaderboardId)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    UniSdkUtils.e(TAG, e.getMessage() + "");
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    // myCtx must be an Activity here; the leaderboard result code
                                    // is not handled in sdkOnActivityResult.
                                    Activity activity = ((Activity) myCtx);
                                    activity.startActivityForResult(intent, RC_LEADERBOARD);
                                }
                            });
                }
            }
        });
    }

    @Override
    public void updateAchievement(final String achievenmentId, final int step) {
        UniSdkUtils.i(TAG, "updateAchievement");
        UniSdkUtils.i(TAG, "achievenmentId=" + achievenmentId);
        UniSdkUtils.i(TAG, "step=" + step);

        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                if (null == signedInAccount) {
                    UniSdkUtils.e(TAG, "null account");
                    updateAchievementFinished(false);
                    return;
                }
                // A positive step increments the achievement by that amount, e.g. step 5 adds 5;
                // zero or a negative step unlocks it instead. Both paths report success without
                // waiting for the Games call.
                if (step > 0) {
                    Games.getAchievementsClient(myCtx, signedInAccount).increment(achievenmentId, step);
                    updateAchievementFinished(true);
                } else {
                    Games.getAchievementsClient(myCtx, signedInAccount).unlock(achievenmentId);
                    updateAchievementFinished(true);
                }
            }
        });
    }

    @Override
    public void displayAchievement() {
        UniSdkUtils.i(TAG, "displayAchievement");

        if (1200L > System.currentTimeMillis() - preExeTime) {
            UniSdkUtils.w(TAG, "cool down.");
            return;
        }
        preExeTime = System.currentTimeMillis();
        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                if (null != signedInAccount) {
                    Games.getAchievementsClient(myCtx, signedInAccount)
                            .getAchievementsIntent()
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    UniSdkUtils.e(TAG, e.getMessage() + "");
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    Activity activity = ((Activity) myCtx);
                                    activity.startActivityForResult(intent, RC_ACHIEVEMENT);
                                }
                            });
                } else {
                    UniSdkUtils.e(TAG, "null account");
                }
            }
        });
    }

    @Override
    public void updateEvent(final String eventId, final int incrementAmount) {
        UniSdkUtils.i(TAG, "updateEvent");
        UniSdkUtils.i(TAG, "eventId=" + eventId);
        UniSdkUtils.i(TAG, "incrementAmount=" + incrementAmount);

        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                // The event increment is fire-and-forget; no result is reported for either
                // outcome.
                if (null != signedInAccount) {
                    Games.getEventsClient(myCtx, signedInAccount).increment(eventId, incrementAmount);
                }
            }
        });
    }

    @Override
    public void queryFriendList() {
        // Type 0 maps to queryFriendListFinished in queryFriendListCallback; retry true allows one
        // consent prompt.
        queryFriendList(0, true);
    }

    @Override
    public void queryFriendListInGame() {
        // Type 1 routes the result to queryFriendListInGameFinished.
        queryFriendList(1, true);
    }

    @Override
    public void queryAvailablesInvitees() {
        // Type 2 routes the result to queryAvailablesInviteesFinished.
        queryFriendList(2, true);
    }

    /**
     * Type of the friend query waiting on the consent screen; it is saved before launching and
     * read back in sdkOnActivityResult.
     */
    private int mCachedType = -1;

    private void queryFriendList(final int type, final boolean retry) {
        UniSdkUtils.i(TAG, "queryFriendList");
        // Only a warning; the query still runs through checkAccount and then returns an empty list
        // below.
        if(!mHasFriends){
            UniSdkUtils.w(TAG, "no friends api");
        }
        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                final List<AccountInfo> accountInfos = new LinkedList<>();
                // Without the API or an account, the caller still gets its callback, with an empty
                // list.
                if(!mHasFriends || null == signedInAccount) {
                    queryFriendListCallback(accountInfos, type);
                } else {
                    // Loads up to 200 friends without forcing a reload, maps each Player to an
                    // AccountInfo, and sets the icon only when the player has one.
                    Games.getPlayersClient(myCtx, signedInAccount).loadFriends(200, false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                        @Override
                        public void onSuccess(AnnotatedData<PlayerBuffer> result) {
                            for (Player player : result.get()) {
                                UniSdkUtils.i(TAG, player + "");
                                AccountInfo accountInfo = new AccountInfo();
                                accountInfo.setAccountId(player.getPlayerId());
                                accountInfo.setNickname(player.getDisplayName());
                                Uri icon = player.getIconImageUri();
                                if(null != icon) {
                                    accountInfo.setIcon(icon.toString());
                                }
                                accountInfos.add(accountInfo);
                            }
                            queryFriendListCallback(accountInfos, type);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // When friends access needs user consent and retry is allowed, the
                            // consent screen is launched and no result is sent now; it arrives
                            // after sdkOnActivityResult reruns the query. Other failures, or a
                            // failed launch, deliver an empty list.
                            if (retry && e instanceof FriendsResolutionRequiredException) {
                                PendingIntent pendingIntent = ((FriendsResolutionRequiredException) e).getResolution();
                                try {
                                    mCachedType = type;
                                    Activity activity = (Activity) myCtx;
                                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_SHOW_SHARING_FRIENDS_CONSENT, null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException err) {
                                    err.printStackTrace();
                                    queryFriendListCallback(accountInfos, type);
                                }
                            } else {
                                queryFriendListCallback(accountInfos, type);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Dispatches by type: 0, 1 and 2 go to the matching base-class finish methods. Type 3 sends
     * JSON {"methodId":"queryFriendList","results":[...]} through extendFuncCall, swallowing any
     * exception, and other types are dropped.
     */
    private void queryFriendListCallback(List<AccountInfo> accountInfos, int type) {
        switch (type) {
            case 0:
                queryFriendListFinished(accountInfos);
                break;
            case 1:
                queryFriendListInGameFinished(accountInfos);
                break;
            case 2:
                queryAvailablesInviteesFinished(accountInfos);
                break;
            case 3:
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("methodId", "queryFriendList");
                    JSONArray results = new JSONArray();
                    for(AccountInfo accountInfo:accountInfos) {
                        results.put(AccountInfo.obj2Json(accountInfo));
                    }
                    jsonObject.putOpt("results", results);
                    extendFuncCall(jsonObject.toString());
                } catch (Exception ignored){
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void queryMyAccount() {
        UniSdkUtils.i(TAG, "queryMyAccount");

        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                // A null account still yields a callback, with an AccountInfo that has no fields
                // set.
                AccountInfo accountInfo = new AccountInfo();
                if (null != signedInAccount) {
                    accountInfo.setAccountId(signedInAccount.getId());
                    Uri uri = signedInAccount.getPhotoUrl();
                    if(null != uri) {
                        accountInfo.setIcon(uri.toString());
                    }
                    accountInfo.setNickname(signedInAccount.getDisplayName());

                } else {
                    UniSdkUtils.e(TAG, "null signedInAccount");
                }
                // Exactly one queryMyAccountFinished call is made per checkAccount result.
                queryMyAccountFinished(accountInfo);
            }
        });
    }

    /**
     * Opens the Play Games compare-profile screen for playerId. With no account it only logs and
     * reports nothing to the caller.
     */
    private void showProfile(final String playerId) {
        checkAccount(new CheckAccountCallback() {
            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                if (null == signedInAccount) {
                    UniSdkUtils.e(TAG, "null account");
                    return;
                }
                Games.getPlayersClient(myCtx, signedInAccount).getCompareProfileIntent(playerId).addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        Activity activity = ((Activity) myCtx);
                        activity.startActivityForResult(intent, RC_SHOW_PROFILE);
                    }
                });
            }
        });
    }

    @Override
    public void extendFunc(String paramJsonStr) {
        UniSdkUtils.i(TAG, "extendFunc: " + paramJsonStr);
        try {
            // methodId is matched case-insensitively; unknown methods are ignored and malformed
            // JSON is only printed.
            JSONObject jsonObject = new JSONObject(paramJsonStr);
            String method = jsonObject.optString("methodId");
            if ("requestEmailFromGoogleAccount".equalsIgnoreCase(method)) {
                requestEmailFromGoogleAccount();
            } else if ("signOutGoogleAccount".equalsIgnoreCase(method)) {
                signOut();
            } else if ("queryFriendList".equalsIgnoreCase(method)) {
                queryFriendList(3, true);
            } else if ("showProfile".equalsIgnoreCase(method)) {
                final String playerId = jsonObject.optString("playerId");
                // optString returns an empty string when playerId is missing, so both a missing
                // and an empty id are rejected here.
                if (!TextUtils.isEmpty(playerId)) {
                    showProfile(playerId);
                } else {
                    UniSdkUtils.e(TAG, "playerId invalid.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built at most once; init calls this early so later sign-in paths reuse the same options.
     */
    private GoogleSignInOptions getSignInOptionsInstance() {
        if (null == mSignInOptions) {
            final String mWebAppClientID = getString("google_web_app_client_id");
            UniSdkUtils.i(TAG, "google_web_app_client_id=" + mWebAppClientID);
            // True only when the manager's active channel equals this adapter's "google" channel.
            final boolean bToGoogle = SdkMgr.getInst().getChannel().equals(getChannel());
            // Configure sign-in to request the user's ID, email address, and basic
            // profile.
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestProfile()
                    .requestEmail()
                    .requestScopes(Games.SCOPE_GAMES, new Scope("profile"));

            // The ID token and server auth code are requested only when the web client id is
            // non-empty, is not "0", and the channel is google; e.g. a configured "0" is treated
            // as unset.
            if (!TextUtils.isEmpty(mWebAppClientID) && !"0".equals(mWebAppClientID) && bToGoogle) {
                // 仅当前渠道为google且配置了web client id时请求idToken及serverAuthCode
                builder.requestIdToken(mWebAppClientID)
                        .requestServerAuthCode(mWebAppClientID);
            }
            // Once built, the options are cached, so later resource or channel changes are not
            // picked up.
            mSignInOptions = builder.build();
        }

        return mSignInOptions;
    }

    /**
     * The client is created on first use from the cached options, so it always matches the scopes
     * checked in checkAccount.
     */
    private GoogleSignInClient getGoogleSignInClientInstance() {
        if (null == mGoogleSignInClient) {
            mGoogleSignInClient = GoogleSignIn.getClient(myCtx, getSignInOptionsInstance());
        }
        return mGoogleSignInClient;
    }

    /**
     * 获取已登录且权限完整的账号，否则先静默登录，失败再拉起登录界面
     */
    private void checkAccount(final CheckAccountCallback callback) {
        UniSdkUtils.i(TAG, "checkAccount");
        // Fast path: a last signed-in account holding every requested scope is passed to the
        // callback synchronously on the calling thread.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(myCtx);
        // hasPermissions needs all scopes from the options; an account missing any of them falls
        // through to silent sign-in.
        if (null != account && GoogleSignIn.hasPermissions(account, getSignInOptionsInstance().getScopeArray())) {
            if (null != callback) {
                callback.onCallback(account);
            }
        } else {
            //silentSignIn异步，通过Task的回调
            getGoogleSignInClientInstance().silentSignIn().addOnCompleteListener(
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                GoogleSignInAccount signedInAccount = task.getResult();
                                if (null != callback) {
                                    callback.onCallback(signedInAccount);
                                }
                            } else {
                                //silent sign-in登录失败显示登录UI（结果需要在onActivityResult中处理）
                                //signIn使用intent登录，当用户完成authentication/authorization flow后，
                                //登录结果通过onActivityResult进行回调，回调的Intent包含了一个GoogleSignInResult对象，
                                //GoogleSignInResult对象的getSignInAccount方法返回一个已登录账号的GoogleSignInAccount对象
                                mCheckAccountCallbackList.add(callback);

                                // The callback is queued before the sign-in screen starts, so the
                                // RC_CHECK_ACCOUNT result can reach it. Each failed silent sign-in
                                // launches its own screen, and the first result answers every
                                // queued callback.
                                Intent signInIntent = getGoogleSignInClientInstance().getSignInIntent();
                                Activity activity = ((Activity) myCtx);
                                activity.startActivityForResult(signInIntent, RC_CHECK_ACCOUNT);
                            }
                        }
                    });
        }
    }

    private void requestEmailFromGoogleAccount() {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccount");

        checkAccount(new CheckAccountCallback() {

            @Override
            public void onCallback(GoogleSignInAccount signedInAccount) {
                requestEmailFromGoogleAccountCallback(signedInAccount);
            }
        });
    }

    /**
     * Sends {"methodId":"requestEmailFromGoogleAccount"} with either the email or an error entry
     * through extendFuncCall; the email may be absent if Google returned none, since putOpt skips
     * null values.
     */
    private void requestEmailFromGoogleAccountCallback(GoogleSignInAccount signedInAccount) {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccountCallback, " + signedInAccount);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "requestEmailFromGoogleAccount");
            if (signedInAccount != null) {
                jsonObject.putOpt("email", signedInAccount.getEmail());
            } else {
                jsonObject.putOpt("error", "invalid sign-in account");
            }

            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the sign-out task's complete, successful and canceled flags as JSON through
     * extendFuncCall instead of a logout callback.
     */
    private void signOut() {
        signOutGoogleAccount(new SignOutCallback() {
            @Override
            public void onCallback(Task<Void> task) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("methodId", "signOutGoogleAccount");
                    jsonObject.putOpt("complete", task.isComplete());
                    jsonObject.putOpt("successful", task.isSuccessful());
                    jsonObject.putOpt("canceled", task.isCanceled());

                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The callback runs when the sign-out task completes, on success or failure, and receives the
     * task so callers can inspect its outcome.
     */
    private void signOutGoogleAccount(final SignOutCallback callback) {
        getGoogleSignInClientInstance().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                UniSdkUtils.i(TAG, "signOut-onComplete");

                if (null != callback) {
                    callback.onCallback(task);
                }
            }
        });
    }

    /**
     * 获取渠道id
     **/
    @Override
    public String getChannel() {
        // This value is also compared with SdkMgr's channel in getSignInOptionsInstance to decide
        // whether server tokens are requested.
        return CHANNEL_ID;
    }

    /**
     * 获取SDK版本号
     **/
    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * These base-class hooks do nothing for this channel.
     */
    @Override
    public void openManager() {}

    @Override
    public void share(ShareInfo shareInfo) {}

    @Override
    public void upLoadUserInfo() {}

    /**
     * Receives the account found by checkAccount, or null when silent and interactive sign-in both
     * yield none.
     */
    interface CheckAccountCallback {
        void onCallback(GoogleSignInAccount signedInAccount);
    }

    /**
     * Receives the completed sign-out task from signOutGoogleAccount.
     */
    interface SignOutCallback {
        void onCallback(com.google.android.gms.tasks.Task<Void> task);
    }
}
