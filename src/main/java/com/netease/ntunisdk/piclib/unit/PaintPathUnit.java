/*
 * Pairs a Path with the Paint it is drawn with, stored together in edit histories.
 */
package com.netease.ntunisdk.piclib.unit;

import android.graphics.Paint;
import android.graphics.Path;

public class PaintPathUnit {
    public Path path;
    public Paint paint;
    public PaintPathUnit(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }
}
