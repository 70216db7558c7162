/*
 * Reads a whole InputStream into one String in a given charset, UTF-8 by default, and closes the
 * stream after a successful read.
 */
package com.netease.mcount.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StreamUtil {
    /**
     * Public and mutable; readToString uses whatever value this field holds at call time.
     */
    public static String defaultCharset = "UTF-8";

    public static String readToString(InputStream inputStream) {
       return readStreamWithCharset(inputStream,defaultCharset);
    }

    public static String readStreamWithCharset(InputStream inputStream,String temcharset) {
        if (null == inputStream) {
            // A null stream returns null, the same result as a read failure.
            return null;
        }

        String reString = null;
        try {
            StringBuilder sb = new StringBuilder();
            InputStreamReader isr = new InputStreamReader(inputStream,temcharset);
            BufferedReader br = new BufferedReader(isr);
            String tmpString;
            // readLine strips line terminators and nothing is put back, so "a\nb" becomes "ab".
            while ((tmpString = br.readLine()) != null) {
                sb.append(tmpString);
            }
            inputStream.close();

            reString = sb.toString();
        } catch (UnsupportedEncodingException e1) {
            // An unknown charset name or a read error is printed and null is returned; in that
            // case the stream is left open for the caller.
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return reString;
    }
}
