/*
 * Shows at most one view from a set of tagged views inside a single container. show first removes
 * whatever view is showing, then adds the view for the given tag if one was registered.
 */
package com.netease.ntunisdk.piclib.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class ViewFuncManager {
    private String currentTag = "";
    private final ViewGroup container;
    private final HashMap<String, View> viewMap = new HashMap<>();

    public ViewFuncManager(ViewGroup container) {
        this.container = container;
    }

    public void addView(String tag, View view) {
        // Putting an existing tag replaces its view, but a view that is already showing stays in
        // the container until dismiss.
        viewMap.put(tag, view);
    }

    private View showingView;

    public void show(String tag) {
        // The old view is removed first, so an unknown tag leaves nothing shown and the current
        // tag set to "".
        dismiss();

        final View view = viewMap.get(tag);
        if (view != null) {
            currentTag = tag;
            showingView = view;
            container.addView(view);
        }
    }

    public void dismiss() {
        if (showingView != null) {
            container.removeView(showingView);
            showingView = null;
        }

        // Reset even when nothing was showing, so getCurrentTag returns "" rather than a stale
        // tag.
        currentTag = "";
    }

    public boolean isShowing() {
        return showingView != null;
    }

    public String getCurrentTag() {
        return currentTag;
    }
}
