/*
 * Integer codes for image edit modes, with NONE as 0.
 */
package com.netease.ntunisdk.piclib.constant;

public interface ConstEditState {
    int NONE = 0;
    int GRAFFITI = 1;
    int MOSAIC = 1 << 1;
    int TEXT = 1 << 1 | 1;
    int CROP = 1 << 2;
}
