package com.netease.ntunisdk.gamemode;

import android.app.GameManager;
import android.content.Context;
import android.os.Build;

/** The game mode the player picked for this game in the system's game dashboard (Android 12+). */
public class GameModeUtil {

    public static class Unit {
        public int mode;
        public String text;

        Unit(int mode, String text) {
            this.mode = mode;
            this.text = text;
        }
    }

    /** @return null where the system has no game modes */
    public static Unit getGameMode(Context context) {
        if (context == null || Build.VERSION.SDK_INT < 31) {
            return null;
        }
        GameManager gm = (GameManager) context.getSystemService(Context.GAME_SERVICE);
        if (gm == null) {
            return null;
        }
        int mode = gm.getGameMode();
        switch (mode) {
            case GameManager.GAME_MODE_STANDARD:
                return new Unit(mode, "STANDARD");
            case GameManager.GAME_MODE_PERFORMANCE:
                return new Unit(mode, "PERFORMANCE");
            case GameManager.GAME_MODE_BATTERY:
                return new Unit(mode, "BATTERY");
            case 4: // GameManager.GAME_MODE_CUSTOM, Android 14
                return new Unit(mode, "CUSTOM");
            default:
                return new Unit(GameManager.GAME_MODE_UNSUPPORTED, "UNSUPPORTED");
        }
    }
}
