/*
 * Keeps the state of one text label (content, colour, position, angle, scale, box size and
 * selection) and, for text containing emoji, renders it into an offscreen bitmap. Callers call
 * update with a paint and wrap width to build the bitmap, then drawAsBitmap to paint it scaled.
 * The last paint and width passed to update are kept, so a later update with a null paint
 * re-renders with them.
 */
package com.netease.ntunisdk.piclib.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.netease.ntunisdk.piclib.utils.OtherUtils;

public class TextUnit {

    String text;
    int color;
    float angle;
    float textX;
    float textY;
    float textScale;//文本缩放大小
    float w;//文本框宽度
    float h;//文本框高度
    float textMaxScale;
    /**
     * 文本框选中状态
     */
    boolean ischacked;

    public float getW() {
        return w;
    }

    public void setW(float w) {
        this.w = w;
    }


    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    public float getTextMaxScale() {
        return textMaxScale;
    }

    public void setTextMaxScale(float textMaxScale) {
        this.textMaxScale = textMaxScale;
    }

    // 含 emoji 文本渲染出的位图
    Bitmap textBmp;

    public boolean containsEmoji() {
        return OtherUtils.containsEmoji(text);
    }

    public float getAngle() {
        return angle;
    }

    public boolean isIschacked() {
        return ischacked;
    }

    public void setIschacked(boolean ischacked) {
        this.ischacked = ischacked;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getTextScale() {
        return textScale;
    }

    public void setTextScale(float textScale) {
        this.textScale = textScale;
    }

    public float getTextX() {
        return textX;
    }

    public void setTextX(float textX) {
        this.textX = textX;
    }

    public float getTextY() {
        return textY;
    }

    public void setTextY(float textY) {
        this.textY = textY;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Frees the emoji bitmap's pixels; textBmp itself is left pointing at the recycled bitmap.
     */
    public void recycle() {
        if (textBmp != null) {
            textBmp.recycle();
        }
    }

    /**
     * A private copy of the last non-null paint given to update, so later calls can render without
     * a paint.
     */
    TextPaint cachedTextPaint;
    int cachedWidth;
    public void update (TextPaint textPaint, int actualWrapWidth) {
        // The previous bitmap is always released first, so text without emoji, or a call with no
        // paint available, ends with textBmp null.
        if (textBmp != null) {
            textBmp.recycle();
            textBmp = null;
        }

        //noinspection StatementWithEmptyBody
        if (!containsEmoji ()) {
            ; // 不含 emoji 的文本不生成位图
        } else {
            if (textPaint == null && cachedTextPaint == null) {
                // 如果 textPaint 和 cachedTextPaint 全 null ，则这次update呼之无用
                return;
            } else {
                if (textPaint != null) {
                    // Copying means later changes to the caller's paint do not affect rendering
                    // until update is called with a paint again.
                    cachedTextPaint = new TextPaint (textPaint);
                    cachedWidth = actualWrapWidth;
                }
                // Colour is reapplied on every render, so a colour change takes effect even when a
                // null paint reuses the cached one.
                cachedTextPaint . setColor (getColor ());
                StaticLayout layout;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    layout = StaticLayout.Builder
                        .obtain(getText(), 0, getText().length(), cachedTextPaint, cachedWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .build();
                } else {
                    // Pre-API-23 path with line spacing multiplier 1, extra spacing 0 and font
                    // padding included.
                    layout = new StaticLayout(getText(), cachedTextPaint, cachedWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                }
                // The bitmap width follows the widest laid-out line rather than the wrap width;
                // the +1 covers truncation, e.g. a 120.4 line gives 121 pixels.
                float maxLineWidth = 0;
                for (int line = 0; line < layout.getLineCount(); line++) {
                    maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(line));
                }
                textBmp = Bitmap.createBitmap((int) (maxLineWidth + 1),
                    layout . getHeight (),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Bitmap.Config.RGBA_F16 : Bitmap.Config.ARGB_8888);
                Canvas tanvas = new Canvas(textBmp);
                layout . draw (tanvas);
                //noinspection UnnecessaryReturnStatement
                return;
            }
        }
    }

    public void drawAsBitmap (Canvas canvas, float textScale) {
        // Text without emoji, or with no paint ever supplied, has no bitmap and draws nothing
        // here.
        if (textBmp == null) {
            return;
        }

        // Starting from identity, setting entries 0 and 4 scales X and Y equally, e.g. textScale 2
        // doubles the bitmap, drawn at the canvas origin with no translation or rotation.
        Matrix matrix = new Matrix();
        float[] v = new float[9];
        matrix.getValues(v);
        v[0] = textScale;
        v[4] = textScale;
        matrix.setValues(v);

        canvas . drawBitmap (textBmp, matrix, null);
    }
}
