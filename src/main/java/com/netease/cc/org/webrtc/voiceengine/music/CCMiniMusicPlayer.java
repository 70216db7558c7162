/*
 * Plays a local audio file by pulling compressed samples with MediaExtractor, decoding them with
 * MediaCodec and writing the PCM to an AudioTrack, while handing each decoded chunk to a listener.
 * Public calls only post messages to one HandlerThread, whose handleMessage runs init, start,
 * pause, resume, stop, seek and release in the order they were posted. Two worker threads loop on
 * the shared state field: while it is PLAY the input thread feeds the codec and the output thread
 * drains it, otherwise they sleep, and they exit once state becomes RELEASE. Wired-headset,
 * Bluetooth and call-state listeners registered at init choose the stream type for the AudioTrack
 * and mute it during calls.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Handler.Callback so that every MSG_* message posted to the control handler lands in
 * handleMessage. The listener is called from the control thread, from both worker threads, and
 * from whichever thread calls setVolume.
 */
public class CCMiniMusicPlayer implements Handler.Callback {
    private final String TAG = "CCMiniMusicPlayer";
    // MediaExtractor
    private MediaExtractor mediaExtractor;
    // MediaCodec
    private MediaCodec mMediaCodec;
    // AudioTrack
    private AudioTrack mAudioTrack;
    // format
    private int sampleRate;
    private int channels;
    /**
     * Read from the track format in detectAudioFormat; doSeek multiplies it by the requested
     * fraction to get the seek position.
     */
    private long durationUs = 0;
    // buffer
    private MediaCodec.BufferInfo info;
    /**
     * Indexed by the buffer ids that dequeueInputBuffer and dequeueOutputBuffer return; the output
     * array is refetched when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;

    //control & do thread
    private final int MSG_INIT = 100;
    /**
     * Control codes go in Message.what for handleMessage, separate from the MUSIC_* codes that
     * doControlMusic reads from arg1.
     */
    private final int MSG_START = 101;
    private final int MSG_PAUSE = 102;
    private final int MSG_RESUME = 103;
    private final int MSG_STOP = 104;
    private final int MSG_SEEK = 105;
    private final int MSG_RELEASE = 110;
    /**
     * Created once by the start*Thread methods and reused for later plays, since those methods
     * only build a thread while the field is null; doRelease joins them.
     */
    private Thread inputThread = null;
    private Thread outputThread = null;
    private Context mContext;
    private HandlerThread controlThread;
    private Handler controlHandler;

    /**
     * Commands read from msg.arg1 by doControlMusic, with any argument carried in msg.obj.
     */
    public static final int MUSIC_PLAY = 1;
    public static final int MUSIC_PAUSE = 2;
    public static final int MUSIC_RESUME = 3;
    public static final int MUSIC_STOP = 4;
    public static final int MUSIC_SEEK = 5;
    public static final int MUSIC_VOLUME = 6;
    public static final int MUSIC_LOCAL_PLAY = 7;


    /**
     * Timeout in microseconds for each dequeue call, 10000 us = 10 ms, so a feed or drain pass
     * with no free buffer blocks for at most that long.
     */
    private final int TIMEOUT_US = 10000;

    private String url;

    // 状态控制
    private boolean sawInputEOS = false;
    /**
     * Set by the worker threads and cleared by doPlay and doSeek; once a flag is set, its worker
     * only sleeps 100 ms per pass until it is cleared again.
     */
    private boolean sawOutputEOS = false;
    /**
     * Reused output copy that only ever grows: it is reallocated when a chunk is larger than its
     * current length. The listener receives this same array, and the next drain pass overwrites
     * it.
     */
    private byte[] decodeData = null;

    /**
     * Time of the last sample read; the end-of-stream input buffer is queued with this value
     * because the extractor has no sample time left to give.
     */
    private long decoderTimeUs = 0;
    /**
     * Presentation time of the last written chunk in milliseconds; doSeek sets it to -1 until the
     * first chunk after the seek is written.
     */
    private long presentTimeMs = 0;

    /**
     * Volume the caller asked for, rounded to two decimals by setVolume; doSetVolume clamps it
     * only when applying it, so this value is never changed by the clamp.
     */
    private float volume = 1.0f;
    /**
     * When false, decoding and onAudioData continue, but doSetVolume drives the AudioTrack volume
     * to 0.
     */
    private boolean enableAudioTrackPlay = true;


