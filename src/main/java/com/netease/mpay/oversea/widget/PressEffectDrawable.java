/*
 * Wraps one drawable as a single layer and tints it with a translucent black SRC_ATOP filter while
 * the state set holds pressed or selected. The filter is removed when neither state is present.
 */
package com.netease.mpay.oversea.widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Wraps a background and darkens it while the view is pressed or selected (for systems without ripples).
 */
public class PressEffectDrawable extends LayerDrawable {
    /**
     * Black at alpha 0x44 (68 of 255), which darkens the content by about 27%.
     */
    private static final int PRESSED_COLOR = 0x44000000;
    private boolean pressed = false;

    public PressEffectDrawable(Drawable content) {
        super(new Drawable[]{content});
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean isPressed = false;
        if (states != null) {
            for (int state : states) {
                if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected) {
                    isPressed = true;
                    break;
                }
            }
        }
        // The parent runs first so the layer still receives the state. Going from [pressed] to []
        // clears the filter, redraws, and reports a change.
        boolean changed = super.onStateChange(states);
        if (isPressed != pressed) {
            pressed = isPressed;
            setColorFilter(pressed ? new PorterDuffColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP) : null);
            invalidateSelf();
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so views pass state changes to it even when the wrapped drawable
        // ignores them.
        return true;
    }
}
