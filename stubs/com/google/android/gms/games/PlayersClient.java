// Stands in for Play Games Services v1's PlayersClient (play-services-games, not served): the stand-in knows no
// friends of a player, so a signed-in player's friend list is empty. Through v2 (PlayGames.getPlayersClient) it also
// knows the current player, the one a test signed in (PlayGames.signIn).
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class PlayersClient {
    private final String playerId;
    private final Player currentPlayer;

    PlayersClient(Context context, GoogleSignInAccount account) {
        this.playerId = Games.playerId(account);
        this.currentPlayer = null;
    }

    PlayersClient(Player currentPlayer) {
        this.playerId = currentPlayer != null ? currentPlayer.getPlayerId() : null;
        this.currentPlayer = currentPlayer;
    }

    public Task<Player> getCurrentPlayer() {
        if (currentPlayer == null) {
            return Games.signInRequired();
        }
        return Tasks.forResult(currentPlayer);
    }

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        if (playerId == null) {
            return Games.signInRequired();
        }
        return Tasks.forResult(new AnnotatedData<PlayerBuffer>(new PlayerBuffer(new ArrayList<Player>())));
    }

    public Task<Intent> getCompareProfileIntent(String otherPlayerId) {
        if (playerId == null) {
            return Games.signInRequired();
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_PROFILE")
                .setPackage("com.google.android.gms")
                .putExtra("com.google.android.gms.games.PLAYER_ID", playerId)
                .putExtra("com.google.android.gms.games.OTHER_PLAYER_ID", otherPlayerId));
    }
}
