/*
 * Adapts the Facebook Android SDK to the UniSDK base class. It covers login and profile fetch,
 * friend and invitee lists, sharing through the share dialog, Messenger, page links, game requests
 * and InstagramShare, live-video stream setup, and JSON extension calls. Nearly every server call
 * first passes through checkSession, which either reuses the current access token or starts a
 * LoginManager login whose outcome reaches the registered callback only after sdkOnActivityResult
 * hands the activity result to callbackManager. init must run before anything else, because it
 * creates that manager and the token tracker that copies each new token into the uid props.
 * Results go back through loginDone, shareFinished and the base *Finished methods, or as JSON
 * through extendFuncCall; state is shared mainly through SdkMgr props such as FB_UID, FB_SESSION,
 * FACEBOOK_TOKEN and the stream URLs.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds login, friend-query and stream-title state for one SDK instance. myCtx is cast to Activity
 * wherever a login, dialog or activity start happens, so it must be an Activity.
 */
public class SdkFacebook extends SdkBase {
    private static final String TAG = "UniSDK SdkFacebook";
    private static final String SDK_VERSION = "15.1.0";
    /**
     * Extension method ids recognised by extendFunc; the user-info id is also the methodId that
     * getUserInfo puts in its reply.
     */
    private final static String METHOD_GET_SET_STREAM_TITLE = "setFBStreamTitle";
    private final static String METHOD_GET_USERINFO = "getFacebookUserInfo";
    private final static String CMP_ON_UPDATE_CONSENT = "cmpOnUpdateConsent";

    /**
     * Request code for Messenger shares, derived from the tag's hash so it is the same on every
     * run and reduced modulo 65535. The like and intent codes follow it at +1 and +2, so those
     * three differ from each other.
     */
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = Math.abs(TAG.hashCode()) % 65535;
    private static final int REQUEST_CODE_LIKE = REQUEST_CODE_SHARE_TO_MESSENGER + 1;
    private static final int REQUEST_CODE_SHARE_TO_FB_INTENT = REQUEST_CODE_LIKE + 1;
    /**
     * Instagram story shares reuse the code defined by InstagramShare, so sdkOnActivityResult can
     * recognise the result of the activity that InstagramShare.share starts.
     */
    private static final int REQUEST_CODE_SHARE_INSTAGRAM_STORY = InstagramShare.CODE;

    /**
     * Friend lists built inside the Graph callbacks. Each is replaced by a new list when its
     * response arrives, and that same list object is handed to the matching *Finished call.
     */
    private List<AccountInfo> friList;
    private List<AccountInfo> friInGameList;
    private List<AccountInfo> availFriList;
    /**
     * Routes the next queryMyAccountFinished or queryFriendListInGameFinished to extendFuncCall as
     * JSON instead of to the base callbacks. Only extendFunc sets it, and either of those two
     * finish methods clears it, so one flag serves both queries.
     */
    private boolean frdApiFromExtFunc = false;

    /**
     * Stream title set through the setFBStreamTitle extension; getRtmp prefers it over the share's
     * own title while it is non-empty.
     */
    private String live_title = "";
    /**
     * Created in init and shared by the login, ShareDialog, MessageDialog and GameRequestDialog
     * callbacks. sdkOnActivityResult feeds every activity result into it, and that is how those
     * callbacks fire.
     */
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    public SdkFacebook(Context ctx) {
        super(ctx);
        UniSdkUtils.i(TAG, "SdkFacebook constructed");
    }

    /**
     * Decides whether an existing token can be reused without a new login, and a null token always
     * fails. If GLOBAL_BOUND_IDS is set and its text does not contain the token's user id, the
     * user is logged out and false is returned, which forces a fresh login. The test is a plain
     * substring search, e.g. bound "111,222" with user "222" passes, while user "333" is logged
     * out.
     */
    private boolean permissionEnough(AccessToken accessToken, String... permissions) {
        if (accessToken == null) {
            return false;
        }

        String boundFbId = SdkMgr.getInst().getPropStr("GLOBAL_BOUND_IDS", null);
        if(!TextUtils.isEmpty(boundFbId) && !boundFbId.contains(accessToken.getUserId())){
            LoginManager.getInstance().logOut();
            return false;
        }

        // With no requested permissions, only the token and bound-id checks apply.
        if(permissions==null || permissions.length == 0){
            return true;
        }

        Set<String> owned = accessToken.getPermissions();
        UniSdkUtils.i(TAG, "permissionEnough: "+ Arrays.toString(permissions));
        UniSdkUtils.i(TAG, "owning: "+ owned);
        // isSubSet drops to false at the first permission the token lacks and never turns back, so
        // the result is true only when every requested permission is owned. Example: owned
        // {public_profile, user_friends} and asked {user_friends, user_likes} gives false.
        boolean isSubSet = true;
        for(String p : permissions) {
            if (isSubSet && owned.contains(p)) {
                isSubSet = true;
            } else {
                isSubSet = false;
            }
        }
        return isSubSet;
    }

    /**
     * Copies the token's user id into FB_UID and CHANNEL_UID, both on this instance and on the
     * global SdkMgr, and copies the token string into FB_SESSION. A null token, which the tracker
     * passes when the current token is cleared, leaves all of them unchanged.
     */
    private void dealOnSuccess(AccessToken accessToken) {
        if (accessToken != null) {
            String fbid = accessToken.getUserId();
            UniSdkUtils.d(TAG, "fbid=" + fbid);
            setPropStr("FB_UID", fbid);
            setPropStr("CHANNEL_UID", fbid);
            SdkMgr.getInst().setPropStr("FB_UID", fbid);
            SdkMgr.getInst().setPropStr("CHANNEL_UID", fbid);
            SdkMgr.getInst().setPropStr("FB_SESSION", accessToken.getToken());
        }
    }

