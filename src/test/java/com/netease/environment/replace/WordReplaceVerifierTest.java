/*
 * Writes a word list in the server's encoded form into PatternLoader's directory. It then calls
 * verifyReplacement with the raw input and its normalized form and checks the JSON answer. The
 * tests cover a packed list, a plain list matched on normalized text, list settings for PCRE mode
 * and replacement, and a source whose length differs from the input.
 */
package com.netease.environment.replace;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.netease.environment.convert.Base64Utils;
import com.netease.environment.convert.RC4Utils;
import com.netease.environment.convert.StringNormalizer;
import com.netease.environment.pattern.PatternLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WordReplaceVerifierTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes the list as the server ships it: base64(rc4(lzma(json))) or base64(rc4(json)). */
    private void writeList(String json, boolean packed) throws Exception {
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        byte[] content = plain;
        if (packed) {
            ByteArrayOutputStream lzma = new ByteArrayOutputStream();
            // Here the known uncompressed length goes into the LZMA header.
            LZMAOutputStream out = new LZMAOutputStream(lzma, new LZMA2Options(), plain.length);
            out.write(plain);
            out.close();
            content = lzma.toByteArray();
        }
        File dir = new File(context.getFilesDir(), PatternLoader.DIR);
        dir.mkdirs();
        // The packed and plain forms go to different files, PACKED_LIST and PLAIN_LIST.
        FileOutputStream fos = new FileOutputStream(new File(dir, packed ? PatternLoader.PACKED_LIST : PatternLoader.PLAIN_LIST));
        // Encrypted with the loader's own KEY and written as US-ASCII base64, matching the shipped
        // format.
        fos.write(Base64Utils.encode(RC4Utils.encrypt(content, PatternLoader.KEY)).getBytes(StandardCharsets.US_ASCII));
        fos.close();
    }

    private static JSONObject verify(Context context, String input) throws Exception {
        return new JSONObject(WordReplaceVerifier.verifyReplacement(context, input, StringNormalizer.normalize(input)));
    }

    @Test
    public void packedListMasksListedWordAndPassesCleanSentence() throws Exception {
        // The Java literal buy\\\\s*gold becomes buy\\s*gold in the JSON text, which decodes to
        // the regex buy\s*gold.
        writeList("{\"regex\":{\"insult\":\"fool\",\"spam\":\"buy\\\\s*gold\"}}", true);

        // FOOL still hits the fool rule, so matching ignores case. The word becomes a single * and
        // regularId names the rule.
        JSONObject masked = verify(context, "You FOOL, go away");
        assertEquals(206, masked.getInt("code"));
        assertEquals("You *, go away", masked.getString("message"));
        assertEquals("insult", masked.getString("regularId"));

        JSONObject clean = verify(context, "hello there");
        // An input with no hit gives code 200 and message pass.
        assertEquals(200, clean.getInt("code"));
        assertEquals("pass", clean.getString("message"));
    }

    @Test
    public void plainListMatchesOnNormalizedSourceAndMasksOriginalText() throws Exception {
        writeList("{\"regex\":{\"insult\":\"fool\"}}", false);

        // full-width letters normalize to "fool"; the original characters are what gets masked
        JSONObject masked = verify(context, "ｆｏｏｌ ok");
        assertEquals("* ok", masked.getString("message"));
    }

    @Test
    public void pcreModeUsesListSettingsAndReportsEveryMatchingRule() throws Exception {
        // settings turn on pcre and set # as the replacement; the zzz rule matches nothing.
        writeList("{\"settings\":{\"pcre\":true,\"replacement\":\"#\"},"
                + "\"regex\":{\"insult\":\"fool\",\"spam\":\"buy\\\\s*gold\",\"unused\":\"zzz\"}}", true);

        JSONObject masked = verify(context, "fool! buy gold, fool");
        assertEquals(206, masked.getInt("code"));
        // Every match is replaced, both fools and buy gold with its space. regularId lists only
        // the rules that matched, joined by commas, so unused is absent.
        assertEquals("#! #, #", masked.getString("message"));
        assertEquals("insult,spam", masked.getString("regularId"));
    }

    @Test
    public void sourceOfOtherLengthIsRefusedBeforeMatching() throws Exception {
        writeList("{\"regex\":{\"insult\":\"fool\"}}", true);

        // fools is one character longer than fool. The answer masks the whole input as a single *
        // and gives route R_1.
        JSONObject result = new JSONObject(WordReplaceVerifier.verifyReplacement(context, "fool", "fools"));
        assertEquals(206, result.getInt("code"));
        assertEquals("*", result.getString("message"));
        assertEquals("R_1", result.getString("route"));
    }
}
