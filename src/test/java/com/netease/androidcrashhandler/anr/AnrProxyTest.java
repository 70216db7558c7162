/*
 * Checks that the ANR watchdog writes a report into crashhunter.anr under the configured upload
 * path while the main looper cannot run. It points InitProxy at a fresh directory, starts
 * AnrProxy, then polls the file.
 */
package com.netease.androidcrashhandler.anr;

import static org.junit.Assert.assertTrue;

import com.netease.androidcrashhandler.init.InitProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AnrProxyTest {

    @Test
    public void watchDogReportsBlockedMainThreadToAnrFile() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crashhunter");
        dir.mkdirs();
        // Set before start(), because the file the test reads later lies inside this directory.
        InitProxy.getInstance().sUploadFilePath = dir.getPath();
        File anrFile = new File(dir, "crashhunter.anr");

        AnrProxy.getInstance().start();

        // the test thread is the main looper's thread: while it waits here, the watchdog's tick never runs
        for (int i = 0; i < 100 && anrFile.length() == 0; i++) {
            // Up to 100 sleeps of 100 ms, about ten seconds, ending early once the file has any
            // bytes.
            Thread.sleep(100);
        }
        // If no file was written, readAllBytes throws and fails the test before the assertion is
        // reached.
        String report = new String(Files.readAllBytes(anrFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("Application Not Responding for at least 5000 ms"));
    }
}
