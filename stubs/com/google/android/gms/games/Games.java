// Stands in for Play Games Services v1's com.google.android.gms.games.Games (play-services-games, not served): the games
// scope and the clients of a Google account. An account that did not grant a games scope is a player not signed in to games.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Games {
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    private static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(context, account);
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(context, account);
    }

    public static EventsClient getEventsClient(Context context, GoogleSignInAccount account) {
        return new EventsClient(context, account);
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(context, account);
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient(context, account);
    }

    /** the games player id of an account, or null when it is not signed in to games */
    static String playerId(GoogleSignInAccount account) {
        if (account == null || account.getId() == null) {
            return null;
        }
        if (!account.getGrantedScopes().contains(SCOPE_GAMES) && !account.getGrantedScopes().contains(SCOPE_GAMES_LITE)) {
            return null;
        }
        return account.getId();
    }

    /** the player's games data (scores, steps, events) this device keeps */
    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
    }

    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
