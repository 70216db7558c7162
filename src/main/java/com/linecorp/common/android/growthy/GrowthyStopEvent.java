/*
 * STOP-type event; ServerCommunicater answers it with a play_time log when allowed.
 */
package com.linecorp.common.android.growthy;

class GrowthyStopEvent extends GrowthyEvent {
    GrowthyStopEvent() {
        super(Type.STOP);
    }
}
