// Stands in for Play Games Services v1's FriendsResolutionRequiredException (play-services-games, not served): the
// player must consent to share friends; getResolution() is the consent screen.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class FriendsResolutionRequiredException extends ResolvableApiException {
    public FriendsResolutionRequiredException(Status status) {
        super(status);
    }
}
