// Stands in for Play Games Services v1's AchievementsClient (play-services-games, not served): keeps the player's
// achievement steps and unlocks on the device.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private final Context context;
    private final String playerId;

    AchievementsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.playerId = Games.playerId(account);
    }

    public void increment(String achievementId, int numSteps) {
        if (playerId == null) {
            return;
        }
        SharedPreferences store = Games.store(context);
        String key = "achievement/" + playerId + "/" + achievementId;
        store.edit().putInt(key, store.getInt(key, 0) + numSteps).apply();
    }

    public void unlock(String achievementId) {
        if (playerId == null) {
            return;
        }
        Games.store(context).edit().putBoolean("unlocked/" + playerId + "/" + achievementId, true).apply();
    }

    public Task<Intent> getAchievementsIntent() {
        if (playerId == null) {
            return Games.signInRequired();
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .setPackage("com.google.android.gms")
                .putExtra("com.google.android.gms.games.PLAYER_ID", playerId));
    }
}
