/*
 * Drives CCMiniMusicManager against Robolectric's shadowed extractor, codec and audio track. Each
 * state-listener callback is recorded as a string in a queue, and the PCM bytes written to any
 * AudioTrack are summed. One test plays a made-up AAC track through a pass-through decoder and
 * checks the start and end callbacks, the reported format, and that every sample byte reached the
 * track. The other checks the error codes for a missing file and for a video-only file.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CCMiniMusicManagerTest {
    /**
     * A blocking queue lets each test wait, with a timeout, for callbacks in the order they were
     * made.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Totals the bytes of every AudioTrack write; it is atomic so that writes made on another
     * thread are counted correctly.
     */
    private final AtomicInteger bytesPlayed = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener =
            (track, audioData, format) -> bytesPlayed.addAndGet(audioData.length);
    private CCMiniMusicManager manager;

    @Before
    public void setUp() {
        manager = CCMiniMusicManager.getMusicManager(RuntimeEnvironment.getApplication());
        manager.setStateListener(new CCMiniMusicStateListener() {
            @Override
            public void onPlayEnd(String sourceString) {
                heard.add("end " + sourceString);
            }

            @Override
            public void onError(int errorCode) {
                heard.add("error " + errorCode);
            }

            @Override
            public void onMusicStart() {
                heard.add("start");
            }
        });
        // The shadow's listener registry is static, so tearDown must remove this listener or later
        // tests would keep counting into this instance.
        ShadowAudioTrack.addAudioDataListener(trackListener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(trackListener);
        manager.release();
    }

    // a file on disk, whose tracks Robolectric's extractor serves
    private String mediaFile(String name, MediaFormat format, byte[] samples) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(samples);
        }
        // The extractor shadow is keyed by this path's DataSource, so play(path) finds a track
        // with this format and sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, samples);
        return file.getAbsolutePath();
    }

    @Test
    public void playsLocalFileToTheEnd() throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        // 250000 µs, the exact value the test later expects from getMusicDurationUs.
        format.setLong(MediaFormat.KEY_DURATION, 250000L);
        byte[] samples = new byte[8000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 7);
        }
        // a pass-through decoder: the "decoded" pcm is the sample data
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        String path = mediaFile("short.m4a", format, samples);

        manager.play(path);

        // Start must come before end. Each poll waits up to ten seconds and returns null on
        // timeout, which fails the equality.
        assertEquals("start", heard.poll(10, TimeUnit.SECONDS));
        assertEquals("end " + path, heard.poll(10, TimeUnit.SECONDS));
        assertEquals(16000, manager.getSampleRate());
        assertEquals(1, manager.getChannels());
        assertEquals(250000L, manager.getMusicDurationUs());
        assertEquals(samples.length, bytesPlayed.get());
    }

    @Test
    public void playErrorsReachTheStateListener() throws Exception {
        // The file is never created, so play fails and the listener hears error code 1.
        manager.play(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp3").getAbsolutePath());
        assertEquals("error 1", heard.poll(10, TimeUnit.SECONDS));

        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 64);
        // A file whose only track is video gives error code 2.
        manager.play(mediaFile("clip.mp4", video, new byte[16]));
        assertEquals("error 2", heard.poll(10, TimeUnit.SECONDS));
        // No further callback, such as an end, has followed either error at this point.
        assertTrue(heard.isEmpty());
    }
}
