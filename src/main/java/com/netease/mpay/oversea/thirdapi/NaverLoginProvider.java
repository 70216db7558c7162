/*
 * Drives Naver OAuth login through the OAuthLogin singleton and reports only an access token,
 * never a uid or permissions. startLogin picks the Naver app or a web view as the login path,
 * initialises the SDK with the channel's client settings, and hands the outcome to
 * NaverLoginHandler. startSilentLogin just reads a stored token inside an AsyncJob. runOnActivity
 * logs out and deletes the token in NaverLogoutTask before running the caller's follow-up.
 * createParams2 sends the token as access_token.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.netease.mpay.oversea.net.AsyncJob;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;

public class NaverLoginProvider extends AbstractThirdApi {
    @Override
    public ArrayList<RequestParam> createParams2( String uid, String token ) {
        ArrayList<RequestParam> params = new ArrayList<>();
        if ( token != null ) {
            params.add( new KeyValueParam( "access_token", token ) );
        }
        return params;
    }

    @Override
    public LoginType getChannel() {
        return LoginType.NAVER;
    }

    @Override
    public void startLogin( Activity activity, boolean popup ) {
        OAuthLogin oAuthLoginInstance = OAuthLogin.getInstance();
        // App-only login when the Naver app is installed, web-view-only otherwise. The choice is
        // set on the singleton before init and before the login activity starts.
        if ( PlatformSupport.isNhnSearchInstalled( activity ) ) {
            oAuthLoginInstance.enableNaverAppLoginOnly();
        } else {
            oAuthLoginInstance.enableWebViewLoginOnly();
        }
        OAuthLogin.getInstance().init( activity
            , PlatformSupport.getNaverClientId( activity ) // client id
            , PlatformSupport.getNaverClientSecret( activity ) // client secret
            , PlatformSupport.getNaverClientName( activity ) // application name
        );
        // The handler holds the inherited callback and the activity; NaverLoginHandler.run reads
        // the result back from the singleton using that activity as context.
        oAuthLoginInstance.startOauthLoginActivity( activity, new NaverLoginHandler( callback, activity ) );
    }

    @Override
    public void runOnActivity( Activity activity, Runnable onLogout ) {
        new NaverLogoutTask( activity, onLogout ).execute();
    }

    @Override
    public void startSilentLogin( final Activity activity ) {
        AsyncJob.execute( new Runnable() {
            @Override
            public void run() {
                // A stored non-empty token counts as success with null uid and null permissions;
                // an empty one fails with -2.
                String accessToken = OAuthLogin.getInstance().getAccessToken( activity );
                LogUtil2.Logger.log( "silent login" );
                if ( !TextUtils.isEmpty( accessToken ) ) {
                    callback.onSuccess( null, accessToken, null );
                } else {
                    callback.onFailed( -2, null );
                }
            }
        } );
    }

    private static class NaverLogoutTask extends AsyncJob<Void, Void, Boolean> {
        Activity activity;
        Runnable onLogout;

        public NaverLogoutTask( Activity activity, Runnable onLogout ) {
            this.activity = activity;
            this.onLogout = onLogout;
        }

        @Override
        protected Boolean doInBackground( Void... params ) {
            return OAuthLogin.getInstance().logoutAndDeleteToken( activity );
        }

        @Override
        protected void onPostExecute( Boolean result ) {
            // The logout result is ignored: onLogout runs after the background step whether or not
            // the token was deleted.
            if ( onLogout != null ) {
                onLogout.run();
            }
        }
    }

    /**
     * Turns OAuthLogin's success flag into the callback's onSuccess or onFailed, reading token,
     * state and error details from the singleton for the given context.
     */
    public static class NaverLoginHandler extends OAuthLoginHandler {
        ThirdPartyCallback callback;
        Context context;

        public NaverLoginHandler( ThirdPartyCallback callback, Context context ) {
            this.callback = callback;
            this.context = context;
        }

        public synchronized void run( boolean success ) {
            LogUtil2.Logger.log( "naver result:" + success );
            if ( success ) {
                try {
                    String accessToken = OAuthLogin.getInstance().getAccessToken( context );
                    LogUtil2.Logger.log( "naver loginSuccess" );
                    // A reported success with an empty token, or any exception while reading the
                    // token, becomes 10006.
                    if ( TextUtils.isEmpty( accessToken ) ) {
                        if ( callback != null ) {
                            callback.onFailed( 10006, "" );
                        }
                    } else if ( callback != null ) {
                        callback.onSuccess( null, accessToken, null );
                    }
                } catch ( Exception e ) {
                    if ( callback != null ) {
                        callback.onFailed( 10006, "" );
                    }
                }

            } else {
                try {
                    OAuthLoginState mOAuthState = OAuthLogin.getInstance().getState( context );
                    OAuthErrorCode mOAuthErrCode = OAuthLogin.getInstance().getLastErrorCode( context );

                    LogUtil2.Logger.log( "naver loginFailed:" + mOAuthState.name() + ", errorCode:" + mOAuthErrCode.getDesc() );

                    // Example: state NEED_LOGIN together with error ACTIVITY_IS_SINGLE_TASK
                    // matches this branch, so the callback is not called for that attempt. Any
                    // other state and error pair reports a failure.
                    if ( ( OAuthLoginState.NEED_LOGIN == mOAuthState
                        || OAuthLoginState.OK == mOAuthState )
                            && OAuthErrorCode.ACTIVITY_IS_SINGLE_TASK == mOAuthErrCode ) {
                        //Nothing to do
                    } else {
                        String message = OAuthLogin.getInstance().getLastErrorDesc( context );
                        LogUtil2.Logger.log( "naver loginFailed:" + mOAuthErrCode.getDesc() + ", message:" + message );
                        if ( callback != null ) {
                            // The error code passed on is the enum's ordinal, so its value follows
                            // the declaration order of OAuthErrorCode.
                            callback.onFailed( mOAuthErrCode.ordinal(), message );
                        }
                    }

                } catch ( Exception e ) {
                    // Reached if reading the state or error throws, for instance when a null state
                    // or error code makes the log line fail; reported as 10006.
                    if ( callback != null ) {
                        callback.onFailed( 10006, "" );
                    }
                }
            }
        }
    }
}
