/*
 * Signs a user in through Login with Amazon and reports the user id and access token to the
 * inherited callback. startLogin creates a RequestContext for the activity, clears and registers
 * one reused listener, then calls authorize. When the auto flag is true, authorize asks for a
 * cached token through AuthorizationManager.getToken. Otherwise it starts an interactive
 * AuthorizeRequest, whose outcome arrives at the registered listener. The host must forward
 * onResume to the request context, and createParams2 turns the token into the access_token request
 * parameter.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AmazonApi extends AbstractThirdApi {
    /**
     * Rebuilt on every startLogin and kept for onResume; null until the first interactive login.
     */
    private RequestContext requestContext;
    /**
     * Created once and reused across attempts, so its done flag must be cleared before each new
     * attempt.
     */
    private AmazonAuthListener authListener;
    @Override
    public void startLogin(Activity activity,boolean auto) {
        // A new context is made for each call because it is bound to the activity passed in, while
        // the listener below is kept and re-registered on it.
        requestContext = RequestContext.create(activity);
        if(authListener==null){
            authListener = new AmazonAuthListener();
            // Clearing done before registering lets the first result of this attempt through, even
            // if an earlier attempt already reported.
            authListener.reset();
            requestContext.registerListener(authListener);
        }else {
            authListener.reset();
            requestContext.registerListener(authListener);
        }
        authorize(activity, auto);
    }

    @Override
    public void startSilentLogin(Activity activity) {
        // Works the same as the silent branch of authorize but always uses getToken and never
        // touches requestContext or the listener.
        AuthorizationManager.getToken(activity, buildScopes(), new Listener<AuthorizeResult, AuthError>() {
            @Override
            public synchronized void onSuccess(AuthorizeResult authorizeResult) {
                if (authorizeResult != null && !TextUtils.isEmpty(authorizeResult.getAccessToken())) {
                    final String accessToken = authorizeResult.getAccessToken();
                    final String amazonId = authorizeResult.getUser() != null ? authorizeResult.getUser().getUserId() : null;
                    HashSet<String> scopes = new HashSet<String>();
                    // Scopes are reported as an empty set, not the scopes that were requested.
                    callback.onSuccess(amazonId,accessToken,scopes);
                } else {
                    // A null result or an empty token gives -3 with no reason, while the
                    // interactive path gives "token is null".
                    callback.onFailed(-3,null);
                }
            }

            @Override
            public synchronized void onError(AuthError authError) {
                // -2 stands in when the error or its type is missing; otherwise the SDK's error
                // type value is passed through.
                int code = authError != null && authError.getType() != null ? authError.getType().value() : -2;
                String reason = authError != null ? authError.getMessage() : null;
                callback.onFailed(code,reason);
            }
        });
    }

    @Override
    public void onResume() {
        if (requestContext != null) {
            requestContext.onResume();
        }
    }

    @Override
    public boolean cancel() {
        // Reports a cancel directly without resetting the listener and without stopping any SDK
        // request, and always returns true.
        callback.onCancel();
        return true;
    }

    @Override
    public LoginType getChannel() {
        return LoginType.AMAZON;
    }

    @Override
    public ArrayList<RequestParam> createParams2(String extra,String token) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();

        if (token != null) {
            params.add(new KeyValueParam("access_token", token));
        }

        return params;
    }

    /**
     * Called only from the listener's onSuccess, under its done guard, so it runs at most once per
     * attempt.
     */
    private void handleResult(AuthorizeResult authorizeResult) {
        if (authorizeResult != null && !TextUtils.isEmpty(authorizeResult.getAccessToken())) {
            final String accessToken = authorizeResult.getAccessToken();
            final String amazonId = authorizeResult.getUser() != null ? authorizeResult.getUser().getUserId() : null;
            HashSet<String> scopes = new HashSet<String>();
            callback.onSuccess(amazonId,accessToken,scopes);
        } else {
            callback.onFailed(-3,"token is null");
        }
    }

    // Reports only the first result of each authorize attempt.
    private class AmazonAuthListener extends AuthorizeListener {
        /**
         * Set after the first cancel, error or success and cleared only by reset, so later
         * callbacks for the same attempt are only logged.
         */
        private boolean done = false;

        public synchronized void reset() {
            done = false;
        }

        @Override
        public synchronized void onCancel(AuthCancellation authCancellation) {
            Logger.log("amazon service: authorize cancel");
            if (!done) {
                callback.onCancel();
                done = true;
            }
        }

        @Override
        public synchronized void onError(AuthError authError) {
            Logger.log("amazon service: authorize error : " + (authError != null ? authError.getMessage() : ""));
            if (!done) {
                int code = authError != null && authError.getType() != null ? authError.getType().value() : -2;
                String reason = authError != null ? authError.getMessage() : null;
                callback.onFailed(code,reason);
                done = true;
            }
        }

        @Override
        public synchronized void onSuccess(AuthorizeResult authorizeResult) {
            Logger.log("amazon service: authorize succeed");
            if (!done) {
                handleResult(authorizeResult);
                done = true;
            }
        }
    }

    /**
     * The silent flag carries startLogin's auto argument.
     */
    private void authorize(Activity activity, boolean silent) {
        final Scope[] scopes = buildScopes();

        if (silent) {
            AuthorizationManager.getToken(activity, scopes, new Listener<AuthorizeResult, AuthError>() {
                @Override
                public synchronized void onSuccess(AuthorizeResult authorizeResult) {
                    if (authorizeResult != null && !TextUtils.isEmpty(authorizeResult.getAccessToken())) {
                        final String accessToken = authorizeResult.getAccessToken();
                        final String amazonId = authorizeResult.getUser() != null ? authorizeResult.getUser().getUserId() : null;
                        HashSet<String> scopes = new HashSet<String>();
                        callback.onSuccess(amazonId,accessToken,scopes);
                    } else {
                        callback.onFailed(-3,null);
                    }
                }

                @Override
                public synchronized void onError(AuthError authError) {
                    int code = authError != null && authError.getType() != null ? authError.getType().value() : -2;
                    String reason = authError != null ? authError.getMessage() : null;
                    callback.onFailed(code,reason);
                }
            });
        } else {
            Logger.log("amazon service: authorize");

            // No listener is passed here: the result goes to the AmazonAuthListener registered on
            // requestContext in startLogin.
            AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
                    .addScopes(scopes)
                    .build());
        }
    }

    /**
     * Maps the configured scope names for Amazon to SDK scopes in a fixed order (profile, user id,
     * postal code), whatever their order in the list, and drops names it does not recognise. For
     * example, ["postal_code", "email"] gives only the postal-code scope, and ["email"] gives
     * none, so the fallback applies.
     */
    private Scope[] buildScopes() {

        List<Scope> scopeList = new ArrayList<Scope>();
        ArrayList<String> scopes = SdkContext.getSessionState().getScopes(LoginType.AMAZON);
        if(scopes != null && !scopes.isEmpty()) {
            if(scopes.contains("profile")){
                scopeList.add(ProfileScope.profile());
            }
            if(scopes.contains("profile:user_id")){
                scopeList.add(ProfileScope.userId());
            }
            if(scopes.contains("postal_code")){
                scopeList.add(ProfileScope.postalCode());
            }
        }
        // A null, empty or wholly unrecognised list falls back to the profile scope alone, so the
        // SDK never gets an empty scope array.
        if(scopeList.size() < 1) {
            return new Scope[] {ProfileScope.profile()};
        }
        return scopeList.toArray(new Scope[scopeList.size()]);
    }
}
