/*
 * Relays this fragment's hidden-state changes to each registered observer in the order they were
 * added, and reports hidden as true on destruction.
 */
package com.netease.ntunisdk.piclib.fragment;

import androidx.fragment.app.Fragment;

import com.netease.ntunisdk.piclib.observer.OnFragmentHiddenChangedObserver;

import java.util.LinkedList;
import java.util.List;

public class HiddenStateChangedFragment extends Fragment {
    private final List<OnFragmentHiddenChangedObserver> listeners = new LinkedList<>();


    public void addObserver(OnFragmentHiddenChangedObserver listener) {
        listeners.add(listener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        stateChanged(hidden);
    }

    /**
     * Observers hear the hidden report before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        stateChanged(true);
        super.onDestroy();
    }

    private void stateChanged(boolean isHidden) {
        for (OnFragmentHiddenChangedObserver listener : listeners) {
            listener.onHiddenChanged(isHidden);
        }
    }

}