    /**
     * True while a worker is inside feedData or drainData; waitMediaCodecFinish polls these flags
     * before the codec or track is flushed, stopped or released.
     */
    private AtomicBoolean inputThreadWork = new AtomicBoolean(false);
    private AtomicBoolean outputThreadWork = new AtomicBoolean(false);

    /**
     * Static, so it applies to every instance; when false, registReceiver skips the call-state
     * listener and isInCall stays false.
     */
    public static boolean phoneStatePermission = true;
    private AudioManager audioManager = null;
    /**
     * streamType is the stream the current AudioTrack was built for, and targetStreamType is what
     * the headset logic wants; drainData and newAudioTrack close the gap by rebuilding the track.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    private int targetStreamType = AudioManager.STREAM_MUSIC;

    /**
     * Error codes are passed to onError: the first three and ERROR_STATE come from doPlay's return
     * value, and ERROR_DECODER comes from onCodecException.
     */
    public interface AudioListener {
        int ERROR_FILE_NOT_EXIST = 1;
        int ERROR_FORMAT = 2;
        int ERROR_INIT_AUDIO_TRACK = 3;
        int ERROR_STATE = 4;
        int ERROR_DECODER = 0;

        /**
         * length is the number of valid bytes; the array may be longer and is reused between
         * calls.
         */
        public void onAudioData(byte[] data, int length);
        public void onVolumeChange(float volume);
        public void onMusicStart(int sampleRate, int channels);
        public void onPlayEnd(String url);
        public void onError(int errorCode);
        public void onStateChange(int newState);
    }
    private AudioListener listener;

    /**
     * id() is the value handed to onStateChange.
     */
    enum STATE {
        PLAY(1), PAUSE(2), STOP(3), RELEASE(4);
        private int mValue;
        STATE(int value) {
            mValue = value;
        }
        public int id() {
            return mValue;
        }
    }
    /**
     * Written only by changeState, on the control thread, and read by both worker loops to decide
     * whether to work, sleep or exit.
     */
    private STATE state = STATE.STOP;


    /**
     * Stores the context and listener only; no thread or decoder exists until the first play call.
     */
    public CCMiniMusicPlayer(Context context, AudioListener listener) {
        this.listener = listener;
        mContext = context;
    }

    /**
     * The first call creates the control thread and handler and posts MSG_INIT ahead of MSG_START,
     * so the receivers and stream type are set before the first track is built. Later calls post
     * only MSG_START, which doPlay rejects with ERROR_STATE unless the player is stopped.
     */
    public void play(String path) {
        if (controlThread == null) {
            controlThread = new HandlerThread("AudioDecodeThread");
            controlThread.start();
        }
        if (controlHandler == null) {
            controlHandler = new Handler(controlThread.getLooper(), this);
            controlHandler.obtainMessage(MSG_INIT).sendToTarget();
        }
        controlHandler.obtainMessage(MSG_START, path).sendToTarget();
    }

