// Stands in for Play Games Services v1's Player (play-services-games, not served).
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getPlayerId();

    String getDisplayName();

    Uri getIconImageUri();
}
