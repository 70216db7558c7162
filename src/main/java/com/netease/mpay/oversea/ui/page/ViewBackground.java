/*
 * Works out, for one page, whether its view gets a background and where that background comes
 * from. The constructor looks for a drawable named by the prefix plus the page key, records the
 * page's three state icons, and sets the flags that applyTo reads later. applyTo then uses either
 * the found drawable resource or a state drawable built from those icons. If that state drawable
 * cannot be built, it falls back to a fixed tab drawable.
 */
package com.netease.mpay.oversea.ui.page;

import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.widget.ViewUtil;

public class ViewBackground {
    public final String resourcePrefix;
    public boolean hasBackground;
    /**
     * Stays -1 unless a drawable resource matching the page key is found.
     */
    public int backgroundResId = -1;
    String normalTheme;
    String pressedTheme;
    String selectedTheme;
    boolean useDynamicBackground = false;

    public void applyTo(View view, int width, int height) {
        if (useDynamicBackground) {
            // The state drawable is built from the three icon values recorded by the constructor,
            // so it covers normal, pressed and selected.
            final StateListDrawable drawable = ViewUtil.loadStateDrawable(view.getContext(), normalTheme, pressedTheme, selectedTheme, height, width);
            if (drawable != null) {
                // setBackground exists from API 16 on. Older devices use the older
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(drawable);
                } else {
                    view.setBackgroundDrawable(drawable);
                }
            } else {
                view.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__usercenter_tab_dynamic));
            }
        } else {
            view.setBackgroundResource(backgroundResId);
        }
    }

    /**
     * pageInfo must be non-null, because its icon fields are read right after resolveBackground,
     * which itself tolerates null.
     */
    public ViewBackground(String resourcePrefix, PageInfo pageInfo) {
        this.resourcePrefix = resourcePrefix;
        //取资源背景
        hasBackground = resolveBackground(pageInfo);
        //取动态背景
        normalTheme = pageInfo.icon;
        pressedTheme = pageInfo.iconPressed;
        // The selected state draws from the page's iconDisabled value.
        selectedTheme = pageInfo.iconDisabled;
    }

    /**
     * Precedence: a named drawable resource wins. Otherwise forceShow selects the dynamic
     * background. Without forceShow, the page gets no background when a skin is applied and the
     * dynamic background when none is. A null page or key means no background.
     */
    private boolean resolveBackground(PageInfo page) {
        if (page == null || page.key == null) {
            return false;
        }
        String backgroundName = resourcePrefix + page.key;
        boolean dynamicSkinApplied = PluginHelper.isSkinApplied();
        int resId = PluginHelper.getIdByName(backgroundName, "drawable");
        boolean resourceBackground = resId != 0;
        if (resourceBackground) {
            this.backgroundResId = resId;
            this.useDynamicBackground = false;
            return true;
        }
        if (page.forceShow) {
            //强制显示时使用动态背景
            this.useDynamicBackground = true;
            return true;
        } else {
            if (dynamicSkinApplied) {
                //未强制显示且已应用皮肤时，不显示背景
                return false;
            } else {
                this.useDynamicBackground = true;
                return true;
            }
        }
    }
}
