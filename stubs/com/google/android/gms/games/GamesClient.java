// Stands in for Play Games Services v1's GamesClient (play-services-games, not served): the games connection of a
// Google account; the stand-in shows no pop-ups, so it holds only the player.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GamesClient {
    private final String playerId;

    GamesClient(Context context, GoogleSignInAccount account) {
        this.playerId = Games.playerId(account);
    }
}
