/*
 * Signs in with the Line Login SDK and reports the access token and Line user id through the
 * inherited callback. With popup, startLogin first tries to reuse a cached session from a
 * LineApiClient. Otherwise it launches the SDK's login activity under request code 91, and the
 * outcome arrives in onActivityResult. startSilentLogin only reads the cached session. Paths end
 * in handleToken or a direct onFailed, and createParams2 turns the token into request parameters.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class LineLoginProvider extends AbstractThirdApi {
    /**
     * Common exit for paths that obtained a token: an empty or null token becomes -3 "Token is
     * null", and permissions are always reported as an empty set.
     */
    private void handleToken( String uid, String token ) {
        if ( !TextUtils.isEmpty( token ) ) {
            callback.onSuccess( uid, token, new HashSet<String>() );
        } else {
            callback.onFailed( -3, "Token is null" );
        }
    }

    @Override
    public void startLogin( Activity activity, boolean popup ) {
        if ( popup ) {
            LineApiClient client = new LineApiClientBuilder( activity.getApplicationContext(), PlatformSupport.getLineChannelId( activity ) ).build();

            // Any exception from the cached-session lookup, such as null response data, is
            // swallowed and execution continues to the interactive login below.
            try {
                String userId = null;
                if ( client.getProfile() != null && client.getProfile().getResponseData() != null ) {
                    userId = client.getProfile().getResponseData().getUserId();
                }
                String accessToken = client.getCurrentAccessToken().getResponseData().getTokenString();
                if ( !TextUtils.isEmpty( accessToken ) ) {
                    LogUtil2.Logger.log( "uid=" + userId );
                    handleToken( userId, accessToken );
                    return;
                } else {
                    callback.onFailed( -3, "Token is null" );
                }
            } catch ( Exception ignored ) {
            }
        }

        try {
            // Requests only the PROFILE scope. The activity starts with request code 91, which
            // onActivityResult must match. A failure while building or starting the intent becomes
            // -4 with the exception message.
            LineAuthenticationParams params = new LineAuthenticationParams.Builder().scopes( Arrays.asList( Scope.PROFILE ) ).build();
            Intent intent = LineLoginApi.getLoginIntent(
                    activity,
                    PlatformSupport.getLineChannelId( activity ),
                    params
            );
            activity.startActivityForResult( intent, 91 );
        } catch ( Exception e ) {
            callback.onFailed( -4, e.getMessage() );
        }
    }

    @Override
    public LoginType getChannel() {
        return LoginType.LINE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == 91 ) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent( data );
            // A null result, any response code other than SUCCESS, or an exception while reading
            // the credential reports -2. A missing profile only leaves uid null.
            if (  result != null && result.getResponseCode() == LineApiResponseCode.SUCCESS ) {
                try {
                    String accessToken = result.getLineCredential().getAccessToken().getTokenString();
                    String uid = result.getLineProfile() != null ? result.getLineProfile().getUserId() : null;
                    handleToken( uid, accessToken );
                }catch ( Exception ignored ) {
                    callback.onFailed( -2, null );
                }
            } else {
                callback.onFailed( -2, null );
            }
        }
    }

    @Override
    public void startSilentLogin( Activity activity ) {
        LineApiClient client = new LineApiClientBuilder( activity.getApplicationContext(), PlatformSupport.getLineChannelId( activity ) ).build();
        // Reads only the cached session and never opens UI; any exception, such as null response
        // data, reports -2.
        try {
            if (client != null) {
                String userId = null;
                if ( client.getProfile() != null && client.getProfile().getResponseData() != null ) {
                    userId = client.getProfile().getResponseData().getUserId();
                }
                String accessToken = client.getCurrentAccessToken().getResponseData().getTokenString();
                handleToken( userId, accessToken );
            } else {
                callback.onFailed( -2, null );
            }
        } catch ( Exception ignored ) {
            callback.onFailed( -2, null );
        }
    }

    @Override
    public ArrayList<RequestParam> createParams2( String uid, String token ) {
        ArrayList<RequestParam> params = new ArrayList<>();
        // line_ver=v2.1 is always sent; access_token is added for any non-null token.
        params.add( new KeyValueParam( "line_ver", "v2.1" ) );

        if ( token != null ) {
            params.add( new KeyValueParam( "access_token", token ) );
        }
        return params;
    }
}
