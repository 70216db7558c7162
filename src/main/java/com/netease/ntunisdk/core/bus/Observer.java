package com.netease.ntunisdk.core.bus;

/** receives the events posted to EventBus under the name it registered for, on the main thread */
public interface Observer {

    void onEvent(Object data);
}
