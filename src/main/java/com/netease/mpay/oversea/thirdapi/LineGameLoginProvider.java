/*
 * Signs players in through the Line game SDK's AuthManager and answers auth checks for a known
 * uid, sending every flow through one static dispatcher. Each public entry point first queues a
 * listener on the dispatcher. It starts a new SDK flow only when it is the sole waiter, so later
 * callers wait on the flow already running. When that flow ends, the dispatcher hands one result
 * to every queued listener and empties the queue: either a user key, access token and permissions,
 * or an error code. A listener can therefore be served by a flow that another method started. Each
 * listener turns the result into its own callback: checkAuth reports 300/303, syncAuth goes
 * through TokenVerifyTask, and the two login methods forward to the inherited callback.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.linecorp.trident.android.binding.AuthManager;
import com.linecorp.trident.android.binding.CallBackListener2;
import com.linecorp.trident.android.binding.Error;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.GrowthyTracker;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class LineGameLoginProvider extends AbstractThirdApi {
    /**
     * Static, so every provider instance shares one queue of waiting listeners and one in-flight
     * SDK flow.
     */
    static LineGameCallbackDispatcher dispatcher = new LineGameCallbackDispatcher();

    public static boolean isSdkReady( Activity activity ) {
        // Delegates to SdkInitializer.loadNativeModules and returns whether the native modules
        // loaded for this activity.
        return LineGameLoginActivity.SdkInitializer.loadNativeModules( activity );
    }

    @Override
    public LoginType getChannel() {
        return LoginType.LINE_GAME;
    }

    @Override
    public synchronized void checkAuth( Activity activity, final String uid, final CheckApiAuthCallback callback ) {
        // The listener is queued before any flow starts, so it receives the result of this call's
        // flow or of one already running.
        dispatcher.addListener( new LineGameLoginActivity.LoginCallback() {
            @Override
            public void onLoginSuccess( String userKey, String token, Set<String> permissions ) {
                // With no uid to compare, any successful login counts as valid and 300 is reported
                // directly, without the account check in verifyAuth.
                if ( TextUtils.isEmpty( uid ) ) {
                    if ( callback != null ) {
                        callback.isAuthValid( 300, true );
                    }
                } else {
                    // Mind the argument order: the Line user key becomes verifyAuth's uid and the
                    // caller's uid becomes expectedUid.
                    verifyAuth( userKey, token, uid, callback );
                }
            }

            @Override
            public void onLoginError( int code, String message ) {
                notifyAuthInvalid( callback );
            }
        } );
        // Only the first waiter starts the init-and-verify flow. Error 101 covers a failed init, a
        // token the SDK rejects, and a valid token that comes back with an empty access token or
        // user key.
        if ( !dispatcher.isComplete() ) {
            new LineGameLoginActivity.SdkInitializer().initialize2( activity, new LineGameLoginActivity.InitCallback() {
                @Override
                public void onInitResult( boolean isOk ) {
                    Log.d( "line game", "init:" + isOk );
                    if ( !isOk ) {
                        dispatcher.onLoginError( 101, "" );
                        return;
                    }


                    AuthManager.getInstance().verifyToken( new CallBackListener2<Boolean, Error>() {
                        @Override
                        public void onCallback( Boolean valid, Error error ) {
                            if ( valid ) {

                                final String accessToken = AuthManager.getInstance().getAccessToken();
                                final String userKey = AuthManager.getInstance().getUserKey();
                                // Copied into a new HashSet so listeners get their own set rather
                                // than the collection AuthManager returned.
                                final HashSet<String> permissions = new HashSet<>( AuthManager.getInstance().getPermissions() );

                                if ( !TextUtils.isEmpty( accessToken ) && !TextUtils.isEmpty( userKey ) ) {
                                    dispatcher.onLoginSuccess( userKey, accessToken, permissions );
                                } else {
                                    dispatcher.onLoginError( 101, "" );
                                }
                            } else {
                                dispatcher.onLoginError( 101, "" );
                            }
                        }
                    } );
                }
            } );
        }
    }

    private void notifyAuthInvalid( final CheckApiAuthCallback callback ) {
        UiThread.post2( new Runnable() {
            @Override
            public void run() {
                if ( callback != null ) {
                    callback.isAuthValid( 303, false );
                }
            }
        } );
    }

    /**
     * The comparison is posted rather than run inline. It passes with 300 only when the SDK is
     * still authorized, both token and user key are non-empty, and
     * ThirdPartyAuthManager.containsAuthId matches expectedUid against the user key. Otherwise it
     * reports 303 and then signs the Line session out.
     */
    private void verifyAuth( final String uid, final String token, final String expectedUid, final CheckApiAuthCallback callback ) {
        UiThread.post2( new Runnable() {
            @Override
            public void run() {
                if ( AuthManager.getInstance().isAuthorized() ) {
                    if ( !TextUtils.isEmpty( token ) && !TextUtils.isEmpty( uid ) && ThirdPartyAuthManager.containsAuthId( expectedUid, uid ) ) {
                        if ( callback != null ) {
                            callback.isAuthValid( 300, true );
                        }
                        return;
                    }
                    if ( callback != null ) {
                        callback.isAuthValid( 303, false );
                    }
                    AuthManager.getInstance().signOut();
                }
            }
        } );
    }

    @Override
    public synchronized void syncAuth( Activity activity, final String uid, final SyncApiAuthCallback callback ) {
        // An empty uid fails at once with 203 and queues nothing, so it neither starts nor waits
        // on a flow.
        if ( TextUtils.isEmpty( uid ) ) {
            notifyFailure( 203, callback );
        } else {
            dispatcher.addListener( new LineGameLoginActivity.LoginCallback() {
                @Override
                public void onLoginSuccess( String userKey, String token, Set<String> permissions ) {
                    // A successful login is still checked against the requested uid by
                    // TokenVerifyTask before onSuccess is reported.
                    verifyAndNotify( userKey, token, uid, permissions, callback );
                }

                @Override
                public void onLoginError( int code, String message ) {
                    notifyFailure( 204, callback );
                }
            } );
            // Unlike checkAuth, the flow started here is the interactive login with popup forced
            // on.
            if ( !dispatcher.isComplete() ) {
                LineGameLoginActivity.login( activity, true );
            }
        }
    }

    private void verifyAndNotify( String uid, String token, String expectedUid, Set<String> permissions, SyncApiAuthCallback callback ) {
        UiThread.post2( new TokenVerifyTask( this, callback, uid, token, expectedUid, permissions ) );
    }

    private void notifyFailure( final int errCode, final SyncApiAuthCallback callback ) {
        UiThread.post2( new Runnable() {
            @Override
            public void run() {
                if ( callback != null ) {
                    callback.onFailure( errCode );
                }
            }
        } );
    }

    @Override
    public synchronized void startLogin( final Activity activity, boolean popup ) {
        // Passes SDK results and error codes through to the inherited callback unchanged,
        // whichever flow produced them.
        dispatcher.addListener( new LineGameLoginActivity.LoginCallback() {
            @Override
            public void onLoginSuccess( String uid, String token, Set<String> permissions ) {
                callback.onSuccess( uid, token, permissions );
            }

            @Override
            public void onLoginError( int code, String message ) {
                callback.onFailed( code, message );
            }
        } );
        if ( !dispatcher.isComplete() ) {
            LineGameLoginActivity.login( activity, popup );
        }
    }

    @Override
    public synchronized void startSilentLogin( final Activity activity ) {
        dispatcher.addListener( new LineGameLoginActivity.LoginCallback() {
            @Override
            public void onLoginSuccess( String uid, String token, Set<String> permissions ) {
                callback.onSuccess( uid, token, permissions );
            }

            @Override
            public void onLoginError( int code, String message ) {
                callback.onFailed( code, message );
            }
        } );

        // Flow for the first waiter: a cached authorized session wins. A session that is still
        // authorizing fails with -1 instead of starting a second attempt. Otherwise the token is
        // refreshed. Every failure on this path uses -1.
        if ( !dispatcher.isComplete() ) {
            new LineGameLoginActivity.SdkInitializer().initialize2( activity, new LineGameLoginActivity.InitCallback() {
                @Override
                public void onInitResult( boolean isOk ) {
                    LogUtil2.Logger.log( "init:" + isOk );
                    if ( !isOk ) {
                        LineGameLoginProvider.dispatcher.onLoginError( -1, "" );
                        return;
                    }
                    if ( AuthManager.getInstance().isAuthorized() ) {
                        final String accessToken = AuthManager.getInstance().getAccessToken();
                        final String userKey = AuthManager.getInstance().getUserKey();
                        final HashSet<String> permissions = new HashSet<>( AuthManager.getInstance().getPermissions() );
                        LogUtil2.Logger.log( "Line Game:onSuccess, uid:" + userKey );
                        // On this cached path only the access token has to be non-empty.
                        if ( !TextUtils.isEmpty( accessToken ) ) {
                            LineGameLoginProvider.dispatcher.onLoginSuccess( userKey, accessToken, permissions );
                            return;
                        }
                    }
                    if ( AuthManager.getInstance().isAuthorizing() ) {
                        LogUtil2.Logger.log( "Line Game:failed,isAuthorizing" );
                        LineGameLoginProvider.dispatcher.onLoginError( -1, "" );
                        return;
                    }
                    AuthManager.getInstance().refresh( new CallBackListener2<Boolean, Error>() {
                        @Override
                        public void onCallback( Boolean success, Error error ) {
                            if ( success ) {
                                final String accessToken = AuthManager.getInstance().getAccessToken();
                                final String userKey = AuthManager.getInstance().getUserKey();
                                final HashSet<String> permissions = new HashSet<>( AuthManager.getInstance().getPermissions() );
                                LogUtil2.Logger.log( "Line Game:" + success + ", uid:" + userKey );
                                // After a successful refresh, both the token and the user key must
                                // be non-empty; otherwise the result is reported as a -1 error.
                                if ( !TextUtils.isEmpty( accessToken ) && !TextUtils.isEmpty( userKey ) ) {
                                    LineGameLoginProvider.dispatcher.onLoginSuccess( userKey, accessToken, permissions );
                                } else {
                                    LineGameLoginProvider.dispatcher.onLoginError( -1, "" );
                                }
                            } else {
                                LogUtil2.Logger.log( "Line Game:onFailure:" + ( error != null ? error.getMessage() : "unknown" ) );
                                LineGameLoginProvider.dispatcher.onLoginError( -1, "" );
                            }
                        }
                    } );
                }
            } );
        }
    }

    @Override
    public ArrayList<RequestParam> createParams2( String uid, String token ) {
        // line_game_ver=v3.0 is always sent. access_token is added for any non-null token, an
        // empty string included, so a null token yields a one-entry list.
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add( new KeyValueParam( "line_game_ver", "v3.0" ) );
        if ( token != null ) {
            params.add( new KeyValueParam( "access_token", token ) );
        }
        return params;
    }

    /**
     * Fans one login result out to every queued listener, then empties the queue so the next
     * request starts a fresh flow.
     */
    static class LineGameCallbackDispatcher implements LineGameLoginActivity.LoginCallback {
        private List<LineGameLoginActivity.LoginCallback> listeners;

        LineGameCallbackDispatcher() {
            // Copy-on-write, so the for-each loops below iterate over a snapshot and do not throw
            // ConcurrentModificationException if a listener is added while a result is being
            // dispatched.
            listeners = new CopyOnWriteArrayList<>();
        }

        // more than one waiting listener means a login flow is already running
        public boolean isComplete() {
            // Example: the first caller's addListener leaves size 1, so this returns false and
            // that caller starts the flow. A second caller before the result arrives makes size 2,
            // so this returns true and no second flow starts.
            return listeners.size() >= 2;
        }

        public synchronized LineGameCallbackDispatcher addListener( LineGameLoginActivity.LoginCallback listener ) {
            this.listeners.add( listener );
            return this;
        }

        @Override
        public void onLoginSuccess( String uid, String token, Set<String> permissions ) {
            // The user is registered with GrowthyTracker before listeners run; on error, tracking
            // is disabled only after they have been notified.
            GrowthyTracker.getInstance().trackLineUser( uid );
            for ( LineGameLoginActivity.LoginCallback listener : listeners ) {
                listener.onLoginSuccess( uid, token, permissions );
            }
            // Clearing after notification brings size back to 0, so the next addListener again
            // reports not complete and starts a new flow.
            listeners.clear();
        }

        @Override
        public void onLoginError( int code, String message ) {
            for ( LineGameLoginActivity.LoginCallback listener : listeners ) {
                listener.onLoginError( code, message );
            }
            GrowthyTracker.getInstance().disableTrackUser();
            listeners.clear();
        }
    }

}
