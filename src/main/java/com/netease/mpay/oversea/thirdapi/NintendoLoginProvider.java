/*
 * Signs in with a Nintendo account through the shared LoginActivity launcher, which returns a
 * login code instead of a user id. That code is passed on as the token with a null uid.
 * createParams2 then sends it to the server as login_code, alongside the Nintendo account type.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.thirdapi.login.LoginActivity;
import com.netease.mpay.oversea.thirdapi.login.LoginCallback;

import java.util.ArrayList;
import java.util.HashSet;

public final class NintendoLoginProvider extends AbstractThirdApi {

    /**
     * Game id from SdkContext, read once at construction and passed to the launcher as the client
     * id.
     */
    private String clientId;

    public NintendoLoginProvider() {
        clientId = SdkContext.getInstance().getGameId();
    }

    @Override
    public void startLogin( Activity activity, boolean popup ) {
        // A null or finishing activity fails with -4 without launching anything.
        if ( activity == null || activity.isFinishing() ) {
            callback.onFailed( -4, "" );
        } else {
            new LoginActivity.Launcher().login( activity, clientId, LoginType.NINTENDO, new LoginCallback() {
                @Override
                public void onFailed( String detail ) {
                    callback.onFailed( -2, detail );
                }

                @Override
                public void onSuccess( String token ) {
                    final String uid = null;
                    final String accessToken = token;
                    // An empty code fails with -3; launcher failures map to -2 and keep their
                    // detail.
                    if ( TextUtils.isEmpty( accessToken ) ) {
                        callback.onFailed( -3, "Token is null" );
                    } else {
                        callback.onSuccess( uid, accessToken, new HashSet<String>() );
                    }
                }
            } );
        }
    }

    @Override
    public LoginType getChannel() {
        return LoginType.NINTENDO;
    }

    @Override
    public void startSilentLogin( Activity activity ) {
        // Reports success at once with no uid, token or permissions, so no stored session is
        // checked.
        callback.onSuccess( null, null, null );
    }

    @Override
    public ArrayList<RequestParam> createParams2( String uid, String token ) {
        ArrayList<RequestParam> params = new ArrayList<>();
        // Unlike the Line providers, an empty token is skipped as well as a null one. account_type
        // is always added as a string.
        if ( !TextUtils.isEmpty( token ) ) {
            params.add( new KeyValueParam( "login_code", token ) );
        }
        params.add( new KeyValueParam( "account_type", "" + LoginType.NINTENDO.getCode() ) );
        return params;
    }
}
