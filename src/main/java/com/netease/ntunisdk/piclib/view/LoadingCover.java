/*
 * Shows a full-size cover view over a parent ViewGroup. The cover is inflated once, on first use,
 * and then added or removed. isShowing makes repeated show or dismiss calls do nothing.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.ntunisdk.piclib.utils.ResUtil;

public class LoadingCover {
    private final ViewGroup mParent;
    private final Context mContext;
    private boolean isShowing;
    private View coverView;

    public LoadingCover(Context context, ViewGroup parent) {
        this.mContext = context;
        this.mParent = parent;
    }

    private View getCoverView() {
        if (coverView == null) {
            int viewId = ResUtil.getLayoutId(mContext, "view_activity_cover");
            // Passing the parent with attach false gives the inflater a parent for layout params
            // without adding the view; the line below then replaces those params with MATCH_PARENT
            // for both width and height.
            coverView = LayoutInflater.from(mContext).inflate(viewId, mParent, false);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            coverView.setLayoutParams(layoutParams);
        }
        return coverView;
    }

    public void show() {
        if (isShowing) {
            return;
        }

        View coverView = getCoverView();
        mParent.addView(coverView);
        isShowing = true;
    }

    public void dismiss() {
        if (!isShowing) {
            return;
        }

        // coverView is non-null here, because isShowing only becomes true after show has created
        // it.
        mParent.removeView(coverView);
        isShowing = false;
    }
}
