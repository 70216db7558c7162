/*
 * Turns tagged text into styled TextView text in two steps. parse cuts the source into Segments of
 * plain text and tag content. build appends them to one SpannableStringBuilder, putting a click
 * span and an optional color on each non-empty tag segment. A click goes to LinkSpanHandler, which
 * calls the OnSpanClickListener method for that segment's type. Segment fields are final and never
 * null, so build and the listeners use them directly.
 */
package com.netease.mpay.oversea.widget;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a tagged server text (policy notes, anti-addiction messages) into a text with clickable links.
 * Tags:
 * <ul>
 * <li>{@code <a href="URL" default="URL">text</a>}: a link, see {@link OnSpanClickListener#onOutLinkClicked}</li>
 * <li>{@code <realname>text</realname>}: {@link OnSpanClickListener#onRealnameClicked}</li>
 * <li>{@code <urs_realname href="URL">text</urs_realname>}: {@link OnSpanClickListener#onUrsRealnameClicked}</li>
 * <li>{@code <ff_rules>text</ff_rules>}: {@link OnSpanClickListener#onFFRulesClicked}</li>
 * </ul>
 * Everything else is plain text.
 */
public class LinkSpanBuilder {
    /**
     * TYPE_TEXT segments get no span, and the click handler ignores them.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_OUT_LINK = 1;
    public static final int TYPE_REALNAME = 2;
    public static final int TYPE_URS_REALNAME = 3;
    public static final int TYPE_FF_RULES = 4;

    /**
     * The closing tag must repeat the opening name (\1), the lazy body stops at the first such
     * closing tag, and DOTALL lets a body span lines. Attributes must be double-quoted; a tag with
     * an unquoted attribute does not match and stays plain text, angle brackets included.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile(
            "<(a|realname|urs_realname|ff_rules)((?:\\s+[\\w-]+\\s*=\\s*\"[^\"]*\")*)\\s*>(.*?)</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTR_PATTERN = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    public interface ColorProvider {
        Integer getColor(String text);
    }

    public static class Segment {
        public final int type;
        public final String text;
        public final String url;
        public final String defUrl;

        public Segment(int type, String text, String url, String defUrl) {
            this.type = type;
            // Nulls become "", e.g. an <a> without default= gets defUrl "".
            this.text = text == null ? "" : text;
            this.url = url == null ? "" : url;
            this.defUrl = defUrl == null ? "" : defUrl;
        }
    }

    public static class LinkSpanHandler {
        private final TextView textView;
        private final OnSpanClickListener listener;

        public LinkSpanHandler(TextView textView, OnSpanClickListener listener) {
            this.textView = textView;
            this.listener = listener;
        }

        /**
         * realname passes nothing, urs_realname passes its url, ff_rules passes its text, and a
         * link passes url, text and default url.
         */
        void onClick(Segment segment) {
            if (listener == null) {
                return;
            }
            switch (segment.type) {
                case TYPE_OUT_LINK:
                    listener.onOutLinkClicked(segment.url, segment.text, segment.defUrl);
                    break;
                case TYPE_REALNAME:
                    listener.onRealnameClicked();
                    break;
                case TYPE_URS_REALNAME:
                    listener.onUrsRealnameClicked(segment.url);
                    break;
                case TYPE_FF_RULES:
                    listener.onFFRulesClicked(segment.text);
                    break;
                default:
                    break;
            }
        }
    }

    public static List<Segment> parse(String source) {
        List<Segment> segments = new ArrayList<>();
        if (TextUtils.isEmpty(source)) {
            return segments;
        }
        Matcher matcher = TAG_PATTERN.matcher(source);
        int last = 0;
        while (matcher.find()) {
            // Text between matches becomes a TYPE_TEXT segment, which is skipped when two tags
            // touch.
            if (matcher.start() > last) {
                segments.add(new Segment(TYPE_TEXT, unescape(source.substring(last, matcher.start())), null, null));
            }
            // Lowercased because the pattern ignores case, so <A> and <a> map alike.
            String tag = matcher.group(1).toLowerCase();
            HashMap<String, String> attrs = new HashMap<>();
            Matcher attrMatcher = ATTR_PATTERN.matcher(matcher.group(2));
            while (attrMatcher.find()) {
                // Attribute names are lowercased, and a repeated name keeps its last value.
                attrs.put(attrMatcher.group(1).toLowerCase(), unescape(attrMatcher.group(2)));
            }
            String text = unescape(matcher.group(3));
            if ("a".equals(tag)) {
                segments.add(new Segment(TYPE_OUT_LINK, text, attrs.get("href"), attrs.get("default")));
            } else if ("realname".equals(tag)) {
                segments.add(new Segment(TYPE_REALNAME, text, null, null));
            } else if ("urs_realname".equals(tag)) {
                segments.add(new Segment(TYPE_URS_REALNAME, text, attrs.get("href"), null));
            } else {
                // The pattern admits only four tag names, so this last branch is always ff_rules.
                segments.add(new Segment(TYPE_FF_RULES, text, null, null));
            }
            last = matcher.end();
        }
        // Example: "Read <a href=\"u\">terms</a> now" gives TEXT "Read ", then OUT_LINK "terms"
        // with url "u" and defUrl "", then TEXT " now".
        if (last < source.length()) {
            segments.add(new Segment(TYPE_TEXT, unescape(source.substring(last)), null, null));
        }
        return segments;
    }

    public static void build(List<Segment> segments, ColorProvider colorProvider, final LinkSpanHandler handler) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean hasLink = false;
        for (final Segment segment : segments) {
            int start = builder.length();
            builder.append(segment.text);
            int end = builder.length();
            // Empty tag bodies add nothing and get no span, so no zero-length span is ever set.
            if (segment.type == TYPE_TEXT || start == end) {
                continue;
            }
            hasLink = true;
            builder.setSpan(new SafeSpan() {
                @Override
                public void onSpanClick(View view) {
                    handler.onClick(segment);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The provider is asked with the segment text, and a null answer keeps the TextView's
            // own color.
            Integer color = colorProvider != null ? colorProvider.getColor(segment.text) : null;
            if (color != null) {
                builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // LinkMovementMethod routes taps to the click spans; it is set only when a span exists,
        // and the transparent highlight hides the tap tint.
        if (hasLink) {
            handler.textView.setMovementMethod(LinkMovementMethod.getInstance());
            handler.textView.setHighlightColor(Color.TRANSPARENT);
        }
        // handler must not be null, because its TextView receives the text even when there is no
        // link.
        handler.textView.setText(builder);
    }

    private static String unescape(String text) {
        // Null, and text without '&', are returned as given.
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        // &amp; is replaced last, so "&amp;lt;" ends as "&lt;" rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
