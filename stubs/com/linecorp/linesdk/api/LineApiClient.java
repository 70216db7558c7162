// Stands in for LINE SDK's LineApiClient (not served): reads the user signed in to LINE on this device (see
// LineLoginApi.signIn); with none, the answers carry no data.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClient {
    private final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Reads local state only; LINE SDK fetches the profile from LINE's server.
     */
    public LineApiResponse<LineProfile> getProfile() {
        String userId = LineLoginApi.signedInUserId();
        if (userId == null) {
            return new LineApiResponse<LineProfile>(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null);
        }
        return new LineApiResponse<LineProfile>(LineApiResponseCode.SUCCESS, new LineProfile(userId));
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        String token = LineLoginApi.signedInAccessToken();
        if (token == null) {
            return new LineApiResponse<LineAccessToken>(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null);
        }
        return new LineApiResponse<LineAccessToken>(LineApiResponseCode.SUCCESS, new LineAccessToken(token));
    }
}
