// Stands in for Play Games Services v2's PlayGames (play-services-games-v2, not served). No player is signed in to
// Play Games, unless a test signs one in with signIn(playerId, displayName, serverAuthCode); from then on the clients
// answer with that player and server auth code.
package com.google.android.gms.games;

import android.app.Activity;
import android.net.Uri;

public final class PlayGames {
    private static Player player;
    private static String serverAuthCode;

    private PlayGames() {
    }

    /** the test's own call: a player signed in to Play Games on this device (a null id signs out) */
    public static synchronized void signIn(final String playerId, final String displayName, String authCode) {
        serverAuthCode = authCode;
        if (playerId == null) {
            player = null;
            return;
        }
        player = new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public Uri getIconImageUri() {
                return null;
            }
        };
    }

    static synchronized Player currentPlayer() {
        return player;
    }

    static synchronized String serverAuthCode() {
        return player != null ? serverAuthCode : null;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(currentPlayer());
    }
}
