/*
 * START-type event; ServerCommunicater and GrowthyOnlineManager subscribe to it.
 */
package com.linecorp.common.android.growthy;

class GrowthyStartEvent extends GrowthyEvent {
    GrowthyStartEvent() {
        super(Type.START);
    }
}
