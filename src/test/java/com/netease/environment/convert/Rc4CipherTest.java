/*
 * Compares Rc4Cipher.transform with the JCE ARCFOUR cipher on the same key. It checks that
 * applying it twice restores the input and that a four-character key is refused.
 */
package com.netease.environment.convert;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class Rc4CipherTest {

    @Test
    public void transformMatchesStandardRc4AndReverses() throws Exception {
        byte[] plain = "word filter patterns 屏蔽词".getBytes(StandardCharsets.UTF_8);
        Cipher jce = Cipher.getInstance("ARCFOUR");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("secret-key".getBytes(), "ARCFOUR"));

        byte[] encrypted = Rc4Cipher.transform(plain, "secret-key");

        assertArrayEquals(jce.doFinal(plain), encrypted);
        // RC4 XORs the data with a key stream, so the same call also decrypts.
        assertArrayEquals(plain, Rc4Cipher.transform(encrypted, "secret-key"));
    }

    @Test(expected = Rc4Cipher.KeyLengthException.class)
    public void keyShorterThanFiveIsRefused() {
        Rc4Cipher.transform(new byte[] {1}, "abcd");
    }
}