    /**
     * Single gate for every call that needs Facebook data: the callback receives a LoginResult
     * either at once, built from the current token, or later from LoginManager. bRead picks a
     * read-permission or publish-permission login. A new login completes only after
     * sdkOnActivityResult passes the result to callbackManager, so init must already have created
     * that manager.
     */
    private void checkSession(SessionCallback callback, boolean bRead, String... permissions) {
        UniSdkUtils.i(TAG, "checkSession, bRead="+bRead);
        // Applies the data-processing option before the token is read or a login starts, so the
        // current ENABLE_LDU value is in force for the request.
        setLDU();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        UniSdkUtils.i(TAG, "getCurrentAccessToken: " +accessToken);
        if(permissionEnough(accessToken, permissions)){
            UniSdkUtils.i(TAG, "no more auth");
            String uid = getPropStr("FB_UID", null);
            // FB_UID is filled only when it is missing, so a reused token still seeds the ids
            // after a fresh start without rewriting them on every call.
            if(TextUtils.isEmpty(uid)){
                dealOnSuccess(accessToken);
            }
            // Builds a LoginResult from the token's own granted and declined sets, so callers see
            // the same shape as after a real login; this path runs synchronously on the caller's
            // thread.
            callback.call(new LoginResult(accessToken, accessToken.getPermissions(), accessToken.getDeclinedPermissions()));
        } else {
            // The callback is registered on the shared LoginManager, bound to callbackManager,
            // each time a login is actually needed.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    UniSdkUtils.d(TAG, "checkSession onSuccess, result=" + loginResult);
                    final AccessToken accessToken = loginResult.getAccessToken();
                    dealOnSuccess(accessToken);
                    callback.call(loginResult);
                }

                @Override
                public void onError(FacebookException exception) {
                    UniSdkUtils.d(TAG, "on login callback, login failed, errorMsg=" + exception.getMessage());
                    // On error or cancel the partial session is dropped and the common props are
                    // reset before reporting: code 10 for an error, 1 for a cancel.
                    LoginManager.getInstance().logOut();
                    resetCommonProp();
                    callback.fail(10);
                }

                @Override
                public void onCancel() {
                    UniSdkUtils.d(TAG, "on login callback, login cancelled");
                    LoginManager.getInstance().logOut();
                    resetCommonProp();
                    callback.fail(1);
                }
            });

            // LoginManager takes a list, so the varargs array is wrapped; the cast requires myCtx
            // to be an Activity.
            List<String> permissionList = Arrays.asList(permissions);
            if(bRead){
                LoginManager.getInstance().logInWithReadPermissions((Activity) myCtx , permissionList);
            }else{
                LoginManager.getInstance().logInWithPublishPermissions((Activity) myCtx , permissionList);
            }
        }
    }

    /**
     * Permission names passed to checkSession. BASIC is an array because it is passed as the whole
     * varargs set, while the others are passed as single entries.
     */
    private final static class Permission {
        static final String[] BASIC = new String[]{"public_profile"};
        static final String USER_LIKES = "user_likes";
        static final String USER_FRDS = "user_friends";
        static final String PUBLISH_VIDEO = "publish_video";
    }

    /**
     * Declares the share, friend and logout features and applies LDU before the Facebook SDK is
     * initialised. It then creates the shared callbackManager and the token and profile trackers.
     * Completion is reported synchronously with code 0; every later login or dialog depends on the
     * callbackManager made here.
     */
    @Override
    public void init(OnFinishInitListener oListener) {
        UniSdkUtils.i(TAG, "init");
        setPropInt("FEATURE_HAS_SHARE", 1);
        setPropInt("FEATURE_HAS_FRIEND", 1);
        setPropInt("FEATURE_HAS_LOGOUT", 1);
        setFeature("SHARE_WITH_307", true);
        setLDU();

        // Initialisation is skipped when it has already been done, and it is given the application
        // context rather than the activity.
        if(!FacebookSdk.isInitialized()){
            FacebookSdk.sdkInitialize(myCtx.getApplicationContext());
        }

        callbackManager = CallbackManager.Factory.create();
        // Keeps FB_UID, CHANNEL_UID and FB_SESSION in step with whatever token becomes current,
        // including changes made outside checkSession.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken) {
                dealOnSuccess(currentToken);
            }
        };
        // The profile tracker's handler is empty; exit stops it together with the token tracker.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

            }
        };

        if (null != oListener) {
            oListener.finishInit(0);
        }
    }

    /* 调用facebook的LDU(Limited Data Use)模式, 由ENABLE_LDU控制
     */
    private void setLDU(){
        // ENABLE_LDU defaults to 1, so LDU stays on unless the prop is set to 0. The on branch
        // passes the LDU option with country and state 0; the off branch passes an empty option
        // list.
        boolean enableLdu = SdkMgr.getInst().getPropInt("ENABLE_LDU", 1) != 0;
        if (enableLdu){
            UniSdkUtils.i(TAG, "ENABLE_LDU：true");
            FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        }else{
            UniSdkUtils.i(TAG, "ENABLE_LDU：false");
            FacebookSdk.setDataProcessingOptions(new String[0]);
        }
    }

    /**
     * Channels 115, 108, 307 and 116 map to this SDK's own channel name, so those shares are
     * handled here; any other channel falls back to the base rule.
     */
    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        int chn = shareInfo.getShareChannel();
        switch (chn){
            case 115:
                return getChannel();
            case 108:
                return getChannel();
            case 307:
                return getChannel();
            case 116:
                return getChannel();
            default:
                return super.specialShareChannel(shareInfo);
        }
    }

    /**
     * Fetches /me/invitable_friends after making sure user_friends is granted. It ends in
     * queryAvailablesInviteesFinished on every path shown, with an empty list when login fails or
     * the response is null, empty or has no entries.
     */
    @Override
    public void queryAvailablesInvitees(){
        UniSdkUtils.i(TAG, "queryAvailablesInvitees");
        final GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryAvailablesInvitees onCompleted: "+response);
                // A new list is made per response, so entries from an earlier call are not mixed
                // in.
                availFriList = new ArrayList<>();

                if(response == null){
                    queryAvailablesInviteesFinished(availFriList);
                    return;
                }

                JSONObject jsonObject = response.getJSONObject();
                if(jsonObject == null || jsonObject.length() <= 0){
                    queryAvailablesInviteesFinished(availFriList);
                    return;
                }

                try{
                    JSONArray array =  jsonObject.getJSONArray("data");
                    if(array == null || array.length() <=0){
                        queryAvailablesInviteesFinished(availFriList);
                        return;
                    }

                    JSONObject jsonObj,data;
                    for(int i=0; i<array.length(); i++){
                        jsonObj = array.getJSONObject(i);

                        AccountInfo  ai  = new AccountInfo();
                        ai.setAccountId(jsonObj.getString("id"));
                        ai.setNickname(jsonObj.getString("name"));
                        ai.setInGame(false);
                        // getJSONObject throws when a field is missing, so an entry without
                        // picture data ends the loop through the catch; entries already added are
                        // still reported. Example: if the third entry has no picture, two friends
                        // are delivered.
                        jsonObj =jsonObj.getJSONObject("picture");
                        if(jsonObj!=null){
                            data = jsonObj.getJSONObject("data");
                            if(data !=null) {
                                ai.setIcon(data.getString("url"));
                            }
                        }
                        availFriList.add(ai);
                    }
                    UniSdkUtils.i(TAG, "queryAvailablesInvitees, count=" + array.length());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                queryAvailablesInviteesFinished(availFriList);
            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult loginResult) {
                UniSdkUtils.i(TAG, "queryAvailablesInvitees callback");
                Bundle params = new Bundle();
                // Asks for up to 5000 entries in one page; paging links in the response are not
                // followed.
                params.putInt("limit", 5000);
                new GraphRequest(AccessToken.getCurrentAccessToken(),"/me/invitable_friends",params,HttpMethod.GET,callback).executeAsync();
            }

            @Override
            public void fail(int code) {
                queryAvailablesInviteesFinished(new ArrayList<AccountInfo>());
            }
        }, true, Permission.USER_FRDS);
    }

    /**
     * Two-stage query that merges its results into friList. First it reads /me/friends and marks
     * those entries as in game; then it reads /me/invitable_friends and appends those entries as
     * not in game. If the second stage's login fails, the first-stage list is still reported. If
     * the first login fails, an empty list is reported and the second stage never starts.
     */
    @Override
    public void queryFriendList() {
        UniSdkUtils.i(TAG, "queryFriendList");
        final GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryFriendList onCompleted(1): " + response);
                // friList is recreated only here; the nested callback appends to this same list.
                friList = new ArrayList<AccountInfo>();

                JSONObject jsonObject = response != null ? response.getJSONObject() : null;
                if(jsonObject != null && jsonObject.length() > 0){
                    try {
                        JSONArray array = jsonObject.getJSONArray("data");
                        if (null != array && 0 < array.length()) {
                            JSONObject friend;
                            for(int i = 0; i < array.length(); ++i) {
                                friend = array.getJSONObject(i);
                                AccountInfo ai = new AccountInfo();
                                ai.setAccountId(friend.getString("id"));
                                ai.setNickname(friend.getString("name"));
                                ai.setInGame(true);
                                // Icons here are built from the friend id rather than read from
                                // the picture field that was requested.
                                ai.setIcon("http://graph.facebook.com/" + friend.getString("id") + "/picture");
                                friList.add(ai);
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // This inner callback shadows the outer name and handles the invitable-friends
                // page.
                final GraphRequest.Callback callback = new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        UniSdkUtils.i(TAG, "queryFriendList onCompleted(2): " + response);
                        // Every early return still reports the friends gathered by the first
                        // stage.
                        if (response == null) {
                            queryFriendListFinished(friList);
                            return;
                        }

                        JSONObject jsonObject = response.getJSONObject();
                        if (jsonObject == null || jsonObject.length() <= 0) {
                            queryFriendListFinished(friList);
                            return;
                        }

                        try {
                            JSONArray array = jsonObject.getJSONArray("data");
                            if (array == null || array.length() <= 0) {
                                queryFriendListFinished(friList);
                                return;
                            }

                            JSONObject jsonObj, data;
                            for (int i = 0; i < array.length(); i++) {
                                jsonObj = array.getJSONObject(i);

                                AccountInfo ai = new AccountInfo();
                                ai.setAccountId(jsonObj.getString("id"));
                                ai.setNickname(jsonObj.getString("name"));
                                ai.setInGame(false);
                                jsonObj = jsonObj.getJSONObject("picture");
                                if (jsonObj != null) {
                                    data = jsonObj.getJSONObject("data");
                                    if (data != null) {
                                        ai.setIcon(data.getString("url"));
                                    }
                                }
                                friList.add(ai);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        queryFriendListFinished(friList);
                    }
                };

                checkSession(new SessionCallback() {
                    @Override
                    public void call(LoginResult loginResult) {
                        Bundle params = new Bundle();
                        params.putInt("limit", 5000);
                        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", params, HttpMethod.GET, callback).executeAsync();
                    }

                    @Override
                    public void fail(int code) {
                        queryFriendListFinished(friList);
                    }
                }, true, Permission.USER_FRDS);
            }
        };

        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult loginResult) {
                UniSdkUtils.i(TAG, "queryFriendList callback");
                Bundle params = new Bundle();
                params.putInt("limit", 5000);
                params.putString("fields", "id,name,picture.height(200).width(200)");
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", params, HttpMethod.GET, callback).executeAsync();
            }

            @Override
            public void fail(int code) {
                queryFriendListFinished(new ArrayList<AccountInfo>());
            }
        }, true, Permission.USER_FRDS);
    }

    /**
     * Lists the friends of the current user, or of QUERY_FB_UID when that prop is set, and marks
     * each one as in game. It always ends in queryFriendListInGameFinished; when extendFunc
     * started the query, the override below turns the list into JSON.
     */
    @Override
    public void queryFriendListInGame() {
        UniSdkUtils.i(TAG, "queryFriendListInGame");
        final GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryFriendListInGame onCompleted: "+response);
                friInGameList = new ArrayList<>();

                if (response == null) {
                    queryFriendListInGameFinished(friInGameList);
                    return;
                }

                JSONObject jsonObject = response.getJSONObject();
                if (jsonObject == null || jsonObject.length() <=0) {
                    queryFriendListInGameFinished(friInGameList);
                    return;
                }

                try{
                    JSONArray array =  jsonObject.getJSONArray("data");
                    if(array == null || array.length() <=0){
                        queryFriendListInGameFinished(friInGameList);
                        return;
                    }
                    JSONObject jsonObj,data;
                    for(int i=0; i<array.length(); i++){
                        jsonObj = array.getJSONObject(i);
                        AccountInfo  ai  = new AccountInfo();
                        ai.setAccountId(jsonObj.getString("id"));
                        ai.setNickname(jsonObj.getString("name"));
                        ai.setInGame(true);
                        // As in the invitee query, a missing picture throws and ends the loop, and
                        // the friends collected before it are still reported.
                        jsonObj =jsonObj.getJSONObject("picture");
                        if(jsonObj!=null){
                            data = jsonObj.getJSONObject("data");
                            if(data !=null) {
                                ai.setIcon(data.getString("url"));
                            }
                        }
                        friInGameList.add(ai);
                    }
                    UniSdkUtils.i(TAG, "queryFriendListInGame, count=" + array.length());
                }catch (JSONException e){
                    e.printStackTrace();
                }

                queryFriendListInGameFinished(friInGameList);
            }
        };

        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult loginResult) {
                UniSdkUtils.i(TAG, "queryFriendListInGame callback");
                Bundle params = new Bundle();
                params.putString("fields", "id,name,picture.height(200).width(200)");
                params.putInt("limit", 5000);
                // An empty or missing QUERY_FB_UID selects /me/friends; otherwise the path becomes
                // /{id}/friends, e.g. id 42 gives /42/friends.
                String id = SdkMgr.getInst().getPropStr("QUERY_FB_UID");
                GraphRequest request;
                if (TextUtils.isEmpty(id)) {
                    request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", params, HttpMethod.GET, callback);
                } else {
                    request = new GraphRequest(AccessToken.getCurrentAccessToken(), ("/" + id) + "/friends", params, HttpMethod.GET, callback);
                }

                request.executeAsync();
            }

            @Override
            public void fail(int code) {
                queryFriendListInGameFinished(new ArrayList<AccountInfo>());
            }
        }, true, Permission.USER_FRDS);
    }

    /**
     * Login is a profile fetch with the basic permission; getMyInfo reports the outcome through
     * loginDone.
     */
    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login");
        getMyInfo(true, null);
    }

    /**
     * Ensures a public_profile session, then requests /me with id, name, email, hometown, likes
     * and a 200x200 picture. It stores UEMAIL, USR_NAME and, when present, UHOMETOWN on SdkMgr,
     * and UIN and SESSION on this instance. isLogin picks how the result is reported:
     * loginDone(0), or the callback with the response JSON, which may be null.
     */
    private void getMyInfo(final boolean isLogin, final MyInfoCallback callback){
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback(){
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                UniSdkUtils.d(TAG, "on login callback, login successfully: " + object);
                                UniSdkUtils.d(TAG, "on login callback, login successfully: " + response);
                                // The response's own JSON is read instead of the object argument;
                                // a null response skips the profile props but still records the
                                // session and reports.
                                JSONObject data = response != null ? response.getJSONObject() : null;
                                if (null != data) {
                                    UniSdkUtils.i(TAG, "UEMAIL=" + data.optString("email") + ", USR_NAME=" + data.optString("name"));
                                    SdkMgr.getInst().setPropStr("UEMAIL", data.optString("email"));
                                    SdkMgr.getInst().setPropStr("USR_NAME", data.optString("name"));
                                    if(data.optJSONObject("hometown")!=null){
                                        JSONObject hometown = data.optJSONObject("hometown");
                                        SdkMgr.getInst().setPropStr("UHOMETOWN", hometown.optString("name"));
                                        UniSdkUtils.i(TAG, "UHOMETOWN=" + hometown.optString("name"));
                                    }
                                }
                                AccessToken accessToken = loginResult.getAccessToken();
                                setPropStr("UIN", accessToken.getUserId());
                                setPropStr("SESSION", accessToken.getToken());
                                SdkMgr.getInst().setPropStr("FB_SESSION", accessToken.getToken());
                                // Set before either reporting path, so the login state is already
                                // recorded when loginDone or the callback runs.
                                setLoginStat(1);
                                if(isLogin){
                                    loginDone(0);
                                }else{
                                    if(callback!=null){
                                        callback.done(response==null ? null : response.getJSONObject());
                                    }
                                }
                            }
                        }
                );
                Bundle params = new Bundle();
                params.putString("fields", "id,name,email,hometown,likes,picture.height(200).width(200)");
                request.setParameters(params);
                request.executeAsync();
            }

            @Override
            public void fail(int code) {
                // Failure codes from checkSession go straight to loginDone; the non-login path
                // gets null, the same as for a missing response.
                if(isLogin){
                    loginDone(code);
                }else if(callback!=null){
                    callback.done(null);
                }
            }
        }, true, Permission.BASIC);
    }

    /**
     * Forces a full login on every call: after starting an async refresh it clears the current
     * token, so checkSession cannot reuse it and LoginManager runs again. On success it stores
     * FACEBOOK_TOKEN, fetches /{userId}/ and sends back id, name and picture with respCode 0
     * through extendFuncCall. A login failure is reported through loginDone, not through
     * extendFuncCall.
     */
    private void getUserInfo(){
        AccessToken.refreshCurrentAccessTokenAsync();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        UniSdkUtils.i(TAG, "getCurrentAccessToken: " +accessToken);
        if(accessToken!=null){
            AccessToken.setCurrentAccessToken(null);
        }
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult loginResult) {
                SdkMgr.getInst().setPropStr("FACEBOOK_TOKEN", loginResult.getAccessToken().getToken());
                UniSdkUtils.i(TAG, "/FACEBOOK_TOKEN set");
                new GraphRequest(loginResult.getAccessToken(), "/" + loginResult.getAccessToken().getUserId() + "/" , null, HttpMethod.GET, new GraphRequest.Callback(){
                    @Override
                    public void onCompleted(GraphResponse response) {
                        UniSdkUtils.i(TAG, "/user info: "+ response);
                        JSONObject jsonObject;
                        if(response!=null){
                            try {
                                jsonObject  = response.getJSONObject();
                                UniSdkUtils.i(TAG, "/jsonObject: "+jsonObject.toString());
                                if(jsonObject!=null){
                                    // The values are kept in the id, name and picture fields;
                                    // optString yields an empty string for any of them that is
                                    // missing.
                                    SdkFacebook.this.id = jsonObject.optString("id");
                                    SdkFacebook.this.name = jsonObject.optString("name");
                                    SdkFacebook.this.picture = jsonObject.optString("picture");
                                    JSONObject lives =new JSONObject();
                                    lives.putOpt("methodId", METHOD_GET_USERINFO);
                                    lives.putOpt("respCode", 0);
                                    lives.putOpt("respMsg", "");
                                    lives.putOpt("id", SdkFacebook.this.id);
                                    lives.putOpt("name", SdkFacebook.this.name);
                                    lives.putOpt("picture", SdkFacebook.this.picture);
                                    extendFuncCall(lives.toString());
                                    UniSdkUtils.i(TAG, "/live_user_info: "+ lives.toString());
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }).executeAsync();

            }

            @Override
            public void fail(int code) {
                loginDone(code);
            }
        }, true, Permission.BASIC);
    }

    /**
     * Builds the account from FB_UID and USR_NAME as dealOnSuccess and getMyInfo leave them on
     * SdkMgr. The raw profile JSON becomes the remark, or null when the fetch failed. The icon is
     * read from picture.data.url only when a JSON object came back.
     */
    @Override
    public void queryMyAccount() {
        getMyInfo(false, new MyInfoCallback() {
            @Override
            public void done(Object response) {
                AccountInfo info = new AccountInfo();
                info.setAccountId(SdkMgr.getInst().getPropStr("FB_UID"));
                info.setNickname(SdkMgr.getInst().getPropStr("USR_NAME"));
                info.setRemark(response==null ? null : response.toString());
                if(response instanceof JSONObject){
                    JSONObject obj = (JSONObject)response;
                    JSONObject jsonObject = null;
                    jsonObject = obj.optJSONObject("picture").optJSONObject("data");
                    info.setIcon(jsonObject.optString("url"));
                }
                queryMyAccountFinished(info);
            }
        });
    }

    /**
     * Returns the SESSION prop stored by getMyInfo, or the literal not_login when the user is
     * logged out.
     */
    @Override
    public String getLoginSession() {
        if(hasLogin()){
            return getPropStr("SESSION");
        }else{
            return "not_login";
        }
    }

    /**
     * Returns an empty string, not null, when logged out; otherwise the UIN stored by getMyInfo.
     */
    @Override
    public String getLoginUid() {
        if(!hasLogin()){
            return "";
        }
        return getPropStr("UIN");
    }

    @Override
    public void checkOrder(OrderInfo oInfo) {
        UniSdkUtils.i(TAG, "no function for checkOrder");
    }

    @Override
    public void sdkOnPause() {
    }

    @Override
    public void sdkOnResume() {
    }

    /**
     * Stops both trackers so they stop calling dealOnSuccess, then lets the base class finish
     * exit. The null checks cover the case where init never ran.
     */
    @Override
    public void exit() {
        UniSdkUtils.i(TAG, "exit");
        if(accessTokenTracker!=null){
            accessTokenTracker.stopTracking();
        }
        if(profileTracker!=null){
            profileTracker.stopTracking();
        }
        super.exit();
    }

    @Override
    public void openManager() {
    }

    @Override
    public void setFloatBtnVisible(boolean rFlag) {
    }

    @Override
    public void upLoadUserInfo() {
    }

    /**
     * Every activity result goes first to callbackManager, which drives the login, ShareDialog,
     * MessageDialog and GameRequestDialog callbacks. It then goes to each request-code handler,
     * and each handler ignores codes other than its own.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.d(TAG, "requestCode="+requestCode);
        UniSdkUtils.d(TAG, "resultCode="+resultCode);

        if(callbackManager!=null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        share2FbLikeCallback(requestCode, resultCode);
        share2FbMessengerCallback(requestCode);
        share2FbIntentCallback(requestCode);
        share2InstagramCallback(requestCode);
    }

    /**
     * Entry point for all shares. It reapplies LDU, answers a null info with false, and dispatches
     * on channel: 115 to Messenger, 116 to the page-visit flow, 307 to InstagramShare, and
     * anything else to the Facebook share flow.
     */
    @Override
    public void share(ShareInfo info) {
        UniSdkUtils.i(TAG, "share");
        UniSdkUtils.d(TAG, "shareInfo=" + info);
        setLDU();
        if(info == null){
            UniSdkUtils.i(TAG, "shareInfo is null");
            shareFinished(false);
            return;
        }

        int channel = info.getShareChannel();
        if (115 == channel) {
            share2FacebookMessenger(info);
        } else if (116 == channel) {
            share2FbLikeNew(info);
        } else if (307 == channel) {
            InstagramShare.share((Activity)myCtx, info, this);
        } else {
            share2Facebook(info);
        }
    }

    /**
     * Special types are checked before the app test: both invite types open a game request,
     * TYPE_GET_RTMP creates a live video, and TYPE_CLEAR_TOKEN logs out. Ordinary content goes
     * straight to the share dialog when the Facebook app is installed, and needs a basic login
     * first when it is not.
     */
    private void share2Facebook(final ShareInfo si) {
        UniSdkUtils.i(TAG, "share2Facebook");
        String shareType = si.getType();
        boolean appInstalled = hasInstallFbApp("com.facebook.katana");

        if ("TYPE_INVITE".equals(shareType)) {
            UniSdkUtils.w(TAG, "TYPE_INVITE is no longer supported in FACEBOOK, use TYPE_GAME_REQUEST instead. Any AppInvite will lead to GameRequest");
            gameReq(si);
        } else if("TYPE_GAME_REQUEST".equals(shareType)) {
            gameReq(si);
        } else if("TYPE_GET_RTMP".equals(shareType)) {
            getRtmp(si);
        } else if("TYPE_CLEAR_TOKEN".equals(shareType)) {
            clearToken();
        } else if(appInstalled){
            doShareActions(si);
        } else {
            checkSession(new SessionCallback() {
                @Override
                public void call(LoginResult loginResult) {
                    doShareActions(si);
                }

                @Override
                public void fail(int code) {
                    shareFinished(false);
                }
            }, true, Permission.BASIC);
        }
    }

    /**
     * Sends content to the Facebook app with a plain ACTION_SEND aimed at its share handler
     * component. Links go as text; images and videos go as FileProvider URIs with read access
     * granted to that app.
     */
    private void share2FacebookThroughIntent(ShareInfo si) {
        UniSdkUtils.i(TAG, "share2FacebookThroughIntent");
        String shareType = si.getType();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, si.getTitle());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, si.getDesc());
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setComponent(new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias"));

        if("TYPE_LINK".equalsIgnoreCase(shareType)){
            shareIntent.putExtra(Intent.EXTRA_TEXT, "" + si.getLink());
            shareIntent.setType("text/plain");
        } else if("TYPE_IMAGE".equalsIgnoreCase(shareType)){
            String imageUri = si.getImage();
            if(TextUtils.isEmpty(imageUri)) {
                UniSdkUtils.e(TAG, "use ShareInfo.setImage(path) to set your image path to share");
                return ;
            }

            Uri fileUri = getUriForFile(imageUri);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("image/*");
            // Flag 1 is Android's read-URI grant; the receiving app needs it to open this app's
            // FileProvider URI.
            myCtx.grantUriPermission("com.facebook.katana", fileUri, 1);
        } else if( "TYPE_VIDEO".equalsIgnoreCase(shareType) ){
            Uri fileUri = getUriForFile(si.getVideoUrl());
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("video/*");
            myCtx.grantUriPermission("com.facebook.katana", fileUri, 1);
        }

        // If starting the explicit component throws, for example because it is missing, the intent
        // is retried through a chooser limited to the Facebook package.
        boolean specialStarted = false;
        try{
            ((Activity)myCtx).startActivityForResult(shareIntent, REQUEST_CODE_SHARE_TO_FB_INTENT);
            specialStarted = true;
        }catch (Throwable tr){
        }

        if(!specialStarted){
            shareIntent.setPackage("com.facebook.katana");
            ((Activity)myCtx).startActivityForResult(Intent.createChooser(shareIntent, "Share to"), REQUEST_CODE_SHARE_TO_FB_INTENT);
        }
    }

    /**
     * Records on SdkMgr whether the Facebook app is installed before each share result, so the
     * outcome can be read together with that fact.
     */
    @Override
    public void shareFinished(boolean b) {
        SdkMgr.getInst().setPropInt("UNISDK_IS_FB_APP_INSTALLED", hasPlatform("facebook") ? 1 : 0);
        super.shareFinished(b);
    }

    /**
     * Picks a share type when none is given: an image path or bitmap makes it TYPE_IMAGE;
     * otherwise a link makes it TYPE_LINK, and failing that a video URL makes it TYPE_VIDEO. With
     * none of these the type stays empty and the share fails. Example: empty type, no image, and
     * both link and video set gives TYPE_LINK.
     */
    private void doShareActions(final ShareInfo info){
        String type = info.getType();
        if(TextUtils.isEmpty(type)){
            if(TextUtils.isEmpty(info.getImage()) && info.getShareBitmap() == null) {
                if(!TextUtils.isEmpty(info.getLink())) {
                    type = "TYPE_LINK";
                }else if(!TextUtils.isEmpty(info.getVideoUrl())){
                    type = "TYPE_VIDEO";
                }
            }else{
                type = "TYPE_IMAGE";
            }
        }

        // The dialog is bound to callbackManager before any content is built, so its result comes
        // back through sdkOnActivityResult to fbCallback.
        ShareDialog dialog = new ShareDialog((Activity)myCtx);
        dialog.registerCallback(callbackManager, fbCallback);

        if("TYPE_LINK".equals(type)){
            UniSdkUtils.i(TAG, "share link callback");
            ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(info.getLink()));
            String desc = info.getDesc();
            if (!TextUtils.isEmpty(desc)) {
                contentBuilder.setQuote(desc);
            }
            dialog.show(contentBuilder.build());
        }else if("TYPE_IMAGE".equals(type)){
            UniSdkUtils.i(TAG, "share image callback");
            SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
            // An in-memory bitmap wins over the image path when both are set.
            if(info.getShareBitmap() != null) {
                UniSdkUtils.i(TAG, "found share bitmap");
                photoBuilder.setBitmap(info.getShareBitmap());
            }else if(!TextUtils.isEmpty(info.getImage())){
                UniSdkUtils.i(TAG, "not found share bitmap, but found a image uri");
                // Remote images are downloaded first, and the updated ShareInfo goes back through
                // share(), which dispatches on channel again; this call returns without showing a
                // dialog.
                if(info.getImage().startsWith("http") || info.getImage().startsWith("ftp")){
                    UniSdkUtils.i(TAG, "download it firstly");
                    DownloadImageAsyncTask.download(myCtx, info, new FbMediaProcessCallback() {
                        @Override
                        public void done(boolean succeed, ShareInfo shareInfo) {
                            if(succeed){
                                share(shareInfo);
                            }else{
                                shareFinished(false);
                            }
                        }
                    });
                    return ;
                }else{
                    // A path with any other URI scheme is passed on as is; a bare path must name
                    // an existing file and is turned into a FileProvider URI.
                    if(info.getImage().contains("://")){
                        photoBuilder.setImageUrl(Uri.parse(info.getImage()));
                    }else{
                        File imageFile = new File(info.getImage());
                        if(!imageFile.exists()){
                            UniSdkUtils.e(TAG, "["+info.getImage()+"] not exist");
                            shareFinished(false);
                            return ;
                        }
                        photoBuilder.setImageUrl(getUriForFile(info.getImage()));
                    }
                }
            }else{
                UniSdkUtils.e(TAG, "not found share bitmap or image uri");
            }

            String desc = info.getDesc();
            if(!TextUtils.isEmpty(desc)){
                photoBuilder.setCaption(desc);
            }
            SharePhoto photo = photoBuilder.build();
            dialog.show(new SharePhotoContent.Builder().addPhoto(photo).build());

        }else if("TYPE_VIDEO".equals(type)){
            UniSdkUtils.i(TAG, "share video callback");
            Uri videoUri;
            // Only local videos are accepted; a remote URL ends the share with false at once.
            if(info.getVideoUrl().startsWith("http") || info.getVideoUrl().startsWith("ftp")){
                UniSdkUtils.e(TAG, "only local video file supported");
                shareFinished(false);
                return ;
            }else{
                if(info.getVideoUrl().contains("://")){
                    videoUri = Uri.parse(info.getVideoUrl());
                }else{
                    File videoFile = new File(info.getVideoUrl());
                    if(!videoFile.exists()){
                        UniSdkUtils.e(TAG, "["+info.getVideoUrl()+"] not exist");
                        shareFinished(false);
                        return ;
                    }
                    videoUri = getUriForFile(info.getVideoUrl());
                }
            }

            ShareVideo shareVideo = new ShareVideo.Builder()
                    .setLocalUrl(videoUri)
                    .build();
            // Description and title are copied straight from the ShareInfo, so empty values reach
            // the builder unchanged.
            ShareVideoContent content = new ShareVideoContent.Builder()
                    .setVideo(shareVideo)
                    .setContentDescription(info.getDesc())
                    .setContentTitle(info.getTitle())
                    .build();
            dialog.show(content);
        }else{
            UniSdkUtils.e(TAG, "no share type was set");
            shareFinished(false);
        }
    }

    /**
     * Messenger flow chosen by type. Audio and video must be local paths in the video URL field,
     * and GIFs need a path in the image field. A plain image may arrive as a bitmap, which is
     * saved first, or as a remote URL, which is downloaded first; both then re-enter this method.
     * Links use the message dialog when the Messenger app is present and open its store page
     * otherwise.
     */
    private void share2FacebookMessenger(final ShareInfo shareInfo) {
        UniSdkUtils.d(TAG, "share2FacebookMessenger shareInfo:" + shareInfo.toString());
        if ("TYPE_AUDIO".equals(shareInfo.getType()) || "TYPE_VIDEO".equals(shareInfo.getType())) {
            // TYPE_AUDIO maps to audio/mpeg and TYPE_VIDEO to video/mp4; the MIME type travels
            // with the URI in the Messenger params.
            String type = "TYPE_AUDIO".equals(shareInfo.getType()) ? "audio/mpeg" : "video/mp4";
            Uri uri;
            if ( TextUtils.isEmpty(shareInfo.getVideoUrl()) || shareInfo.getVideoUrl().startsWith("http") || shareInfo.getVideoUrl().startsWith("ftp") ) {
                UniSdkUtils.e(TAG, "TYPE_AUDIO".equals(shareInfo.getType()) ? "please share a local audio file, use ShareInfo#setVideoUrl(localAudioFilePath)" : "please share a local video file, use ShareInfo#setVideoUrl(localVideoFilePath)");
                shareFinished(false);
                return ;
            } else {
                uri = getUriForFile(shareInfo.getVideoUrl());
            }

            // Grants the Messenger app read access (flag 1) to the FileProvider URI.
            // share2FbMessengerCallback finishes the share when the result comes back with
            // REQUEST_CODE_SHARE_TO_MESSENGER.
            myCtx.grantUriPermission("com.facebook.orca", uri, 1);
            ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, type).build();
            MessengerUtils.shareToMessenger(
                    (Activity) myCtx,
                    REQUEST_CODE_SHARE_TO_MESSENGER ,
                    shareToMessengerParams);
        } else if ("TYPE_GIF".equals(shareInfo.getType()) || "TYPE_IMAGE".equals(shareInfo.getType())) {
            String type = "TYPE_GIF".equals(shareInfo.getType()) ? "image/gif" : "image/jpeg";
            Uri uri = null;
            final FbMediaProcessCallback mediaProcessCallback = new FbMediaProcessCallback() {
                @Override
                public void done(boolean succeed, ShareInfo shareInfo) {
                    if(succeed){
                        share2FacebookMessenger(shareInfo);
                    }else{
                        shareFinished(false);
                    }
                }
            };

            // The branches run in order: a missing GIF path fails, a bitmap-only image is saved, a
            // remote path is downloaded, and anything else is treated as a local file.
            if("TYPE_GIF".equals(shareInfo.getType())  && TextUtils.isEmpty(shareInfo.getImage())) {
                UniSdkUtils.e(TAG, "please share a local gif file, use ShareInfo#setImage(localGifFilePath)");
                shareFinished(false);
                return ;
            } else if ("TYPE_IMAGE".equals(shareInfo.getType()) && TextUtils.isEmpty(shareInfo.getImage()) && shareInfo.getShareBitmap() != null){
                SaveBitmapAsyncTask.save(myCtx, shareInfo, mediaProcessCallback);
                return ;
            } else if(shareInfo.getImage().startsWith("http") || shareInfo.getImage().startsWith("ftp")){
                DownloadImageAsyncTask.download(myCtx, shareInfo, mediaProcessCallback);
                return ;
            } else {
                uri = getUriForFile(shareInfo.getImage());
            }


            myCtx.grantUriPermission("com.facebook.orca", uri, 1);
            ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, type).build();
            MessengerUtils.shareToMessenger(
                    (Activity) myCtx,
                    REQUEST_CODE_SHARE_TO_MESSENGER ,
                    shareToMessengerParams);
        } else if ("TYPE_LINK".equals(shareInfo.getType())) {
            if(hasInstallFbApp("com.facebook.orca")) {
                ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareInfo.getLink()));

                MessageDialog dialog = new MessageDialog((Activity)myCtx);
                dialog.registerCallback(callbackManager, mgCallback);
                MessageDialog.show((Activity)myCtx, contentBuilder.build());
            }else{
                UniSdkUtils.e(TAG, "messenger not installed");
                openInPlayStore(myCtx, "com.facebook.orca");
            }
        } else {
            UniSdkUtils.e(TAG, "no share type was set");
            shareFinished(false);
        }
    }

    /**
     * Turns a local path into a content URI under the app's package name followed by
     * .fb.fileprovider. That authority must match a FileProvider the app declares, and
     * FileProvider throws IllegalArgumentException for a file outside that provider's configured
     * roots.
     */
    Uri getUriForFile(String filePath) {
        Uri uri = FileProvider.getUriForFile(myCtx, myCtx.getPackageName() + ".fb.fileprovider",  new File(filePath));
        UniSdkUtils.i(TAG, filePath+" : "+uri);
        return uri;
    }

    /**
     * One instance of each, reused by every dialog; they keep no per-share state.
     */
    private final FbCallback fbCallback = new FbCallback();
    private final MgCallback mgCallback = new MgCallback();
    /**
     * Turns a share dialog result into shareFinished and leaves the failure text in
     * UNISDK_FB_SHARE_FAILURE_MESSAGE: empty on success, the exception message on error, and
     * onCancel on cancel.
     */
    private class FbCallback implements FacebookCallback<Sharer.Result> {

        @Override
        public void onSuccess(Sharer.Result result) {
            UniSdkUtils.d(TAG, "share success");
            SdkMgr.getInst().setPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE", "");
            shareFinished(true);
        }

        @Override
        public void onError(FacebookException e) {
            UniSdkUtils.d(TAG, "share failed, errorMsg=" + e.getMessage());
            SdkMgr.getInst().setPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE", e.getMessage());
            // Both branches report false; isMistake only decides whether a toast first asks the
            // user to open the app by hand.
            if(isMistake(e)){
                Toast.makeText(myCtx, "Fail to start up Facebook. Try open facebook app manually, then go back to game and try again.",
                        Toast.LENGTH_LONG).show();
                shareFinished(false);
            }else{
                shareFinished(false);
            }
        }

        @Override
        public void onCancel() {
            UniSdkUtils.d(TAG, "share cancelled");
            SdkMgr.getInst().setPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE", "onCancel");
            shareFinished(false);
        }

        /**
         * True only when the Facebook app is installed and the error message is non-empty and
         * matches the pattern below; a null exception or an empty message never counts.
         */
        boolean isMistake(FacebookException e){
            if(e==null){
                return false;
            }
            boolean installed = hasInstallFbApp("com.facebook.katana");
            String msg = e.getMessage();
            if(!installed || TextUtils.isEmpty(msg)){
                return false;
            }

            // the message must mention "API", "14", "via", "web" and "app"
            return (msg.contains("API") && msg.contains("14") && msg.contains("via") && msg.contains("web") && msg.contains("app"));
        }
    }

    /**
     * Messenger variant with the same reporting and failure message; only the toast text names
     * Messenger.
     */
    private class MgCallback extends FbCallback {
        @Override
        public void onError(FacebookException e) {
            UniSdkUtils.d(TAG, "share failed, errorMsg=" + e.getMessage());
            SdkMgr.getInst().setPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE", e.getMessage());
            if(isMistake(e)){
                Toast.makeText(myCtx, "Fail to start up Messenger. Try open messenger app manually, then go back to game and try again.",
                        Toast.LENGTH_LONG).show();
                shareFinished(false);
            }else{
                shareFinished(false);
            }
        }
    }

    /**
     * Tries the store app's market URI first; if no activity handles it, startActivity throws and
     * the web store page is opened instead. A failure on that second start is not caught.
     */
    private static void openInPlayStore(Context context, String pkg) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (Throwable t) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /**
     * Opens a page for liking, taking the page id from toUser and falling back to the title. When
     * the Facebook app is installed and the id parses to a non-zero long, the page opens in the
     * app. Otherwise, or if that start throws, the share link opens instead, and
     * share2FbLikeCallback reports the result.
     */
    private void share2FbLikeNew(ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share2FbLikeNew:" + shareInfo.toString());
        String pageId = shareInfo.getToUser();
        if(TextUtils.isEmpty(pageId)){
            pageId = shareInfo.getTitle();
        }

        // 0 marks an id that cannot be parsed, e.g. empty toUser and title "Events" give 0, so the
        // app route is skipped.
        long longPageId = 0l;
        try {
            longPageId = Long.parseLong(pageId);
        }catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.e(TAG,"invalid facebook id : " + pageId);
        }

        boolean appInstalled = hasInstallFbApp("com.facebook.katana");
        boolean openSpecial = appInstalled && 0l!=longPageId;
        if (openSpecial){
            String url = "fb://page/"+pageId;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try{
                ((Activity)myCtx).startActivityForResult(intent, REQUEST_CODE_LIKE);
                openSpecial = true;
            }catch (Throwable tr){
                tr.printStackTrace();
                openSpecial = false;
            }
        }

        // openSpecial can be true only when the app is installed, so this branch runs whenever the
        // app route was not taken or failed to start.
        if(!openSpecial || !appInstalled){
            String link = shareInfo.getLink();
            if (TextUtils.isEmpty(link)){
                UniSdkUtils.e(TAG, "invalid link");
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try{
                    ((Activity)myCtx).startActivityForResult(intent, REQUEST_CODE_LIKE);
                }catch (Throwable tr){
                    tr.printStackTrace();
                    shareFinished(false);
                }
            }
        }
    }

    /**
     * Like visits report success only when the activity returns RESULT_OK.
     */
    private void share2FbLikeCallback(int requestCode, int resultCode) {
        if(REQUEST_CODE_LIKE == requestCode) {
            shareFinished(Activity.RESULT_OK == resultCode);
            return ;
        }
    }

    /**
     * Messenger shares report success for any result code on their request code.
     */
    private void share2FbMessengerCallback(int requestCode) {
        if(REQUEST_CODE_SHARE_TO_MESSENGER == requestCode){
            shareFinished(true);
            return ;
        }
    }

    /**
     * Intent shares likewise report success whatever the result code.
     */
    private void share2FbIntentCallback(int requestCode) {
        if(REQUEST_CODE_SHARE_TO_FB_INTENT == requestCode){
            shareFinished(true);
            return ;
        }
    }

    /**
     * Instagram story shares report success whatever the result code.
     */
    private void share2InstagramCallback(int requestCode){
        if(REQUEST_CODE_SHARE_INSTAGRAM_STORY == requestCode) {
            shareFinished(true);
        }
    }

    /**
     * Ends the Facebook session, clears the common props and reports logout synchronously with
     * code 0.
     */
    @Override
    public void logout() {
        UniSdkUtils.d(TAG, "logout...");
        LoginManager.getInstance().logOut();
        resetCommonProp();
        logoutDone(0);
    }

    /**
     * Receives the profile JSON from getMyInfo, or null when login or the request failed.
     */
    private interface MyInfoCallback{
        void done(Object response);
    }

    /**
     * Result contract of checkSession: call with a usable LoginResult, or fail with the login
     * error code, which is 10 on error and 1 on cancel.
     */
    private interface SessionCallback{
        void call(LoginResult loginResult);
        void fail(int code);
    }

    /**
     * Last profile values returned by getUserInfo; they start empty.
     */
    private String id ="";
    private String name ="";
    private String picture ="";

    /**
     * Dispatches JSON extension calls by methodId. queryMyAccount and queryFriendListInGame are
     * served only with channel facebook, and they set frdApiFromExtFunc so their results come back
     * as JSON. setFBStreamTitle stores the title for getRtmp and echoes it. Parse errors are
     * caught and logged, and no reply is sent.
     */
    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extend: "+json);
        try {
            JSONObject json2 = new JSONObject(json);
            String methodId = json2.optString("methodId");
            String channel = json2.optString("channel");
            // Matched without regard to case and before the channel check, so a like query is
            // served whatever channel it names.
            if ("getFacebookLike".equalsIgnoreCase(methodId) || "getFacebookLikes".equalsIgnoreCase(methodId)) {
                getUserLikes(methodId);
            }else if("facebook".equals(channel)){
                if("queryMyAccount".equals(methodId)){
                    frdApiFromExtFunc = true;
                    queryMyAccount();
                }
                if("queryFriendListInGame".equals(methodId)) {
                    frdApiFromExtFunc = true;
                    queryFriendListInGame();
                }
            }else if(METHOD_GET_USERINFO.equalsIgnoreCase(methodId)) {
                getUserInfo();
            }else if(METHOD_GET_SET_STREAM_TITLE.equalsIgnoreCase(methodId)) {
                live_title = json2.optString("live_title");
                JSONObject lives =new JSONObject();
                lives.putOpt("methodId", methodId);
                lives.putOpt("respCode", 0);
                lives.putOpt("respMsg", "");
                lives.putOpt("title", live_title);
                extendFuncCall(lives.toString());
                return ;
            }else if(CMP_ON_UPDATE_CONSENT.equals(methodId)){
                cmpOnUpdateConsent(json2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends accountId, icon and nickname as JSON through extendFuncCall when the query came from
     * extendFunc, and uses the base callback otherwise; the flag is cleared either way.
     */
    @Override
    public void queryMyAccountFinished(AccountInfo info) {
        if(frdApiFromExtFunc) {
            try {
                JSONObject obj = new JSONObject();
                obj.putOpt("methodId", "queryMyAccountFinished");
                obj.putOpt("channel", "facebook");

                JSONObject result =new JSONObject();
                result.putOpt("accountId", info.getAccountId());
                result.putOpt("icon", info.getIcon());
                result.putOpt("nickname", info.getNickname());
                obj.putOpt("result", result);
                extendFuncCall(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            super.queryMyAccountFinished(info);
        }

        frdApiFromExtFunc = false;
    }

    /**
     * Same routing for friend lists: each friend becomes an object with accountId, icon and
     * nickname inside the results array.
     */
    @Override
    public void queryFriendListInGameFinished(List<AccountInfo> friends) {
        if(frdApiFromExtFunc) {
            try {
                JSONObject obj = new JSONObject();
                obj.putOpt("methodId", "queryFriendListInGameFinished");
                obj.putOpt("channel", "facebook");
                JSONArray array = new JSONArray();
                JSONObject obj2;
                for(AccountInfo info: friends){
                    obj2 = new JSONObject();
                    obj2.putOpt("accountId", info.getAccountId());
                    obj2.putOpt("icon", info.getIcon());
                    obj2.putOpt("nickname", info.getNickname());
                    array.put(obj2);
                }
                obj.putOpt("results", array);
                extendFuncCall(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            super.queryFriendListInGameFinished(friends);
        }

        frdApiFromExtFunc = false;
    }

    /**
     * Asks for publish_video through a publish-permission login, then POSTs a public live video
     * for the user. The description falls back from desc to text, and the title prefers live_title
     * over the share title. Success means both stream_url and secure_stream_url came back
     * non-empty; both are stored on SdkMgr, as empty strings when the response JSON lacks them.
     */
    private void getRtmp(final ShareInfo shareInfo) {
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult loginResult) {
                // The token is published as FACEBOOK_TOKEN before the request; clearToken removes
                // it.
                SdkMgr.getInst().setPropStr("FACEBOOK_TOKEN", loginResult.getAccessToken().getToken());
                Bundle params = new Bundle();
                String description = shareInfo.getDesc();
                if(TextUtils.isEmpty(description)){
                    description = shareInfo.getText();
                }
                if(!TextUtils.isEmpty(description)){
                    params.putString("description", description);
                }

                String title = shareInfo.getTitle();
                if (!TextUtils.isEmpty(live_title)) {
                    params.putString("title", live_title);
                }else if(!TextUtils.isEmpty(title)){
                    params.putString("title", title);
                }
                // Privacy is sent as a JSON string whose value is EVERYONE.
                params.putString("privacy", "{\"value\":\"EVERYONE\"}");
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + loginResult.getAccessToken().getUserId() + "/live_videos",
                        params, HttpMethod.POST, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        UniSdkUtils.i(TAG, "/live_videos: "+ response);
                        JSONObject jsonObject;
                        String stream_url = null, stream_url2 = null;
                        if(response!=null){
                            jsonObject  = response.getJSONObject();
                            if(jsonObject != null){
                                stream_url = jsonObject.optString("stream_url");
                                stream_url2 = jsonObject.optString("secure_stream_url");
                                SdkMgr.getInst().setPropStr("FACEBOOK_STREAM_URL", stream_url);
                                SdkMgr.getInst().setPropStr("FACEBOOK_SECURE_STREAM_URL", stream_url2);
                            }
                        }
                        // Example: a response with stream_url but an empty secure_stream_url
                        // reports false.
                        shareFinished(!TextUtils.isEmpty(stream_url) && !TextUtils.isEmpty(stream_url2));
                    }
                });
                request.executeAsync();
            }

            @Override
            public void fail(int code) {
                shareFinished(false);
            }
        }, false, Permission.PUBLISH_VIDEO);
    }

    @Override
    public String getSDKVersion(){
        return SDK_VERSION;
    }

    /**
     * Also the name that specialShareChannel returns for the channels this SDK handles.
     */
    @Override
    public String getChannel(){
        return "facebook_sdk";
    }

    /**
     * SDK version with the suffix (1), giving 15.1.0(1).
     */
    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION+"(1)";
    }

    /**
     * Logs out and clears the token and both stream-URL props, then reports the share as
     * successful.
     */
    private void clearToken() {
        LoginManager.getInstance().logOut();
        SdkMgr.getInst().setPropStr("FACEBOOK_TOKEN", null);
        SdkMgr.getInst().setPropStr("FACEBOOK_STREAM_URL", null);
        SdkMgr.getInst().setPropStr("FACEBOOK_SECURE_STREAM_URL", null);
        shareFinished(true);
    }

    /**
     * Sends a game request. A title is required, and the message falls back from text to desc to
     * title. Example: empty text and desc with title "Join" give the message "Join". With no title
     * the request fails with false before the dialog opens.
     */
    private void gameReq(ShareInfo info){
        UniSdkUtils.d(TAG, "gameReq");
        GameRequestDialog gameRequestDialog = new GameRequestDialog((Activity)myCtx);
        gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        UniSdkUtils.d(TAG, "gameReq - onSuccess: "+result);
                        shareFinished(true);
                    }

                    @Override
                    public void onCancel() {
                        UniSdkUtils.d(TAG, "gameReq - onCancel");
                        shareFinished(false);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        UniSdkUtils.d(TAG, "gameReq - onError: "+error);
                        shareFinished(false);
                    }
                }
        );

        String title = info.getTitle();
        String desc = info.getText();
        if(TextUtils.isEmpty(desc)){
            desc = info.getDesc();
        }

        if(TextUtils.isEmpty(desc)){
            UniSdkUtils.w(TAG, "invalid text or invalid desc");
            desc = info.getTitle();
        }

        if(TextUtils.isEmpty(desc) || TextUtils.isEmpty(title)){
            UniSdkUtils.e(TAG, "invalid title(please do shareInfo.setTitle()), share finished as error");
            shareFinished(false);
            return;
        }

        GameRequestContent gameReq = (new GameRequestContent.Builder()).setTitle(title).setMessage(desc).build();
        gameRequestDialog.show(gameReq);
    }

    /**
     * Requires user_likes, reads /me/likes and returns its data array under the same methodId
     * through extendFuncCall; a login failure returns an empty array instead.
     */
    private void getUserLikes(final String methodId){
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult loginResult) {
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/likes", null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        UniSdkUtils.i("TAG", "/me/likes response: "+ response);
                        try {
                            JSONObject lives =new JSONObject();
                            lives.putOpt("methodId", methodId);
                            lives.putOpt("data", response.getJSONObject().getJSONArray("data"));
                            extendFuncCall(lives.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).executeAsync();
            }

            @Override
            public void fail(int code) {
                try {
                    JSONObject lives =new JSONObject();
                    lives.putOpt("methodId", methodId);
                    lives.putOpt("data", new JSONArray());
                    extendFuncCall(lives.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, Permission.USER_LIKES);
    }

    /**
     * Consent update: notInEEA defaults to false when missing, so the vendor-list check applies
     * unless the flag is explicitly true.
     */
    private void cmpOnUpdateConsent(JSONObject json2){
        UniSdkUtils.d(TAG, "calling cmpOnUpdateConsent...");
        boolean notInEEA = json2.optBoolean("notInEEA");
        if(notInEEA){
            // outside the EEA: enable automatic app event logging
            UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(true)...");
            FacebookSdk.setAutoLogAppEventsEnabled(true);
        } else {
            // inside the EEA: enable only if the consented vendor list contains "s7"
            String vendorList = SdkMgr.getInst().getPropStr("NT_CMP_CONSENT_VENDOR_LIST");
            // The list is split on runs of characters other than letters, digits and underscore,
            // so only whole tokens match. Example: "s1,s7;s12" gives s1, s7 and s12 and enables
            // logging, while "s71" alone does not.
            if(!TextUtils.isEmpty(vendorList) && Arrays.asList(vendorList.split("[^A-Za-z0-9_]+")).contains("s7")){
                UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(true)...");
                FacebookSdk.setAutoLogAppEventsEnabled(true);
            } else {
                UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(false)...");
                FacebookSdk.setAutoLogAppEventsEnabled(false);
            }
        }
    }

    /**
     * getPackageInfo throws when the package is not found, and any exception is treated as not
     * installed.
     */
    private boolean hasInstallFbApp(final String packageName) {
        PackageManager pm = myCtx.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive: "Messenger" checks the Messenger app and "facebook" the Facebook app;
     * anything else, including empty or null, gives false.
     */
    @Override
    public boolean hasPlatform(String platform){
        UniSdkUtils.i(TAG, "hasPlatform: "+ platform);
        if(TextUtils.isEmpty(platform)){
            return false;
        }

        platform = platform.toLowerCase();
        if(platform.equals("messenger")){
            return hasInstallFbApp("com.facebook.orca");
        }else if(platform.equals("facebook")){
            return hasInstallFbApp("com.facebook.katana");
        }
        return false;
    }
}
