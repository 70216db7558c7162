/*
 * Provides static text helpers: shrinking a TextView's font until text fits a box, testing for
 * printable ASCII, hashing to lowercase hex MD5, and appending URL-encoded query parameters that
 * are not already present. They also build colored, underlined or clickable spans for substrings
 * and test whether the SDK language is Chinese. The fit* wrappers take width and height from
 * dimension resources and all delegate to shrinkTextToFit, which measures with StaticLayout and
 * writes the result back to the view in pixels.
 */
package com.netease.mpay.oversea.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextWidgetUtils {

    /**
     * Uses the height-limited mode: text may wrap, but the font shrinks until all lines fit within
     * heightLimit.
     */
    public static void fitText(String account, TextView textView, float width, float heightLimit) {
        shrinkTextToFit(account, textView, width, heightLimit, false);
    }

    /**
     * Single-line mode, so the height dimension passed here is never read by shrinkTextToFit.
     */
    public static void fitRegionText(String region, TextView textView) {
        shrinkTextToFit(region, textView, textView.getContext().getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__view_region_width_90),
                textView.getContext().getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_height_42), true);
    }

    public static void fitChannelText(String account, TextView textView) {
        shrinkTextToFit(account, textView, textView.getContext().getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_text_view_size_78),
                textView.getContext().getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_35), true);
    }

    /**
     * Starts from the view's current size and steps down 2 px per StaticLayout measurement. With
     * allowShrinkLineCount it stops once the text is on one line or the size is no longer above
     * 60% of the start: from 30 px it goes 28, 26 … 18, where 18/30 is not above 0.6. Otherwise it
     * shrinks until the layout height is within textViewHeight, with no lower bound. The final
     * size is 2 px below the loop result even when no shrinking happened. Empty text, a null view
     * or a non-positive width leave the view unchanged.
     */
    public static void shrinkTextToFit(String account, TextView textView, float textViewWidth, float textViewHeight, boolean allowShrinkLineCount) {
        if (TextUtils.isEmpty(account) || textView == null || textViewWidth <= 0) {
            return;
        }
        System.currentTimeMillis();
        float width = textViewWidth;
        float lineSpacingExtra = 0;
        float lineSpacingMultiplier = 1;

        TextPaint textPaint = new TextPaint();
        float initialSize = textView.getTextSize();
        float currentSize = initialSize;
        textPaint.setTextSize(currentSize);
        // The width is truncated to int for the layout.
        StaticLayout layout = new StaticLayout(account, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineSpacingExtra, false);
        if (allowShrinkLineCount) {
            while (layout.getLineCount() > 1 && (currentSize / initialSize) > 0.6f) {
                currentSize -= 2;
                textPaint.setTextSize(currentSize);
                layout = new StaticLayout(account, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL,
                        lineSpacingMultiplier, 1, false);
            }
        } else {
            while (layout.getHeight() > textViewHeight) {
                currentSize -= 2;
                textPaint.setTextSize(currentSize);
                layout = new StaticLayout(account, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL,
                        lineSpacingMultiplier, 1, false);
            }
        }
        // Shrink by 2 more pixels for margin
        float appropriateSize = currentSize - 2;

        // Set in pixels because getTextSize() returned pixels; the default unit, sp, would scale
        // the value again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, appropriateSize);
    }

    /**
     * [^ -~] matches any character outside space (0x20) through tilde (0x7E), so tabs and newlines
     * also make this false: "abc 1" gives true, "é" gives false.
     */
    public static boolean isAsciiOnly(String input) {
        Pattern pattern = Pattern.compile("[^ -~]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(input);
        return !matcher.find();
    }

    /**
     * Bytes come from the platform default charset; any failure returns an empty string instead of
     * throwing.
     */
    public static String md5(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data.getBytes());
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] buf) {
        // Each byte becomes two lowercase hex digits, high nibble first, so 0xA3 gives "a3";
        // masking before the shift keeps negative bytes in range, so -1 gives "ff".
        char[] DIGITS = "0123456789abcdef".toCharArray();
        char[] result = new char[2 * buf.length];
        int j = 0;
        for (int i = 0; i< buf.length; i++) {
            int low = buf[i] & 0x0f;
            int high = (buf[i] & 0xf0) >>> 4;
            result[j++] = DIGITS[high];
            result[j++] = DIGITS[low];
        }
        return new String(result);
    }

    public static String appendParams(String url, HashMap<String, String> params) {
        return buildQueryUrl(url, params);
    }

    /**
     * Returns url unchanged when it or the map is empty. Entries with an empty key or value, or
     * with a key already in the existing query, are skipped, and the rest are URL-encoded and
     * appended. Example: "path?a=1" with {a:"2", b:"x y"} gives "path?a=1&b=x+y". Append order
     * follows HashMap iteration, which is unspecified.
     */
    private static String buildQueryUrl(String url, HashMap<String, String> parameters) {
        if (TextUtils.isEmpty(url) || parameters == null || parameters.isEmpty()) {
            return url;
        }
        HashMap<String, String> queryParameters = parseQuery(url);
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            String k = param.getKey();
            String v = param.getValue();
            if (TextUtils.isEmpty(v) || TextUtils.isEmpty(k)) {
                continue;
            }
            // Existing query keys are compared raw, without URL decoding.
            if (queryParameters.containsKey(k)) {
                continue;
            }
            try {
                String delimiter = "";
                // Rechecked on each pass so the first added parameter on a url with no query gets
                // "?" and later ones get "&".
                if (sb.toString().contains("?")) {
                    delimiter = "&";
                } else {
                    delimiter = "?";
                }
                sb.append(delimiter).append(URLEncoder.encode(k, "utf-8")).append("=").append(URLEncoder.encode(v, "utf-8"));
            } catch (Exception ignore) {
            }
        }
        return sb.toString();
    }

    /**
     * Splits everything after the first '?' on '&'; a piece without '=' maps to "", so "p?x&y=2"
     * gives {x:"", y:"2"}. A later duplicate key overwrites an earlier one, and a url with no '?'
     * gives an empty map.
     */
    private static HashMap<String, String> parseQuery(String url) {
        HashMap<String, String> queryParameters = new HashMap<String, String>();
        String query;
        int qi = url.indexOf('?');
        if (qi == -1) {
            return queryParameters;
        }
        query = url.substring(qi + 1);
        String[] parameters = query.split("&");
        for (String parameter : parameters) {
            int eql = parameter.indexOf("=");
            String key;
            if (eql != -1) {
                key = parameter.substring(0, eql);
                queryParameters.put(key, parameter.substring(eql + 1));
            } else {
                key = parameter;
                queryParameters.put(key, "");
            }
        }
        return queryParameters;
    }

    /**
     * Single-line fit like fitChannelText, but with a wider width dimension, and with resources
     * read from the given context instead of the view's.
     */
    public static void fitTextInContext(Context context, String text, TextView textView) {
        shrinkTextToFit(text, textView, context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_text_view_size_89),
                context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_height_42), true);
    }

    public static void fitTextView(String text, TextView textView) {
        shrinkTextToFit(text, textView, textView.getContext().getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_102),
                textView.getContext().getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_height_32), true);
    }

    /**
     * Throws for empty text, null arrays or arrays of different lengths. Colors are matched to
     * span texts by index, and only the first occurrence of each text is colored.
     * EXCLUSIVE_INCLUSIVE lets text inserted at a span's end take on its style.
     */
    public static SpannableString colorSpans(String originText, int[] colors, String[] spanTexts) throws Exception {
        if (TextUtils.isEmpty(originText) || spanTexts == null || colors == null || colors.length != spanTexts.length) {
            throw new Exception("error!");
        }
        final SpannableString spannableString = new SpannableString(originText);
        for (int index = 0; index < spanTexts.length; ++index) {
            String text = spanTexts[index];
            int color = colors[index];
            // set color
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            int start = originText.indexOf(text);
            int end = start + text.length();
            spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Matches texts to colors like colorSpans and also underlines each one. A non-null
     * ClickableSpan at the same index in listeners is attached too, so listeners, when given, is
     * indexed like spanTexts.
     */
    public static SpannableString styleSpans(String originText, int[] colors, String[] spanTexts, ClickableSpan[] listeners) throws Exception {
        if (TextUtils.isEmpty(originText) || spanTexts == null || colors == null || colors.length != spanTexts.length) {
            throw new Exception("error!");
        }
        final SpannableString spannableString = new SpannableString(originText);
        for (int index = 0; index < spanTexts.length; ++index) {
            String text = spanTexts[index];
            int color = colors[index];
            // set color
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            int start = originText.indexOf(text);
            int end = start + text.length();
            if (null != listeners && null != listeners[index]) {
                spannableString.setSpan(listeners[index], start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            UnderlineSpan us = new UnderlineSpan();
            spannableString.setSpan(us, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return spannableString;
    }

    public static boolean isChineseLanguage() {
        // Reads the language from the global SdkContext settings on every call; true only for
        // ZH_CN, ZH_HK or ZH_TW.
        GameLanguage gl = SdkContext.getSettings().language;
        return GameLanguage.ZH_CN == gl || GameLanguage.ZH_HK == gl || GameLanguage.ZH_TW == gl;
    }
}
