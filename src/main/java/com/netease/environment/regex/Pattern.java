/*
 * Wraps the engine's Pattern2 and hands out PatternMatcher objects: one to walk the input, or one
 * per match found. The flag constants are the java.util.regex values, passed straight to Pattern2.
 */
package com.netease.environment.regex;

import java.util.ArrayList;
import java.util.List;

import app.regex.engine.Pattern2;
import app.regex.engine.PatternMatcher;

public class Pattern {
    public static final int CASE_INSENSITIVE = java.util.regex.Pattern.CASE_INSENSITIVE;
    public static final int UNICODE_CASE = java.util.regex.Pattern.UNICODE_CASE;

    private final Pattern2 pattern2;

    private Pattern(String regex, int flags) {
        pattern2 = new Pattern2(regex, flags);
    }

    public static Pattern compile(String regex, int flags) {
        return new Pattern(regex, flags);
    }

    /**
     * jdk 模式：逐个 find
     */
    public Matcher matcher(CharSequence input) {
        return new PatternMatcher(pattern2, input);
    }

    /**
     * pcre 模式：一次取出全部匹配，每个 Matcher 停在自己那一处
     */
    public List<Matcher> matchers(CharSequence input) {
        List<Matcher> result = new ArrayList<>();
        PatternMatcher cursor = new PatternMatcher(pattern2, input);
        while (cursor.find()) {
            // A fresh matcher on the same input is set at this match's start, so each list entry
            // keeps its own match while the cursor moves on. No match gives an empty list.
            PatternMatcher one = new PatternMatcher(pattern2, input);
            one.matchFrom(cursor.start());
            result.add(one);
        }
        return result;
    }
}
