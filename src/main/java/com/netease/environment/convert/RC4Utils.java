/*
 * Turns encoded bytes into text by Base64 decoding, RC4 decrypting and LZMA decompressing them,
 * and also offers the first two steps alone and an RC4 encryption through the platform's JCE
 * provider. decryptAndDecompress chains Base64Utils.decode, rc4Crypt and lzmaDecompress in that
 * order and logs how long each stage takes, while decryptBase64String skips decompression. Most
 * failures are logged or printed and end in null or an empty array, but a bad key length from
 * Rc4Cipher is not caught.
 */
package com.netease.environment.convert;

import android.annotation.SuppressLint;

import com.netease.environment.compress.lzma.decoder.LzmaDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class RC4Utils {
    /**
     * The input must be Base64 text of RC4-encrypted LZMA data that carries its 13-byte header, so
     * the three stages have to run in this order.
     */
    public static String decryptAndDecompress(byte[] json, String key) {
        // base64解码
        long base64Start = System.currentTimeMillis();
        byte[] bytes = Base64Utils.decode(json);
        long base64End = System.currentTimeMillis();
        LogUtil2.logInfo("RC4Utils", "base64 decode耗时:" + (base64End - base64Start) + "ms");
        // RC4解密
        long rc4Start = System.currentTimeMillis();
        // This runs outside the try, so a KeyLengthException for a key shorter than 5 or longer
        // than 255 chars reaches the caller.
        byte[] decryptCont = rc4Crypt(bytes, key);
        long rc4End = System.currentTimeMillis();
        LogUtil2.logInfo("RC4Utils", "rc4 decrypt耗时:" + (rc4End - rc4Start) + "ms");

        try {
            long lzmaStart = System.currentTimeMillis();
            byte[] decryptionJson = lzmaDecompress(decryptCont);
            long lzmaEnd = System.currentTimeMillis();
            LogUtil2.logInfo("RC4Utils", "lzma decode耗时:" + (lzmaEnd - lzmaStart) + "ms");
            return new String(decryptionJson, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * RC4 XORs data with a keystream, so this same call both encrypts and decrypts; null input
     * yields null.
     */
    public static byte[] rc4Crypt(byte[] bytes, String key) {
        if (bytes != null) {
            return Rc4Cipher.transform(bytes, key);
        }
        return null;
    }

    /**
     * lzma解
     */
    public static byte[] lzmaDecompress(byte[] bytes) {
        byte[] result = new byte[0];
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            LzmaDecoder decoder = new LzmaDecoder();
            // The stream starts with the 5 LZMA property bytes, followed by an 8-byte
            // little-endian uncompressed size.
            byte[] decoderProperties = new byte[5];
            is.read(decoderProperties, 0, 5);
            decoder.setDecoderProperties(decoderProperties);
            long length = 0;
            for (int i = 0; i < 8; i++) {
                // Byte i is shifted left by 8*i, so the header bytes 0x10 0x01 0 0 0 0 0 0 give a
                // size of 16 + 256 = 272.
                length |= ((long) is.read()) << (8 * i);
            }
            decoder.decode(is, os, length);
            result = os.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                os.close();
            } catch (IOException e) {
                // 关闭流的异常不做处理，直接向上抛出
                throw sneakyThrow(e);
            }
        }

        // This stays an empty array when decoding throws, because it is only replaced after decode
        // returns.
        return result;
    }

    /**
     * base64解码后做rc4解密，不解压
     */
    public static String decryptBase64String(byte[] decryptAndDecompress, String key) {
        if (decryptAndDecompress == null || decryptAndDecompress.length == 0) {
            return null;
        }

        byte[] bytes = Base64Utils.decode(decryptAndDecompress);
        byte[] decryptCont = rc4Crypt(bytes, key);
        try {
            // The decrypted bytes are read as UTF-8 directly, with no decompression step.
            return new String(decryptCont, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * rc4不带压缩的加密方法
     */
    @SuppressLint("TrulyRandom")
    public static byte[] encrypt(byte[] bytes, String key) {
        if (bytes != null) {
            try {
                // The key's UTF-8 bytes become the RC4 key, and every checked failure is logged
                // and ends in a null return.
                Cipher cipher = Cipher.getInstance("RC4");
                SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "RC4");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                byte[] result = cipher.doFinal(bytes);
                return result;
            } catch (NoSuchAlgorithmException e) {
                LogUtil2.logError("RC4Utils", e.toString());
            } catch (NoSuchPaddingException e) {
                LogUtil2.logError("RC4Utils", e.toString());
            } catch (UnsupportedEncodingException e) {
                LogUtil2.logError("RC4Utils", e.toString());
            } catch (InvalidKeyException e) {
                LogUtil2.logError("RC4Utils", e.toString());
            } catch (IllegalBlockSizeException e) {
                LogUtil2.logError("RC4Utils", e.toString());
            } catch (BadPaddingException e) {
                LogUtil2.logError("RC4Utils", e.toString());
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
