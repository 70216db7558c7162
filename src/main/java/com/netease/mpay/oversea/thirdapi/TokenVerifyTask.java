/*
 * Runs the uid check behind LineGameLoginProvider.syncAuth after a Line login has succeeded, and
 * does nothing when there is no callback. An empty user key or token signs out and reports 204
 * from the sign-out callback. A user key that ThirdPartyAuthManager.containsAuthId does not match
 * to the expected uid signs out and reports 203. A match passes uid, token and permissions to
 * onSuccess.
 */
package com.netease.mpay.oversea.thirdapi;

import android.text.TextUtils;

import com.linecorp.trident.android.binding.AuthManager;
import com.netease.mpay.oversea.SyncApiAuthCallback;

import java.util.Set;

class TokenVerifyTask implements Runnable {
    final SyncApiAuthCallback callback;
    final String uid;
    final String token;
    final String expectedUid;
    final Set permissions;

    TokenVerifyTask( LineGameLoginProvider loginProvider, SyncApiAuthCallback callback, String uid, String token, String expectedUid, Set permissions ) {
        this.callback = callback;
        this.uid = uid;
        this.token = token;
        this.expectedUid = expectedUid;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        if ( callback != null ) {
            if ( TextUtils.isEmpty( uid ) || TextUtils.isEmpty( token ) ) {
                AuthManager.getInstance().signOut( new SignOutOnMissingTokenCallback( this ) );
            } else if ( !ThirdPartyAuthManager.containsAuthId( expectedUid, uid ) ) {
                AuthManager.getInstance().signOut( new SignOutOnMismatchCallback( this ) );
            } else {
                callback.onSuccess( uid, token, permissions );
            }
        }
    }
}
