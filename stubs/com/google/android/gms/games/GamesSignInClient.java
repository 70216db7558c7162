// Stands in for Play Games Services v2's GamesSignInClient (play-services-games-v2, not served). Sign-in answers with
// the player a test signed in (PlayGames.signIn) or, with none, as a player who declined: not authenticated.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.currentPlayer() != null));
    }

    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    /** the server auth code of the signed-in player, for the game server with that OAuth client id */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        String serverAuthCode = PlayGames.serverAuthCode();
        if (serverAuthCode == null) {
            return Games.signInRequired();
        }
        return Tasks.forResult(serverAuthCode);
    }
}
