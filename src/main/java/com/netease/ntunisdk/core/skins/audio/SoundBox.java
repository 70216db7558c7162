package com.netease.ntunisdk.core.skins.audio;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.netease.ntunisdk.core.logs.LoggingCore;
import com.netease.ntunisdk.core.skins.SkinManager;

/**
 * the click and alert sounds, from the current skin (or the app) assets' mpay_sounds
 */
public class SoundBox {
	private static final String[] SOUNDS = {"click.mp3", "alert.mp3"};
	private static SoundBox instance;
	private SoundPool soundPool;

	public static synchronized SoundBox getInstance() {
		if (instance == null) {
			instance = new SoundBox();
		}
		return instance;
	}

	/**
	 * (re)load the sounds from the skin's assets, else the app's
	 */
	public synchronized void loadSounds() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		AssetManager assetManager = SkinManager.getInstance().getAssetManager();
		if (assetManager == null) {
			return;
		}
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		for (String sound : SOUNDS) {
			try {
				soundPool.load(assetManager.openFd("mpay_sounds/" + sound), 1);
			} catch (Exception e) {
				LoggingCore.d("SoundBox: no " + sound + ": " + e);
			}
		}
	}
}
