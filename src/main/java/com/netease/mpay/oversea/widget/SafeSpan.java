package com.netease.mpay.oversea.widget;

import android.os.SystemClock;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable link in a text that ignores repeated clicks within a short interval.
 */
public abstract class SafeSpan extends ClickableSpan {
    private static final long MIN_INTERVAL = 500;
    private long lastClickTime = 0;

    @Override
    public void onClick(View widget) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL && now >= lastClickTime) {
            return;
        }
        lastClickTime = now;
        onSpanClick(widget);
    }

    public abstract void onSpanClick(View view);
}
