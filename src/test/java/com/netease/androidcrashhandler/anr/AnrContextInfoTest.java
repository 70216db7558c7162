/*
 * Checks that AnrProxy writes the main looper's message context as JSON to messageContext.message
 * under the crash kit's upload path. The test points the static upload path at a directory in the
 * app's files dir, then polls for the file before parsing it.
 */
package com.netease.androidcrashhandler.anr;

import static org.junit.Assert.assertTrue;

import com.netease.androidcrashhandler.init.InitProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app's start hands the crash kit its context: the ANR context info is stored with it. */
@RunWith(RobolectricTestRunner.class)
public class AnrContextInfoTest {

    @Test
    public void storesTheMessageContextOfTheMainLooper() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crashhunter");
        dir.mkdirs();
        // Static field; it must be set before storageAnrContextInfo runs.
        InitProxy.sUploadFilePath = dir.getPath();
        File context = new File(dir, "messageContext.message");

        AnrProxy.getInstance().storageAnrContextInfo();

        // 100 waits of 50 ms give about 5 s; a file that does not exist yet also has length 0, so
        // the loop waits for its creation, and readAllBytes throws if it never appears.
        for (int i = 0; i < 100 && context.length() == 0; i++) {
            Thread.sleep(50);
        }
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(context.toPath()), StandardCharsets.UTF_8));
        assertTrue(stored.toString(), stored.has("handle_message") && stored.has("nonhandle_message"));
    }
}
