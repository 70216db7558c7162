/*
 * Sign-out callback that TokenVerifyTask uses when the user key or token is empty; whatever the
 * sign-out outcome, it reports failure 204.
 */
package com.netease.mpay.oversea.thirdapi;

import com.linecorp.trident.android.binding.CallBackListener2;
import com.linecorp.trident.android.binding.Error;

class SignOutOnMissingTokenCallback implements CallBackListener2<Boolean, Error> {
    final TokenVerifyTask task;
    SignOutOnMissingTokenCallback( TokenVerifyTask task ) {
        this.task = task;
    }

    @Override
    public void onCallback( Boolean aBoolean, Error error ) {
        task.callback.onFailure( 204 );
    }
}
