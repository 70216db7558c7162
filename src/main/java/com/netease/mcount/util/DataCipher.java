package com.netease.mcount.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 上传数据与映射文件的编码
 * <p>
 * The scheme is Base64 of the UTF-8 text and nothing more: {@link #encrypt(String)} gives the
 * Base64 (NO_WRAP) of the payload posted to /client_info and /record, and the server reads it back
 * with a Base64 decode. The mapping file in assets is stored the same way; its caller removes the
 * Base64 layer itself, so {@link #decrypt(byte[], String)} returns the bytes as they are. The app
 * key is not part of the scheme, as encrypt has no key to agree on.
 */
public class DataCipher {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encrypt(String data) {
        return Base64Coder.encode(data.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static byte[] decrypt(byte[] data, String appKey) {
        return data;
    }
}
