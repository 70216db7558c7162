/*
 * Tracks one sound loaded from a path: the id it was given and whether loading has finished.
 */
package com.netease.ntunisdk.ngplugin.common.res;

/**
 * SoundPool 中的一个音效
 */
public class SoundClip {
    private final String path;
    /**
     * Null until setSoundId runs.
     */
    private Integer soundId;
    private volatile boolean loaded = false;

    public SoundClip(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        // Example: "sfx/ui/click.ogg" gives "click.ogg", and a path with no '/' comes back whole,
        // since lastIndexOf gives -1 and substring starts at 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Integer getSoundId() {
        return soundId;
    }

    public void setSoundId(Integer soundId) {
        this.soundId = soundId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
