/*
 * Holds one image's edits: graffiti and mosaic strokes as stacks with the newest on top, plus text
 * units keyed by a Long.
 */
package com.netease.ntunisdk.piclib.dataholder;

import androidx.collection.ArrayMap;

import com.netease.ntunisdk.piclib.unit.PaintPathUnit;
import com.netease.ntunisdk.piclib.unit.TextUnit;

import java.util.Stack;

// 图像编辑相关的载体
public class EditedInfo {
    public Stack<PaintPathUnit> graffitiHistory;
    public Stack<PaintPathUnit> mosaicHistory;
    public ArrayMap<Long, TextUnit> textUnitMap;
}
