/*
 * Base event that carries a type and the wall-clock time in milliseconds, taken when the event
 * object is created.
 */
package com.linecorp.common.android.growthy;

abstract class GrowthyEvent {
    enum Type {
        START, STOP, PURCHASE
    }

    private final Type mType;
    private final long mTime;

    GrowthyEvent(Type type) {
        mType = type;
        mTime = System.currentTimeMillis();
    }

    Type getType() {
        return mType;
    }

    long getTime() {
        return mTime;
    }
}
