/*
 * Checks, with native graphics, that a text unit whose emoji first line is shorter than its second
 * builds a bitmap at least as wide as that second line measured with the same paint.
 */
package com.netease.ntunisdk.piclib.unit;

import static org.junit.Assert.assertTrue;

import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** the picture editor's text with an emoji, which it draws as a bitmap */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextUnitTest {
    @Test
    public void anEmojiTextIsDrawnAsWideAsItsWidestLine() {
        TextUnit unit = new TextUnit();
        // A width taken from the emoji line alone would fail the assertion.
        unit.setText("\uD83D\uDE00\nthe second line is the wider one");
        TextPaint paint = new TextPaint();
        paint.setTextSize(40);

        unit.update(paint, 2000);

        float widest = paint.measureText("the second line is the wider one");
        assertTrue(unit.textBmp.getWidth() + " < " + widest, unit.textBmp.getWidth() >= widest);
    }
}
