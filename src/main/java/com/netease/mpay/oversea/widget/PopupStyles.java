/*
 * Builds a color provider for link highlighting that ignores the text and returns the popup
 * highlight color resource, or null when the lookup throws.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;

import com.netease.mpay.oversea.R;

public class PopupStyles {
    public static LinkSpanBuilder.ColorProvider createHighlightStyle(final Activity activity) {
        return new LinkSpanBuilder.ColorProvider() {
            @Override
            public Integer getColor(String text) {
                try {
                    int color = activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_highlight);
                    return color;
                }catch (Exception e){
                    return null;
                }
            }
        };
    }
}
