/*
 * Draws a shareable poster. It picks a background image for the SDK's current language, copies it
 * into a mutable bitmap, and paints the body line, title, optional subtitle and QR code at fixed
 * pixel positions. createBitmap delegates to compose, so the renderer can be handed to
 * ImageUploadTask as a BitmapSource. The QR bitmap is read from the SDK's activity helper each
 * time compose runs, not stored.
 */
package com.netease.mpay.oversea.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.config2.SdkContext;

public class PosterRenderer implements BitmapSource {

    private String title;
    private String subtitle;
    private String body;

    public PosterRenderer(String title, String subtitle, String body) {
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
    }

    /**
     * Languages with no case of their own fall back to the en_us background, the same one EN uses.
     */
    private int selectBackground() {
        switch (SdkContext.getInstance().getLanguage()) {
            case ZH_CN:
                return R.drawable.netease_mpay_oversea__bg_transfer_zh_cn;
            case ZH_HK:
                return R.drawable.netease_mpay_oversea__bg_transfer_zh_hk;
            case ZH_TW:
                return R.drawable.netease_mpay_oversea__bg_transfer_zh_tw;
            case EN:
                return R.drawable.netease_mpay_oversea__bg_transfer_en_us;
            case JA:
                return R.drawable.netease_mpay_oversea__bg_transfer_ja_jp;
            case KO:
                return R.drawable.netease_mpay_oversea__bg_transfer_ko_kr;
            case PT:
                return R.drawable.netease_mpay_oversea__bg_transfer_pt_pt;
            case RU:
                return R.drawable.netease_mpay_oversea__bg_transfer_ru_ru;
            case DE:
                return R.drawable.netease_mpay_oversea__bg_transfer_de_de;
            case ES:
                return R.drawable.netease_mpay_oversea__bg_transfer_es_es;
            case TH:
                return R.drawable.netease_mpay_oversea__bg_transfer_th_th;
            case VI:
                return R.drawable.netease_mpay_oversea__bg_transfer_vi_vn;
            case TR:
                return R.drawable.netease_mpay_oversea__bg_transfer_tr_tr;
            case HI:
                return R.drawable.netease_mpay_oversea__bg_transfer_hi_in;
            case IN:
                return R.drawable.netease_mpay_oversea__bg_transfer_in_id;
            case FR:
                return R.drawable.netease_mpay_oversea__bg_transfer_fr_fr;
            default:
                return R.drawable.netease_mpay_oversea__bg_transfer_en_us;
        }
    }

    @Override
    public Bitmap createBitmap() {
        return compose();
    }

    public Bitmap compose() {
        Bitmap qrBitmap = SdkContext.getInstance().getActivityHelper().getQrBitmap();
        // The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas can only
        // draw onto a mutable bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(PluginHelper.getOriginResources2(), selectBackground()).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(36);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.WHITE);
        StaticLayout staticLayout;
        // StaticLayout.Builder exists only from API 23, where the body is capped at one line; the
        // older constructor sets no line limit, so a long body can wrap there. Both versions
        // centre the text within 850 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            staticLayout = StaticLayout.Builder.obtain(body, 0, body.length(), textPaint, 850)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0.f, 1.f)
                    .setMaxLines(1)
                    .build();
        } else {
            //noinspection deprecation
            staticLayout = new StaticLayout(body, textPaint, 850, Layout.Alignment.ALIGN_CENTER, 1.f, 0.f, false);
        }
        // The layout draws at the canvas origin, so the canvas is shifted 44 px down for the body
        // and then shifted back, keeping later coordinates absolute.
        canvas.translate(0f, 44f);
        staticLayout.draw(canvas);
        canvas.save();
        canvas.restore();
        canvas.translate(0f, -44f);

        final float VALUE_FONT_SIZE = 36f;
        final float LABEL_FONT_SIZE = 22f;
        // Coordinates give the left end of the text baseline: the title sits at (242, 444) in 36
        // px, and the subtitle 68 px lower at (88, 512) in 22 px.
        drawText(canvas, VALUE_FONT_SIZE, title, 242f, 444);
        if (!TextUtils.isEmpty(subtitle)) {
            drawText(canvas, LABEL_FONT_SIZE, subtitle, 88f, 512f);
        }

        canvas.save();
        // A recycled bitmap cannot be drawn, so the QR is skipped. With a null source rect the
        // whole code is scaled into the 120 px square from (674, 384) to (794, 504).
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            //noinspection SuspiciousNameCombination
            canvas.drawBitmap(qrBitmap, null, new RectF(674f, 384f, 794f, 504f), null);
        }

        return bitmap;
    }

    /**
     * Builds a fresh white anti-aliased paint on every call, so one text's size never carries over
     * to the next.
     */
    private void drawText(Canvas canvas, float size, String text, float x, float y) {
        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(Color.WHITE);

        paint.getFontMetrics();
        canvas.drawText(text, x, y, paint);
        canvas.save();
        canvas.restore();
    }
}
