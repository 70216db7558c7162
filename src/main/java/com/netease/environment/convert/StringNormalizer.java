/*
 * Checks whether a string survives a UTF-8 round trip, and applies NFKC normalization one code
 * point at a time, keeping a character's normalized form only when it does not expand into more
 * code points.
 */
package com.netease.environment.convert;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Arrays;

public class StringNormalizer {


    public static boolean isValidUtf8(String str) {
        try {
            // An unpaired surrogate does not survive the UTF-8 round trip, so such strings compare
            // unequal.
            String decoded = new String(str.getBytes("UTF-8"), "UTF-8");
            return str.equals(decoded);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    private static final String TAG = "OooOO0o";

    /**
     * 逐字符做NFKC规范化
     *
     * @param str 原始字符串
     * @return 规范化后的字符串
     */
    public static String normalize(String str) {
        if (str == null || str.isEmpty()) return str;
        try {
            final char[] chars = str.toCharArray();
            final StringBuilder appendBuilder = new StringBuilder();
            for (int i = 0, len; i < chars.length; i += len) {
                // A surrogate pair is read as one code point, so len is 2 for it and 1 otherwise.
                final int cp = Character.codePointAt(chars, i);
                // 算下占用长度
                len = Character.charCount(cp);
                // 拿出我需要规范化的字符
                final String sub = String.valueOf(Arrays.copyOfRange(chars, i, i + len));
                final String dstStr = Normalizer.normalize(sub, Normalizer.Form.NFKC);
                // 如果将字符规范化后，Unicode字符数变多了，那么不用规范化，直接原样输出
                if (sub.codePointCount(0, sub.length()) >= dstStr.codePointCount(0, dstStr.length())) {
                    appendBuilder.append(dstStr);
                } else {
                    appendBuilder.append(sub);
                }
            }
            str = appendBuilder.toString();
        } catch (Exception e) {
            // str is only reassigned after the loop finishes, so a failure returns the input
            // unchanged.
            LogUtil2.logInfo(TAG, "fail to normalize : " + e.getMessage());
        }
        return str;
    }
}
