// Stands in for Play Games Services v1's LeaderboardsClient (play-services-games, not served): keeps the player's best
// score per leaderboard on the device; the leaderboard screen's intent names the board, the player and that score.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final Context context;
    private final String playerId;

    LeaderboardsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.playerId = Games.playerId(account);
    }

    /** fire and forget, as in Play Games: dropped for a player not signed in */
    public void submitScore(String leaderboardId, long score) {
        if (playerId == null) {
            return;
        }
        SharedPreferences store = Games.store(context);
        String key = "leaderboard/" + playerId + "/" + leaderboardId;
        if (!store.contains(key) || store.getLong(key, 0L) < score) {
            store.edit().putLong(key, score).apply();
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (playerId == null) {
            return Games.signInRequired();
        }
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .setPackage("com.google.android.gms")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId)
                .putExtra("com.google.android.gms.games.PLAYER_ID", playerId);
        String key = "leaderboard/" + playerId + "/" + leaderboardId;
        SharedPreferences store = Games.store(context);
        if (store.contains(key)) {
            intent.putExtra("com.google.android.gms.games.SCORE", store.getLong(key, 0L));
        }
        return Tasks.forResult(intent);
    }
}
