// Stands in for Login with Amazon's AuthorizationManager (not served). No customer has authorized the app: getToken
// answers with no token and an authorize request is cancelled. A test authorizes a customer with
// signIn(userId, accessToken); from then on both answer with that customer and token.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public final class AuthorizationManager {
    private static String userId;
    private static String accessToken;

    private AuthorizationManager() {
    }

    /** the test's own call: a customer who authorized the app */
    public static synchronized void signIn(String customerId, String token) {
        userId = customerId;
        accessToken = token;
    }

    private static synchronized AuthorizeResult currentResult() {
        return new AuthorizeResult(accessToken, accessToken == null ? null : new User(userId));
    }

    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(currentResult());
    }

    /** there is no sign-in screen: the request context's listeners get the answer at once */
    public static void authorize(AuthorizeRequest request) {
        AuthorizeResult result = currentResult();
        for (AuthorizeListener listener : request.requestContext.getListeners()) {
            if (result.getAccessToken() != null) {
                listener.onSuccess(result);
            } else {
                listener.onCancel(new AuthCancellation("the customer did not sign in"));
            }
        }
    }
}
