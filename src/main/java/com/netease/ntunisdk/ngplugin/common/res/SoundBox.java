/*
 * Loads two short sound effects from an app's assets into a SoundPool and plays them by type.
 * loadSounds builds a fresh pool unless the same AssetManager, compared by hash code, already
 * loaded successfully. If the given manager fails, it falls back to the one saved by init. Each
 * clip is indexed twice: by sound type for playSound, and by the pool's sample id so the
 * load-complete listener can mark it ready. Volume is one static value shared by every instance;
 * all public methods except setPlaySoundVolume synchronize on the instance.
 */
package com.netease.ntunisdk.ngplugin.common.res;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class SoundBox {
    /**
     * Keyed by SOUND_TYPE value, 1 for click and 2 for alert; playSound looks clips up here.
     */
    private final Map<Integer, SoundClip> soundsById = new HashMap<>();
    /**
     * Keyed by the sample id that SoundPool.load returns, so onLoadComplete can find the clip it
     * is reporting on.
     */
    private final Map<Integer, SoundClip> soundsByLoadId = new HashMap<>();
    private AssetManager assetManager;
    private SoundPool soundPool;
    /**
     * Hash code of the AssetManager whose two sounds both loaded; -1 means none, and release
     * resets it to that.
     */
    private int loadedManagerHash = -1;
    /**
     * Static, so setting it through one instance changes playback volume for all of them.
     */
    private static float playVolume = 1.0f;

    /**
     * Only logs and reports whether the volume is usable; loadSounds logs a false result but loads
     * anyway.
     */
    private boolean checkPlayVolume() {
        float soundVolume = playVolume;
        PluginLogger.detail("SoundBox: current soundVolume is " + soundVolume);
        return isVolumeValid(soundVolume);
    }

    private boolean isVolumeValid(float volume) {
        // Accepts the range (0, 1]; zero, negative or larger values make playSound skip playback.
        return volume > 0.0f && volume <= 1.0f;
    }

    private boolean loadSoundPool(AssetManager assetManager) {
        if (assetManager == null) {
            return false;
        }
        boolean hasDefaultSoundPool = false;
        // Same manager as the last full load: nothing is reloaded, and the inner check only
        // decides whether the log marks these as the default sounds saved by init.
        if (assetManager.hashCode() == this.loadedManagerHash) {
            if (this.assetManager != null && this.assetManager.hashCode() == this.loadedManagerHash) {
                hasDefaultSoundPool = true;
            }
            PluginLogger.detail("SoundBox: sounds has been loaded in " + Integer.toHexString(this.loadedManagerHash) + (hasDefaultSoundPool ? "(默认音效)" : ""));
            return true;
        }
        // Clears both maps and frees the old pool first, so sample ids from a previous pool never
        // stay mapped to clips.
        release();
        // Allows at most 5 simultaneous streams.
        this.soundPool = new SoundPool(5, 3, 0);
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                PluginLogger.detail("SoundBoxonLoadComplete soundPool=" + (soundPool == SoundBox.this.soundPool) + ", sampleId=" + sampleId + ", success=" + (status == 0));
                // Ignores callbacks from a pool that has already been replaced, and failed loads
                // (status not 0), so a clip becomes playable only when its own current pool
                // reports success.
                if (soundPool == SoundBox.this.soundPool && status == 0) {
                    SoundClip soundClip = (SoundClip) SoundBox.this.soundsByLoadId.get(Integer.valueOf(sampleId));
                    if (soundClip != null) {
                        soundClip.setLoaded(true);
                    }
                }
            }
        });
        boolean result = false;
        // Short-circuits, so if click fails then alert is never loaded. The hash is recorded only
        // when both succeed, so a partial load is rebuilt on the next call.
        if (loadSound(assetManager, 1, "click.mp3") && loadSound(assetManager, 2, "alert.mp3")) {
            result = true;
        }
        if (result) {
            this.loadedManagerHash = assetManager.hashCode();
        }
        return result;
    }

    /**
     * Files are read from mpay_sounds/ in assets. The clip enters both maps as soon as load
     * returns an id, before decoding finishes, so playSound relies on the listener to mark it
     * loaded. A missing asset throws IOException and returns false without logging.
     */
    private boolean loadSound(AssetManager assetManager, int id, String soundPath) {
        String path = "mpay_sounds/" + soundPath;
        try {
            SoundClip soundClip = new SoundClip(path);
            AssetFileDescriptor afd = assetManager.openFd(soundClip.getPath());
            int loadId = soundPool.load(afd, 1);
            soundClip.setSoundId(Integer.valueOf(loadId));
            PluginLogger.detail("SoundBox: load " + soundPath + " from " + assetManager + " succeed!");
            this.soundsById.put(id, soundClip);
            this.soundsByLoadId.put(loadId, soundClip);
            return true;
        } catch (IOException e3) {
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        return false;
    }

    /**
     * Saves this context's AssetManager as the fallback that loadSounds retries with.
     */
    public synchronized void init(Context context) {
        this.assetManager = context.getAssets();
        loadSounds(context.getAssets());
    }

    public synchronized void loadSounds(AssetManager assetManager) {
        if (assetManager == null) {
            PluginLogger.detail("SoundBox: assetManager is null");
            return;
        }
        if (!checkPlayVolume()) {
            PluginLogger.detail("SoundBox: Could not load sound, reason: play sound not open");
        }
        try {
            // If the given manager fails, the manager saved by init is tried; a null fallback
            // returns false immediately.
            if (!loadSoundPool(assetManager)) {
                loadSoundPool(this.assetManager);
            }
        } catch (Exception e2) {
            PluginLogger.logStackTrace(e2);
        }
    }

    /**
     * Plays once with no loop, at normal rate, with the same volume on both channels. An unknown
     * type, a clip still loading or a volume outside (0, 1] plays nothing; the returned stream id
     * is only logged.
     */
    public synchronized void playSound(int soundType) {
        if (this.soundsById != null) {
            SoundClip soundClip = this.soundsById.get(Integer.valueOf(soundType));
            if (soundClip != null && soundClip.isLoaded()) {
                Integer soundId = soundClip.getSoundId();
                if (soundId == null) {
                    PluginLogger.detail("SoundBox: " + soundClip.getName() + "'s soundId is null!");
                    return;
                }
                float volume = playVolume;
                if (isVolumeValid(volume)) {
                    int stream = soundPool.play(soundId.intValue(), volume, volume, 1, 0, 1.0f);
                    PluginLogger.detail("SoundBox: " + soundClip.getName() + " has call played! volume is " + volume + ", result is " + stream);
                }
            }
        }
    }

    /**
     * Resetting the hash makes the next loadSounds rebuild the pool even for the same manager.
     */
    public synchronized void release() {
        PluginLogger.detail("SoundBox: soundbox release is called");
        if (this.soundsById != null) {
            this.soundsById.clear();
        }
        if (this.soundsByLoadId != null) {
            this.soundsByLoadId.clear();
        }
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;
        }
        this.loadedManagerHash = -1;
    }

    /**
     * Source-only annotation listing the ids that loadSoundPool assigns: 1 for click.mp3 and 2 for
     * alert.mp3.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SOUND_TYPE {
        int ALERT = 2;
        int CLICK = 1;
    }

    /**
     * 播放音效的音量
     */
    public void setPlaySoundVolume(float playSoundVolume) {
        // Not synchronized and static; it affects the next playSound on every instance.
        playVolume = playSoundVolume;
    }
}
