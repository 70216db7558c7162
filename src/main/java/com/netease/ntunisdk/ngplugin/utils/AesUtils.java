/*
 * Decrypts hex-encoded text with AES in ECB mode with PKCS5 padding, using the key's UTF-8 bytes,
 * and returns "" on any failure.
 */
package com.netease.ntunisdk.ngplugin.utils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * AES/ECB 解密十六进制密文
     *
     * @return 明文，失败时返回空字符串
     */
    public static String decrypt(String hex, String key) {
        try {
            // The key's UTF-8 bytes must be 16, 24 or 32 long; any other length makes init throw,
            // and the method returns "".
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // SkinUtils.hexStringToBytes turns the hex text into bytes before decryption, and the
            // result is read as UTF-8.
            return new String(cipher.doFinal(SkinUtils.hexStringToBytes(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            PluginLogger.detail("AesUtils decrypt failed: " + e);
        }
        return "";
    }
}
