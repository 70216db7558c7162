/*
 * Detects a display cutout by reflectively calling isFeatureSupport on android.util.FtFeature,
 * then describes the cutout as the status-bar height on one screen edge. isSupported is the probe,
 * and computeInsets fills the inherited regions array (one slot per edge) and returns the margin.
 * The region goes in slot 1 in portrait and in slot 0 otherwise. apply passes the targets straight
 * to the inherited applyToTargets.
 */
package com.netease.mpay.oversea.widget.notch;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;

import com.netease.mpay.oversea.widget.ViewUtil;

import java.lang.reflect.Method;

/**
 * 通过 android.util.FtFeature 检测刘海屏特性的适配器
 */
public class FtNotchHandler extends LayoutAdjuster{

    @Override
    protected boolean isSupported(Context context) {
        // The catch-all means any failure reports false: the class is absent, no method matches,
        // or invoke throws.
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method[] methods = FtFeature.getMethods();
            if(methods != null) {
                for(Method m : methods) {
                    if(m != null && m.getName().equalsIgnoreCase("isFeatureSupport")) {
                        // The method is treated as static, so the Class object is the receiver.
                        // Every method of that name is tried until one returns true.
                        boolean ret = (boolean) m.invoke(FtFeature, 0x00000020);
                        if(ret) {
                            return true;
                        }
                    }
                }
            }
        }catch (Throwable t){}

        return false;
    }

    @Override
    protected int computeInsets(Context context, Window window) {
        // The status-bar height serves as the cutout size in both orientations.
        int margin = ViewUtil.getStatusBarHeight(context, 0);
		int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			NotchRegion topRegion =  new NotchRegion();
			// Rect(0, 0, 0, margin) has zero width, so Rect.isEmpty() is true and setRegion stores
			// the rect and side but adds no flags.
			topRegion.setRegion(margin, NotchRegion.FLAG_TOP, new Rect(0, 0, 0, margin));
            this.regions = new NotchRegion[]{null, topRegion, null, null};
        }else {
			NotchRegion leftRegion =  new NotchRegion();
			// Rect(0, 0, margin, 0) has zero height and is likewise empty, so no flags are set.
			leftRegion.setRegion(margin, NotchRegion.FLAG_TOP, new Rect(0, 0, margin, 0));
            this.regions[0] = leftRegion;
            this.regions = new NotchRegion[]{leftRegion, null, null, null};
        }
        return margin;
    }

    @Override
    public void apply(Context context, Window window, LayoutTarget[] layoutTargets) {
        applyToTargets(context, window, layoutTargets);
    }

}
