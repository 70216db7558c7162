/*
 * Turns the guest-state JSON into a stored string and back, using a caller-supplied key string.
 * Encoding puts the key in front of the Base64 text. Decoding first tries a padded, reversed
 * layout. If that throws or does not yield a JSON object, it falls back to stripping the key and
 * Base64-decoding the rest.
 */
package com.netease.mpay.oversea.guest;

import android.text.TextUtils;
import android.util.Base64;

import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class GuestCodec {
    /**
     * The result is key.trim() plus the trimmed Base64 text. Only the ends are trimmed, so line
     * breaks that Base64.DEFAULT puts inside long output stay. If encoding throws, the trimmed
     * original text is returned.
     */
    static String encrypt(String originText, String packageName) {
        String encrypted = originText.trim();
        try {
            String encoded = Base64.encodeToString(originText.getBytes("UTF-8"), Base64.DEFAULT);
            encrypted = packageName.trim() + encoded.trim();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    static String decrypt(String encryptedText, String packageName) {
        Logger.debug("GuestEncryptment", "length: " + (encryptedText == null ? 0 : encryptedText.length()));
        Logger.debug("GuestEncryptment", "" + packageName);
        if (TextUtils.isEmpty(encryptedText)) {
            Logger.log("decrypt error");
            return "{}";
        }
        String result = null;
        try {
            // Layout: <padding count>+<padding index>+<payload>; the '=' padding is put back at the index,
            // a prefix sized by the key length is dropped, then the text is reversed and Base64-decoded.
            int offset = packageName.length() - 1;
            // The key is not trimmed here, so any whitespace in it counts toward its length. For
            // example, a 12-character key gives offset 11 and head "11", so 13 leading characters
            // are dropped.
            String head = String.valueOf(offset);
            String tail = encryptedText.substring(0, encryptedText.indexOf("+"));
            int separator = encryptedText.indexOf("+");
            String segment = encryptedText.substring(separator + 1);
            String position = segment.substring(0, segment.indexOf("+"));
            String body = segment.substring(segment.indexOf("+") + 1);
            // With input "2+5+…", tail is "2" and position is "5", so "==" is inserted before
            // index 5 of body. The leading newline ends up last after the reversal.
            result = "\n" + (body.substring(0, Integer.parseInt(position)) + encodeARR(tail) + body.substring(Integer.parseInt(position))).substring(offset + head.length());
            result = new StringBuilder(result).reverse().toString();
            result = new String(Base64.decode(result, Base64.DEFAULT), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A null result from an exception, or decoded text that is not a JSON object, sends the
        // original input to decryptSimple.
        return TextUtils.isEmpty(result) || !isJson(result) ? decryptSimple(encryptedText, packageName) : result;
    }

    /**
     * Builds a run of '=' of the parsed length, so "3" gives "===". A non-numeric tail throws
     * NumberFormatException, which decrypt catches.
     */
    private static String encodeARR(String tail) {
        StringBuilder arr = new StringBuilder();
        l:for (int i = 0; ; i++) {
            if (i == Integer.parseInt(tail)) {
                break l;
            }
            arr.append("=");
        }
        return arr.toString();
    }

    /**
     * Undoes encrypt by checking that the trimmed key occurs in the text, dropping that many
     * leading characters and Base64-decoding the rest. A decode failure returns the trimmed input,
     * and an empty text or a missing key gives "{}".
     */
    static String decryptSimple(String encryptedText, String packageName) {
        String t = encryptedText != null ? encryptedText.trim() : "";
        String p = packageName.trim();
        Logger.debug("GuestEncryptment", "length: " + t.length());
        Logger.debug("GuestEncryptment", "" + p);
        if (!TextUtils.isEmpty(t) && t.contains(p)) {
            try {
                int index = t.indexOf(p);
                if (index < 0) {
                    return "{}";
                }
                String target = t.substring(p.length());
                t = new String(Base64.decode(target, Base64.DEFAULT), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return t;
        }
        Logger.log("simpleDecrypt error");
        return "{}";
    }

    private static boolean isJson(String string) {
        boolean valid = false;
        try {
            new JSONObject(string);
            valid = true;
        } catch (JSONException e) {
        }
        Logger.debug("GuestEncryptment", "likeJson: " + valid);
        return valid;
    }
}
