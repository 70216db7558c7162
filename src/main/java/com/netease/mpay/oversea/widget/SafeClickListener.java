package com.netease.mpay.oversea.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores repeated clicks within a short interval (double taps, taps while a page changes).
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        synchronized (SafeClickListener.class) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastClickTime < MIN_INTERVAL && now >= lastClickTime) {
                return;
            }
            lastClickTime = now;
        }
        onSafeClick(v);
    }

    protected abstract void onSafeClick(View v);

    public View.OnClickListener toClickListener() {
        return this;
    }
}
