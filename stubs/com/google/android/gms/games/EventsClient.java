// Stands in for Play Games Services v1's EventsClient (play-services-games, not served): counts the player's events
// on the device.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class EventsClient {
    private final Context context;
    private final String playerId;

    EventsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.playerId = Games.playerId(account);
    }

    public void increment(String eventId, int incrementAmount) {
        if (playerId == null) {
            return;
        }
        SharedPreferences store = Games.store(context);
        String key = "event/" + playerId + "/" + eventId;
        store.edit().putLong(key, store.getLong(key, 0L) + incrementAmount).apply();
    }
}
