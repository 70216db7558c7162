/*
 * Shrinks the activity's root content child to the visible window height while the soft keyboard
 * is open in a full-screen window, and restores its height afterwards. attach registers a
 * global-layout listener that compares each new visible display-frame height with the height last
 * applied. release restores the captured layout height and unregisters that listener. Nothing is
 * set up unless the window carries the fullscreen flag and the content frame has a child. In that
 * case release does nothing beyond logging, because both heights stay 0 and the listener stays
 * null.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.netease.mpay.oversea.widget.LogUtil2;

public class SoftInputResizer {
    private View contentView;
    private LayoutChangeListener listener;
    private FrameLayout.LayoutParams contentParams;
    /**
     * Layout-param height captured at attach. It may be a constant such as MATCH_PARENT rather
     * than pixels, and it is written back when the keyboard hides and on release.
     */
    private int originalHeight;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Height last applied, not the raw frame height. After a change it holds contentParams.height,
     * so restoring the original makes it equal originalHeight.
     */
    private int visibleHeight;
    private boolean isLandscape;

    public interface LayoutChangeListener {
        void onLayoutChanged(boolean changeHeight);
    }

    private SoftInputResizer(Activity activity, LayoutChangeListener listener) {
        isLandscape = false;
        if (!isFullScreen(activity)) {
            return;
        }

        LogUtil2.Logger.log("enter");
        // Read once here and used only by restoreContentHeight to choose how to relayout.
        isLandscape= activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        if(null == contentView) return;
        this.listener = listener;
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // The cast relies on the child sitting in the android.R.id.content FrameLayout.
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        originalHeight = contentParams.height;
        visibleHeight = getVisibleHeight();
    }

    private void possiblyResizeChildOfContent(){
        LogUtil2.Logger.log("possiblyResizeChildOfContent Enter");
        int visibleHeight = getVisibleHeight();
        // A layout pass with no change in visible height is ignored.
        if (visibleHeight != this.visibleHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = Math.abs(visibleHeight - this.visibleHeight);
            // Example: root 2000 gives a threshold of 500, so a drop from 2000 to 1200 (difference
            // 800) applies 1200. A smaller change applies the new height unless it equals the full
            // root height, which restores originalHeight.
            if (heightDifference > (screenHeight / 4)) {
                contentParams.height = visibleHeight;
            } else {
                if (visibleHeight!=screenHeight) {
                    contentParams.height = visibleHeight;
                } else {
                    // keyboard probably just became hidden
                    contentParams.height = originalHeight;
                }
            }
            LogUtil2.Logger.log("screenHeight:" + screenHeight + "\nheightDifference="
                    + heightDifference + "\nview Height:" + contentParams.height);
            contentView.requestLayout();
            // The listener gets true whenever the applied height differs from the captured
            // original.
            this.visibleHeight = contentParams.height;
            if (this.listener != null) {
                this.listener.onLayoutChanged(this.visibleHeight != originalHeight);
            }
        }
    }

    private void removeLayoutListener() {
        if (this.globalLayoutListener != null) {
            // The removal method was renamed at API 16. The older path checks isAlive because a
            // dead observer throws on use.
            if (Build.VERSION.SDK_INT >= 16) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                if (contentView.getViewTreeObserver().isAlive()) {
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
                }
            }
            globalLayoutListener = null;
        }
    }

    private void restoreContentHeight() {
        // Returns early when the height was never changed.
        if (visibleHeight==originalHeight) {
            return;
        }
        contentParams.height = originalHeight;

        if (isLandscape) {
            contentView.requestLayout();
        } else {
            // In portrait the view is hidden and shown again around the relayout. In landscape it
            // only relayouts.
            contentView.setVisibility(View.INVISIBLE);
            contentView.requestLayout();
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void release() {
        LogUtil2.Logger.log("onDestroy");
        // Any exception while restoring is swallowed so the listener is still removed.
        try {
            restoreContentHeight();
        } catch (Exception e) {
        }
        removeLayoutListener();
    }

    public static SoftInputResizer attach(Activity activity, LayoutChangeListener listener) {
        return new SoftInputResizer(activity, listener);
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // Height of the window's visible display frame, which excludes the area covered by the
        // soft keyboard.
        return r.bottom - r.top;
    }

    private boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }
}
