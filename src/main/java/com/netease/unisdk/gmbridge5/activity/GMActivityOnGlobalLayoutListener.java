/*
 * Detects the soft keyboard by watching the first child of an activity's content frame. On each
 * layout pass the view tree delivers, possiblyResizeChildOfContent compares the visible height
 * from computeUsableHeight with the last height it recorded. Only when the two differ does it
 * resize that child, call up or down on the KeyboardListener, and request a new layout. The
 * content view must be set before assistActivity is called, and assistActivity keeps no reference
 * to the object it creates.
 */
package com.netease.unisdk.gmbridge5.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.netease.unisdk.gmbridge5.log.NgLog;

public class GMActivityOnGlobalLayoutListener {

    private static final String TAG = "GMActivityOnGlobalLayoutListener";

    /**
     * The constructor casts the content frame and reads its child at index 0, which getChildAt
     * returns as null when there is none, so the content view must already exist.
     */
    public static void assistActivity(Activity activity, GMWebviewActivity.KeyboardListener keyboardListener) {
        new GMActivityOnGlobalLayoutListener(activity, keyboardListener);
    }

    /**
     * Starts at 0, so the first layout pass always counts as a change.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private View mChildOfContent;
    private GMWebviewActivity.KeyboardListener mKeyboardListener;

    private GMActivityOnGlobalLayoutListener(final Activity activity, final GMWebviewActivity.KeyboardListener keyboardListener) {
        mKeyboardListener = keyboardListener;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("LongLogTag")
            public void onGlobalLayout() {
                NgLog.d(TAG, "onGlobalLayout...");
                // Holds the activity's monitor while resizing, so no other code synchronized on
                // the same activity object can run alongside it.
                synchronized (activity) {
                    possiblyResizeChildOfContent(activity);
                }

            }
        });
        // The cast holds because the child's parent is the content FrameLayout, which gives its
        // children FrameLayout.LayoutParams.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    /**
     * Returns false only when the device model is "Mi A2 Lite"; on that model the height is left
     * alone and only the listener is notified.
     */
    private boolean isFocusInputBox(){
        boolean flag = !"Mi A2 Lite".equals(Build.MODEL);
        return flag;
    }

    @SuppressLint("LongLogTag")
    private void possiblyResizeChildOfContent(Activity activity) {
        Log.d(TAG, "Build.MODEL: "+Build.MODEL);
        int usableHeightNow = computeUsableHeight(activity);
        if (usableHeightNow != usableHeightPrevious) {
            // The root view's full height is taken as the height with no keyboard showing.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            // Before KitKat the status bar is removed here, because computeUsableHeight adds it
            // back only from KitKat on, so both heights count it the same way.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Rect rect = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = rect.top;
                usableHeightSansKeyboard -= statusBarHeight;
            }
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;

            // Example: root height 2000 and usable height 1200 give a difference of 800, which is
            // more than 500, so the keyboard counts as up and the child gets height 1200; a usable
            // height of 1950 gives 50, so it counts as down and the height goes back to
            // MATCH_PARENT.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // keyboard probably just became visible
                if( isFocusInputBox() ){
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                }
                mKeyboardListener.up();
            } else {
                // keyboard probably just became hidden
                if( isFocusInputBox() ) {
                    frameLayoutParams.height = -1; // -1 即 MATCH_PARENT
                }
                mKeyboardListener.down();
            }
            mChildOfContent.requestLayout();
            // Recording the height after handling it makes the layout pass triggered by
            // requestLayout, and any later pass at the same height, do nothing.
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Takes the top-to-bottom span of the child's visible frame and, from KitKat on, adds the
     * decor frame's top as the status bar height; example: a frame from 60 to 1260 gives 1200 + 60
     * = 1260.
     */
    private int computeUsableHeight(Activity activity) {
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;

        Rect frame = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(frame);
        int availableHeight = frame.bottom - frame.top;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            availableHeight += statusBarHeight;
        }
        return availableHeight;
    }
}
