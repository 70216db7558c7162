/*
 * Checks two RC4Utils decoding paths against data built in the test. Base64 of RC4 ciphertext must
 * decrypt back to the text, and base64 of RC4 over an LZMA stream must decrypt and decompress to
 * it. The text holds non-ASCII characters, so the UTF-8 round trip is exercised.
 */
package com.netease.environment.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RC4UtilsTest {

    private static final String KEY = "pattern-key";
    private static final String TEXT = "{\"regex\":{\"r1\":\"屏蔽词\"}}";

    @Test
    public void encryptedBase64TextDecryptsBack() {
        byte[] encrypted = RC4Utils.encrypt(TEXT.getBytes(StandardCharsets.UTF_8), KEY);

        String base64 = Base64Utils.encode(encrypted);

        // The base64 text is passed as US-ASCII bytes, not as a String.
        assertEquals(TEXT, RC4Utils.decryptBase64String(base64.getBytes(StandardCharsets.US_ASCII), KEY));
    }

    @Test
    public void lzmaStreamWithUnknownSizeDecompressesToTheEndMarker() throws Exception {
        ByteArrayOutputStream lzma = new ByteArrayOutputStream();
        // size -1 in the header: the decoder has to stop at the end marker
        LZMAOutputStream out = new LZMAOutputStream(lzma, new LZMA2Options(), -1);
        out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        out.close();
        String base64 = Base64Utils.encode(RC4Utils.encrypt(lzma.toByteArray(), KEY));

        // Success here means the decoder stopped at the end marker instead of needing a length.
        assertEquals(TEXT, RC4Utils.decryptAndDecompress(base64.getBytes(StandardCharsets.US_ASCII), KEY));
    }
}
