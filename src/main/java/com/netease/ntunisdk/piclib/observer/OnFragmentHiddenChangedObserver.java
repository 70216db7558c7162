/*
 * Callback run when a fragment becomes hidden (true) or shown (false).
 */
package com.netease.ntunisdk.piclib.observer;

public interface OnFragmentHiddenChangedObserver {
    void onHiddenChanged(boolean hidden);

}
