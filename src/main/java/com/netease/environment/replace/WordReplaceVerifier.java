/*
 * Masks the parts of a text that loaded patterns match, replacing each run of matched code points
 * with one replacement character, and wraps the outcome in a CheckResult. Patterns run against
 * source, which must have as many code points as input (after optional normalization). Matched
 * char positions of source are then mapped, code point by code point, onto input to build the
 * masked text. A pattern that throws is logged and skipped, while an interrupted thread or any
 * other exception ends the check early with its own result.
 */
package com.netease.environment.replace;

import android.content.Context;

import com.netease.environment.core.ExceptionReporter;
import com.netease.environment.core.ReplaceSettings;
import com.netease.environment.pattern.PatternLoader;
import com.netease.environment.convert.CheckResult;
import com.netease.environment.convert.LogUtil2;
import com.netease.environment.convert.StringNormalizer;
import com.netease.environment.regex.Matcher;
import com.netease.environment.regex.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WordReplaceVerifier {
    private static final String logTag = "OooO0OO";

    /**
     * Returns 206 with the masked text and matching pattern keys when the text changed, 200 "pass"
     * when it did not, 206 with only the replacement character on a length mismatch, 100 on
     * interruption, or an exception result.
     */
    public static String verifyReplacement(Context mContext, String input, String source){
        // the normalized form is only used for the length comparison
        String normalized = input;
        if(ReplaceSettings.isNormalizeEnabled()) {
            normalized = StringNormalizer.normalize(input);
        }
        int inputLength =Character.codePointCount(normalized, 0, normalized.length());
        int sourceLength = Character.codePointCount(source, 0, source.length());
        // With different code point counts, positions in source cannot be mapped onto input, so
        // the check stops with the replacement character and an empty key list.
        if(inputLength != sourceLength) {
            LogUtil2.logDebug(logTag, "source length:" + inputLength + " format length:" + sourceLength);
            return CheckResult.create(206,
                    ReplaceSettings.replacementChar(), new ArrayList<String>(), "R_1");
        }
        try {
            LogUtil2.logDebug(logTag, "replace words fast mode");
            // Thread.interrupted() clears the interrupt flag as it reads it; a caller that
            // interrupts this thread gets a time-out result instead of a finished check.
            if (Thread.interrupted()) return CheckResult.create(100, "time out", "-1", "R_6");

            Map<String, Pattern> allPatterns = PatternLoader.loadPatterns(mContext);
                int sourcetextLenth = source.length();
                // 1 marks a char of source covered by some match
                int regexIndex[] = new int[sourcetextLenth];
                List<String> regexAll = new ArrayList<>();
                // Each pattern runs over the whole source on its own, so overlapping matches from
                // different patterns just set the same positions again.
                for (Map.Entry<String, Pattern> entry : allPatterns.entrySet()) {
                    String regexKey = "";
                    try {
                        regexKey = entry.getKey();
                        Pattern pattern = entry.getValue();
                        boolean patternMatched = false;

                       // Both branches mark matches the same way; the setting only picks whether
                       // the matches arrive as a list or one find at a time.
                       if(ReplaceSettings.usePcreOnly() ){
                           List<Matcher> matchers = pattern.matchers(source);
                           if (matchers != null && matchers.size() > 0) {
                               patternMatched = true;
                               for (Matcher matcher : matchers) {
                                   int start = matcher.start();
                                   int end = matcher.end();
                                   String result = matcher.group();

                                   LogUtil2.logDebug(logTag, "pcre the regex " + regexKey + " matches " + result + " at " + start + " to " + end);

                                   // Empty or out-of-range matches mark nothing, though the
                                   // pattern still counts as matched.
                                   if (start >= 0 && end > start && sourcetextLenth >= end) {
                                       for (int j = start; j < end; j ++) {
                                           regexIndex[j] = 1;
                                       }
                                   }
                                   if(Thread.interrupted()) return CheckResult.create(100, "time out", "-1", "R_2");
                               }

                           }
                       } else {
                           // step through every find of the pattern
                           Matcher matcher = pattern.matcher(source);
                           while (matcher.find()) {
                               int start = matcher.start();
                               int end = matcher.end();
                               String result = matcher.group();

                               LogUtil2.logDebug(logTag, "jdk the regex " + regexKey + " matches " + result + " at " + start + " to " + end);

                               if (start >= 0 && end > start && sourcetextLenth >= end) {
                                   for (int j = start; j < end; j ++) {
                                       regexIndex[j] = 1;
                                   }
                               }
                               if(Thread.interrupted()) return CheckResult.create(100, "time out", "-1", "R_2");
                               patternMatched = true;
                           }
                       }
                        if (patternMatched) {
                            regexAll.add(regexKey);
                        }
                    } catch (Exception  err) {
                        // Marks this pattern set before failing stay in place, and the loop moves
                        // on to the next pattern.
                        LogUtil2.logError(logTag, "exception when run in replace words, pattern key: " + regexKey + " content: " + source + " and exception:" + err);
                    }
                }
                StringBuilder builder = new StringBuilder();
                // Mask indexed by code point position, unlike regexIndex, which is indexed by
                // char.
                int regexArr[] = new int[inputLength];
                int startIndex = 0;
                char input_c[] = input.toCharArray();
                // whether the previous code point was masked
                int prevMasked = 0;
            // startIndex walks source and pre walks input, each advancing by the char width of its
            // own current code point, so the two texts stay aligned by code point even where one
            // has a surrogate pair.
            for (int i = 0, pre = 0; i < inputLength; i++){
                int sourceCodePoint = Character.codePointAt(source, startIndex);
                int len =Character.charCount(sourceCodePoint);
                // Only the first char of each source code point is looked up, so a match covering
                // just the low surrogate of a pair leaves that code point unmasked.
                if (regexIndex[startIndex] == 1 && sourceCodePoint == Character.codePointAt(source, startIndex)) {
                    regexArr[i] = 1;
                }
                startIndex += len;

                int inputCodePoint = Character.codePointAt(input, pre);
                int len1 = Character.charCount(inputCodePoint);
                if (regexArr[i] == 1) {
                    // Example: source "abcde" with a match on "bc" marks chars 1 and 2, so input
                    // "abcde" becomes "a", one replacement character, then "de", because a masked
                    // code point right after another adds nothing.
                    if(prevMasked == 0) {
                        builder.append(ReplaceSettings.replacementChar());
                    }
                }else {
                    builder.append(String.valueOf(Arrays.copyOfRange(input_c, pre, pre + len1)));
                }
                pre += len1;
                prevMasked = regexArr[i];
            }
                String converted = builder.toString();
                // Equality means masking left the text unchanged, which is reported as a pass.
                if (!input.equals(converted)) {
                    return CheckResult.create(206,
                            converted, regexAll, "R_3");
                } else {
                    return CheckResult.create(200, "pass","-1", "R_4");
                }

        } catch (Exception err) {
            // Failures outside per-pattern matching, such as pattern loading or code point
            // indexing, are reported under the "fast" tag and returned as an exception result.
            ExceptionReporter.report(err,"fast");
            LogUtil2.logError(logTag, "exception when run in replace words fast mode，exception:" + err.toString());
            return CheckResult.create(err, "R_5");
        }
    }
}
