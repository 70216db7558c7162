package com.netease.ntunisdk.gamemode;

public final class R {

    private R() {

    }
}
