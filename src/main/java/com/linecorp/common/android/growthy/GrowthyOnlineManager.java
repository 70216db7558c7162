package com.linecorp.common.android.growthy;

import com.squareup.otto.Subscribe;

// follows the session on the event bus: online from START to STOP
class GrowthyOnlineManager {
    private static final String TAG = "GrowthyOnlineManager";

    @Subscribe
    public void onStart(GrowthyStartEvent event) {
        GLog.d(TAG, "online");
    }

    @Subscribe
    public void onStop(GrowthyStopEvent event) {
        GLog.d(TAG, "offline");
    }
}