    /**
     * Before the first play the handler is null, so this call and the ones below do nothing.
     */
    public void pause() {
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_PAUSE).sendToTarget();
        }
    }

    public void resume() {
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_RESUME).sendToTarget();
        }
    }

    public void stop() {
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_STOP).sendToTarget();
        }
    }
    /**
     * percent is a fraction of the duration: 0.5 on a 240000000 us track seeks to 120000000 us,
     * snapped to the nearest sync sample.
     */
    public void seek(float percent) {
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_SEEK, 0, 0, Float.valueOf(percent)).sendToTarget();
        }
    }

    /**
     * Rounds through the "#.##" pattern, so 0.456 becomes "0.46" and then 0.46f. It runs directly
     * on the caller's thread rather than through the control handler.
     */
    public void setVolume(float v) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        this.volume = Float.valueOf(decimalFormat.format(v));
        doSetVolume(volume);
    }
    /**
     * Returns without notifying if no track exists yet. Otherwise it reports the unclamped value,
     * then applies the value clamped to 0..0.8, or 0 when local playback is off or a call is
     * active. For example, 1.0 plays at 0.8 and -0.2 plays at 0. API 21 and later use setVolume;
     * older versions set both stereo channels.
     */
    private void doSetVolume(float v) {
        if (mAudioTrack == null) {
            return;
        }
        if (listener != null) {
            listener.onVolumeChange(v);
        }
        float realV = v;
        if (enableAudioTrackPlay && !isInCall) {
            realV = Math.min(realV, 0.80f);
            realV = Math.max(realV, 0.f);
        } else {
            realV = 0.f;
        }
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                mAudioTrack.setVolume(realV);
            } else {
                mAudioTrack.setStereoVolume(realV, realV);
            }
        } catch (Exception e) {
        }
    }
    /**
     * May return -1 right after a seek, until the next chunk is written.
     */
    public long getMusicTsMs() {
        return presentTimeMs;
    }
    public long getMusicDurationUs() {
        return durationUs;
    }
    /**
     * Posts MSG_RELEASE, then quitSafely lets already-queued messages, including the release, run
     * before the looper ends. join blocks the caller until the control thread has finished
     * doRelease.
     */
    public void release() {
        if (state == STATE.RELEASE) {
            return;
        }
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_RELEASE).sendToTarget();
        }
        if (controlThread != null) {
            try {
                // 等待播放线程退出
                controlThread.quitSafely();
                controlThread.join();
                controlThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        controlHandler = null;
    }

    /**
     * Checks run in order: the file exists, the state is STOP, an audio track decodes, and the
     * AudioTrack starts. The first failure's code is returned, and url is stored even when a check
     * fails. State becomes PLAY and the positions and EOS flags are reset before the workers
     * start, so their loops begin feeding at once. Returns 0 on success.
     */
    private int doPlay(String url) {
        this.url = url;
        if (!isFileExist(url)) {
            return AudioListener.ERROR_FILE_NOT_EXIST;
        }
        if (state != STATE.STOP) {
            return AudioListener.ERROR_STATE;
        }
        if (!detectAudioFormat(url)) {
            return AudioListener.ERROR_FORMAT;
        }
        if (!initAudioTrack(sampleRate, channels)) {
            return AudioListener.ERROR_INIT_AUDIO_TRACK;
        }
        changeState(STATE.PLAY);
        decoderTimeUs = 0;
        presentTimeMs = 0;
        sawInputEOS = false;
        sawOutputEOS = false;
        listener.onMusicStart(sampleRate, channels);
        listener.onStateChange(state.id());
        startInputThread();
        startOutputThread();
        return 0;
    }
    /**
     * Polls at most 100 times at 10 ms, about one second, and returns early once neither worker is
     * inside a codec call. Callers first move the state away from PLAY so the workers do not
     * re-enter.
     */
    private void waitMediaCodecFinish() {
        // 最大等待1秒
        int timeout = 100;
        while ((inputThreadWork.get() || outputThreadWork.get()) && timeout > 0) {
            sleep(10);
            timeout--;
        }
    }

    /**
     * Acts only when changeState accepts STOP, that is from PLAY or PAUSE. It waits for the
     * workers before stopping the codec so neither is mid-call. The worker threads stay alive and
     * sleep while stopped.
     */
    private void doStop() {
        if (changeState(STATE.STOP)) {
            listener.onStateChange(state.id());
            waitMediaCodecFinish();
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaExtractor.release();
                mediaExtractor = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only PLAY can move to PAUSE. Leaving PLAY makes both workers sleep; pausing the track keeps
     * the audio it has already buffered.
     */
    private void doPause() {
        if (changeState(STATE.PAUSE)) {
            listener.onStateChange(state.id());
            try {
                mAudioTrack.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The explicit PAUSE check matters because changeState would also let STOP move to PLAY, which
     * would resume a stopped player with no decoder.
     */
    private void doResume() {
        if (state != STATE.PAUSE) {
            return;
        }
        if (changeState(STATE.PLAY)) {
            listener.onStateChange(state.id());
            try {
                mAudioTrack.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captures the state first so the player resumes only if it was playing. doPause does nothing
     * if the player is already paused.
     */
    private void doSeek(float percent) {
        STATE playState = state;
        if (playState == STATE.STOP || playState == STATE.RELEASE) {
            return;
        }
        // 先暂停 AudioTrack 和 MediaCodec
        doPause();
        // The workers are idled before both flushes so no dequeue runs on buffers being discarded.
        // Clearing the EOS flags lets them feed again after an earlier seek reached the end.
        waitMediaCodecFinish();
        try {
            mAudioTrack.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 清除 AudioTrack 和 MediaCodec 缓冲区
        presentTimeMs = -1;
        mAudioTrack.flush();
        mMediaCodec.flush();
        sawInputEOS = false;
        sawOutputEOS = false;

        // Multiplies the fraction by the duration in microseconds and truncates to long;
        // SEEK_TO_CLOSEST_SYNC may land before or after that point.
        mediaExtractor.seekTo((long) (percent * durationUs), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // 如果需要，恢复播放
        if (playState == STATE.PLAY) {
            doResume();
        }
    }

    /**
     * Runs after state is RELEASE, so both worker loops exit and the joins return. Only then are
     * the codec, track and extractor freed, each step tolerating exceptions, and the context is
     * dropped.
     */
    private void doRelease() {
        unRegisterReceiver();
        if (inputThread != null) {
            try {
                inputThread.join();
            } catch (Exception ignored) {
            }
            inputThread = null;
        }
        if (outputThread != null) {
            try {
                outputThread.join();
            } catch (Exception ignored) {
            }
            outputThread = null;
        }
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
            }
            mMediaCodec = null;
        }
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();
            } catch (Exception e) {
            }
            mAudioTrack = null;
        }
        if (mediaExtractor != null) {
            try {
                mediaExtractor.release();
            } catch (Exception e) {
            }
            mediaExtractor = null;
        }
        mContext = null;
    }


    /**
     * Stops and releases the previous track only if it is playing. The new track uses 16-bit PCM
     * at the minimum buffer size, with stereo for exactly 2 channels and mono for any other count.
     * It adopts targetStreamType, which is how a headset change is applied.
     */
    private void newAudioTrack(int sampleRate, int channels) throws Exception {
        try {
            if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        streamType = targetStreamType;
        mAudioTrack = new AudioTrack(streamType, sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.setPlaybackRate(sampleRate);
    }

    /**
     * Applies the current volume before play so the first samples are already at the right level.
     * Returns false on any exception.
     */
    private boolean initAudioTrack(int sampleRate, int channels) {
        boolean res = true;
        try {
            newAudioTrack(sampleRate, channels);
            doSetVolume(volume);
            mAudioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Treats the url as a local file path; any exception counts as the file not existing.
     */
    private boolean isFileExist(String url) {
        boolean res = true;
        try {
            File file = new File(url);
            if (!file.exists()) {
                res = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    private void onPlayEnd() {
        listener.onPlayEnd(url);
    }

    /**
     * Runs on a worker thread, so it posts stop through the handler, and doStop then runs on the
     * control thread after waiting for the workers.
     */
    private void onCodecException() {
        listener.onError(AudioListener.ERROR_DECODER);
        stop();
    }


    /**
     * Reuses the extractor if one exists and picks the first track whose MIME type starts with
     * "audio". That track supplies the sample rate, channel count and duration, and the decoder is
     * configured without a surface. Selecting the track makes readSampleData return only its
     * samples. Returns false if no audio track exists or any call throws.
     */
    private boolean detectAudioFormat(String url) {
        boolean res = false;
        try {
            if (mediaExtractor == null) {
                mediaExtractor = new MediaExtractor();
            }
            mediaExtractor.setDataSource(url);
            // 获取音频格式
            int numTracks = mediaExtractor.getTrackCount();
            int trackIndex = -1;
            for (int i = 0; i < numTracks; i++) {
                MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    trackIndex = i;
                    break;
                }
            }
            if (trackIndex < 0) {
                return false;
            }
            MediaFormat format = mediaExtractor.getTrackFormat(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            mMediaCodec = MediaCodec.createDecoderByType(mime);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
            mMediaCodec.configure(format, null, null, 0);
            mMediaCodec.start();
            codecInputBuffers = mMediaCodec.getInputBuffers();
            codecOutputBuffers = mMediaCodec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();

            mediaExtractor.selectTrack(trackIndex);
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Each pass dequeues at most one input buffer and copies one sample into it. A negative read
     * size marks the end: an empty buffer flagged END_OF_STREAM is queued, and advance is skipped.
     * Any exception reports ERROR_DECODER and posts a stop.
     */
    private void feedData() {
        try {
            if(sawInputEOS) {
                sleep(100);
                return;
            }
            int inputBufferId = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = codecInputBuffers[inputBufferId];
                int readSize = mediaExtractor.readSampleData(inputBuffer, 0);
                if (readSize < 0) {
                    readSize = 0;
                    sawInputEOS = true;
                } else {
                    decoderTimeUs = mediaExtractor.getSampleTime();
                }
                mMediaCodec.queueInputBuffer(inputBufferId, 0, readSize, decoderTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM:0);
                if(!sawInputEOS) {
                    mediaExtractor.advance();
                }
            }
        } catch (Exception e) {
            onCodecException();
            e.printStackTrace();
        }
    }

    /**
     * The loop polls state without blocking: it feeds while in PLAY, sleeps 100 ms in PAUSE or
     * STOP, and ends once RELEASE is seen.
     */
    private void startInputThread() {
        if(inputThread == null) {
            inputThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (state != STATE.RELEASE) {
                        switch (state) {
                            case PLAY:
                                inputThreadWork.set(true);
                                feedData();
                                inputThreadWork.set(false);
                                break;
                            default:
                                sleep(100);
                                break;
                        }
                    }
                }
            });
            inputThread.start();
        }
    }

    /**
     * Each pass dequeues at most one output buffer and copies it into decodeData. Empty chunks are
     * not written, but still release their buffer and are checked for the EOS flag. If the target
     * stream changed, the track is rebuilt before the write. The listener sees the data before the
     * track does. Because sawOutputEOS is set, onPlayEnd fires once per stream.
     */
    private void drainData() {
        try {
            if(sawOutputEOS) {
                sleep(100);
                return;
            }
            int outputBufferId = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputBufferId >= 0) {
                ByteBuffer outputBuffer = codecOutputBuffers[outputBufferId];
                if(decodeData == null || decodeData.length < info.size) {
                    decodeData = new byte[info.size];
                    Log.i(TAG, "new alloc size " + info.size);
                }
                outputBuffer.get(decodeData, 0, info.size);
                outputBuffer.clear();
                if (info.size > 0) {
                    presentTimeMs = info.presentationTimeUs/1000;
                    if (targetStreamType != streamType) {
                        // 切换音频类型
                        streamType = targetStreamType;
                        initAudioTrack(sampleRate, channels);
                    }
                    listener.onAudioData(decodeData, info.size);
                    mAudioTrack.write(decodeData, 0, info.size);
                }
                mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                    onPlayEnd();
                }
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = mMediaCodec.getOutputBuffers();
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                // Only the playback rate follows a format change; the channel layout of the
                // existing track is kept.
                mAudioTrack.setPlaybackRate(newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            }
        } catch (Exception e) {
            onCodecException();
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the input loop: it drains while in PLAY, sleeps in other states, and ends on
     * RELEASE.
     */
    private void startOutputThread() {
        if(outputThread == null) {
            outputThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (state != STATE.RELEASE) {
                        switch (state) {
                            case PLAY:
                                outputThreadWork.set(true);
                                drainData();
                                outputThreadWork.set(false);
                                break;
                            default:
                                sleep(100);
                                break;
                        }
                    }
                }
            });
            outputThread.start();
        }
    }

    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Allowed moves are PLAY to PAUSE, STOP or RELEASE; PAUSE to PLAY, STOP or RELEASE; and STOP
     * to PLAY or RELEASE. Nothing leaves RELEASE. Asking for the current state returns false, so a
     * second pause sends no duplicate callback.
     */
    private boolean changeState(STATE newState) {
        boolean res = false;
        switch (state) {
            case PLAY:
                if (newState == STATE.PAUSE || newState == STATE.STOP || newState == STATE.RELEASE) {
                    state = newState;
                    res = true;
                }
                break;
            case PAUSE:
                if (newState == STATE.PLAY || newState == STATE.STOP || newState == STATE.RELEASE) {
                    state = newState;
                    res = true;
                }
                break;
            case STOP:
                if (newState == STATE.PLAY || newState == STATE.RELEASE) {
                    state = newState;
                    res = true;
                }
                break;
            default:
                break;
        }
        return res;
    }


    /**
     * The type of msg.obj must match the command: String for play, Float for seek and volume,
     * Boolean for local play, or the cast throws. Local-play and volume changes take effect on the
     * caller's thread; the other commands are queued.
     */
    public void doControlMusic(Message msg) {
        if (state == STATE.RELEASE) {
            return;
        }
        switch (msg.arg1) {
            case MUSIC_PLAY:
                play((String) msg.obj);
                break;
            case MUSIC_PAUSE:
                pause();
                break;
            case MUSIC_RESUME:
                resume();
                break;
            case MUSIC_STOP:
                stop();
                break;
            case MUSIC_SEEK:
                seek((float) msg.obj);
                break;
            case MUSIC_VOLUME:
                setVolume((float) msg.obj);
                break;
            case MUSIC_LOCAL_PLAY:
                enableAudioTrackPlay = (boolean) msg.obj;
                doSetVolume(volume);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the control thread, so the do* methods never overlap one another. Non-zero results
     * from doPlay go to onError.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT:
                registReceiver();
                break;
            case MSG_START:
                int res = doPlay((String) msg.obj);
                if (res != 0) {
                    if (listener != null) {
                        listener.onError(res);
                    }
                }
                break;
            case MSG_PAUSE:
                doPause();
                break;
            case MSG_RESUME:
                doResume();
                break;
            case MSG_STOP:
                doStop();
                break;
            case MSG_SEEK:
                doSeek((float) msg.obj);
                break;
            case MSG_RELEASE:
                // The state is switched before doRelease so both worker loops see RELEASE and
                // exit, which lets the joins inside doRelease return.
                changeState(STATE.RELEASE);
                doRelease();
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * Holds the wired-headset plug broadcast action, used as the filter in initHeadSet.
     */
    private static String PERMISSION_HEADSET = "android.intent.action.HEADSET_PLUG";
    private BluetoothProfile.ServiceListener mBTHeadsetListener;
    private BroadcastReceiver mBTHeadsetReceiver;
    private BluetoothAdapter mBTAdapter;
    /**
     * Updated by the broadcast receivers and read by updateStreamType; the Bluetooth flag takes
     * effect only when updateStreamType next runs.
     */
    private boolean mIsBTHeadsetPlugged = false;
    private boolean mIsBTHeadSetRegistered = false;
    private BroadcastReceiver ccHeadsetReceiver = null;
    private boolean mIsHeadSetRegistered = false;
    private boolean mIsWiredHeadsetPlugged = false;

    /**
     * Set by the call-state listener; while true, doSetVolume drives the track to 0.
     */
    private boolean isInCall = false;



    /**
     * Returns without registering when the BLUETOOTH permission is missing. The service listener
     * has empty callbacks and is used only to request the headset profile proxy. The receiver sets
     * the Bluetooth flag from connection-state and adapter-state broadcasts, and the current
     * profile connection state seeds the flag.
     */
    void initBluetooth(Context context) {
        if (context == null) {
            return;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mBTHeadsetListener == null) {
            try {
                mBTHeadsetListener = new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    }

                    public void onServiceDisconnected(int profile) {
                    }
                };
            } catch (Exception ignored) {

            }
        }
        if (!hasPermission(context, Manifest.permission.BLUETOOTH)) {
            return;
        }
        try {
            mBTHeadsetReceiver = new BroadcastReceiver() {
                public void onReceive(Context receiverContext, Intent intent) {
                    String s = intent.getAction();
                    if (s.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                        int connectionState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -99);
                        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        if (connectionState == 0) {
                            mIsBTHeadsetPlugged = false;
                        } else if (connectionState == 2 && (device != null) && ((device.getBluetoothClass().hasService(2097152)) || (device.getBluetoothClass().hasService(4194304)))) {
                            mIsBTHeadsetPlugged = true;
                        }
                    } else if (s.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                        switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -99)) {
                            case 12:
                                mIsBTHeadsetPlugged = true;
                                break;
                            case 10:
                                mIsBTHeadsetPlugged = false;
                                break;
                        }
                    }
                }
            };
        } catch (Exception ignored) {
        }
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((mBTAdapter != null) && (mBTHeadsetListener != null)) {
            mBTAdapter.getProfileProxy(context, mBTHeadsetListener, BluetoothProfile.HEADSET);
            if (2 == mBTAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                mIsBTHeadsetPlugged = true;
            }
            IntentFilter filter = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
            filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
            filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            context.registerReceiver(mBTHeadsetReceiver, filter);
            mIsBTHeadSetRegistered = true;
        }
    }

    /**
     * The receiver maps the plug broadcast's state extra to the wired flag, then recomputes the
     * target stream. The flag is seeded from audioManager, which registReceiver must set before
     * this runs.
     */
    private void initHeadSet(Context context) {
        if (ccHeadsetReceiver == null) {
            ccHeadsetReceiver = new BroadcastReceiver() {
                public void onReceive(Context receiverContext, Intent intent) {
                    switch (intent.getAction()) {
                        case "android.intent.action.HEADSET_PLUG":
                            switch (intent.getIntExtra("state", 0)) {
                                case 1:
                                    mIsWiredHeadsetPlugged = true;
                                    break;
                                case 0:
                                    mIsWiredHeadsetPlugged = false;
                                    break;
                            }
                            break;
                        default:
                    }
                    updateStreamType();
                }
            };
        }
        if (context != null) {
            try {
                context.registerReceiver(ccHeadsetReceiver, new IntentFilter(PERMISSION_HEADSET));
            } catch (Exception ignored) {

            }
            mIsHeadSetRegistered = true;
        }
        mIsWiredHeadsetPlugged = audioManager.isWiredHeadsetOn();

    }
    private PhoneStateListener mPhoneListener;

    /**
     * Any call state other than idle counts as in call, and the volume is reapplied so the track
     * goes silent or restores at once. The initial state is read right after listening starts.
     */
    private void initPhoneStateListener(Context context) {
        if (context != null) {
            TelephonyManager mPhone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    super.onCallStateChanged(state, phoneNumber);
                    isInCall = state != TelephonyManager.CALL_STATE_IDLE;
                    doSetVolume(volume);
                }
            };
            try {
                mPhone.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                isInCall = mPhone.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                doSetVolume(volume);
            } catch (Exception e) {
            }

        }
    }

    private boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs once, from MSG_INIT. audioManager is fetched first because initHeadSet reads it, and
     * the closing updateStreamType sets the target from the seeded flags before MSG_START builds
     * the first track.
     */
    private void registReceiver() {
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        initHeadSet(mContext);
        initBluetooth(mContext);
        if (phoneStatePermission) {
            initPhoneStateListener(mContext);
        }
        updateStreamType();
    }

    /**
     * Unregisters only the receivers that their registered flags mark, ignoring exceptions. It
     * runs at the start of doRelease, while mContext is still set.
     */
    private void unRegisterReceiver() {
        if (mBTAdapter != null) {
            mBTAdapter = null;
        }
        if (mBTHeadsetListener != null) {
            mBTHeadsetListener = null;
        }
        if (mContext != null) {
            if (ccHeadsetReceiver != null && mIsHeadSetRegistered) {
                try {
                    mContext.unregisterReceiver(ccHeadsetReceiver);
                } catch (Exception ignored) {

                }
                mIsHeadSetRegistered = false;
            }
            if (mBTHeadsetReceiver != null && mIsBTHeadSetRegistered) {
                try {
                    mContext.unregisterReceiver(mBTHeadsetReceiver);
                } catch (Exception ignored) {

                }
                mIsBTHeadSetRegistered = false;
            }
            if (mPhoneListener != null) {
                try {
                    ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception ignored) {

                }
                mPhoneListener = null;
            }
        }
        ccHeadsetReceiver = null;
        mBTHeadsetReceiver = null;
    }

    /**
     * Uses the voice-call stream unless a wired or Bluetooth headset is connected. Only the target
     * changes here; drainData rebuilds the track with it on the next written chunk, or
     * newAudioTrack adopts it on the next play.
     */
    private void updateStreamType() {
        int newType = AudioManager.STREAM_VOICE_CALL;
        if (mIsBTHeadsetPlugged || mIsWiredHeadsetPlugged) {
            newType = AudioManager.STREAM_MUSIC;
        }
        if (newType != targetStreamType) {
            targetStreamType = newType;
        }
    }

    /**
     * These getters read fields written on other threads; sampleRate and channels keep the values
     * from the last successful format detection.
     */
    public int getSampleRate() {
        return sampleRate;
    }
    public int getChannels() {
        return channels;
    }

    public float getMusicVolume() {
        return volume;
    }

    public int getStreamType() {
        return streamType;
    }
}
