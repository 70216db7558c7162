/*
 * Plays one MediaInfoEntity's uri on a SurfaceView through a single MediaPlayer that is created
 * with the object. setDataSourceAndSurfaceView resets the player, sets the source and registers
 * the surface callback. When the surface is created, the player gets the display and calls
 * prepareAsync, and the prepared listener starts playback. When the surface is destroyed the
 * listener is told and the player is stopped and reset, so the source must be set again before the
 * next play. destroy releases the player and clears its references, ending the use of the
 * instance.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ScreenAdaptation;

import java.io.IOException;

public class MediaPlayerLoader {

    private static final String TAG = "MediaPlayerLoader";
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private SurfaceHolder.Callback shCallback;
    private Context context;
    private SurfaceView surfaceView;
    private MediaInfoEntity entity;
    private Uri mediaUri;
    private OnMediaStateChangedListener listener;

    public MediaPlayerLoader(Context context) {
        this.context = context;
        init();
    }

    /**
     * Reads entity.width, height and orientation, so it must run after setDataSourceAndSurfaceView
     * has set entity. It sizes the view to the fit that OtherUtils computes from the display
     * metrics.
     */
    public void adjustWh() {
        if (surfaceView != null) {
            int[] showWH = ScreenAdaptation.getDisplayMetrics(context.getResources());
            UniSdkUtils.d(TAG, "adjustWh -> showSize: " + showWH[0] + " ; " + showWH[1]);
            int[] realWH = OtherUtils.getRealShowWH(showWH[0], showWH[1], entity.width, entity.height, entity.orientation);
            int videoShowWidth = realWH[0];
            int videoShowHeight = realWH[1];
            UniSdkUtils.d(TAG, "adjustWh -> videoShowWidth: " + videoShowWidth + " ; videoShowHeight: " + videoShowHeight);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(videoShowWidth, videoShowHeight);
            surfaceView.setLayoutParams(params);
        }
    }

    /**
     * reset() runs first so that a player that was used before goes back to idle, the only state
     * in which MediaPlayer accepts setDataSource. On IOException it returns before the surface is
     * attached, so nothing plays.
     */
    public void setDataSourceAndSurfaceView(MediaInfoEntity entity, SurfaceView surfaceView, OnMediaStateChangedListener listener) {
        this.entity = entity;
        this.mediaUri = entity.uri;
        this.listener = listener;
        try {
            reset();
            mediaPlayer.setDataSource(context, mediaUri);
        } catch (IOException e) {
            e.printStackTrace();
            UniSdkUtils.e(TAG, "设置视频资源失败！");
            return;
        }

        this.surfaceView = surfaceView;
        surfaceView.getHolder().addCallback(shCallback);
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * stop is skipped when not playing, while reset is called in any state.
     */
    public void reset() {
        stop();

        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    public void destroy() {
        stop();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        mediaPlayer = null;
        context = null;
        surfaceView = null;
    }

    /**
     * && short-circuits, so while nothing is playing this returns false without touching mediaUri,
     * which is still null before the first source is set.
     */
    public boolean isCurrentMedia(Uri mediaUri) {
        return mediaPlayer.isPlaying() && this.mediaUri.equals(mediaUri);
    }

    private void init() {

        // Preparation starts in surfaceCreated, so playback begins by itself once it is ready.
        mediaPlayer.setOnPreparedListener(mp -> mp.start());

        // Completion only notifies the listener; the player is left as it is.
        mediaPlayer.setOnCompletionListener(mp -> {
            if (listener != null) {
                listener.onMediaStop();
            }
        });

        shCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // 将视频View绑定的Holder设置给mediaplayer实例
                mediaPlayer.setDisplay(holder);
                // The display must be set before preparing so the video frames have a surface to
                // render to.
                mediaPlayer.prepareAsync();
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // The listener hears about it before the stop and reset. After reset the source is
                // gone, so a recreated surface would have nothing to prepare.
                if (listener != null) {
                    listener.onSurfaceDestroyed();
                }

                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // 停止播放
                        mediaPlayer.stop();
                    }
                    // 重置状态
                    mediaPlayer.reset();
                }
            }
        };
    }

    public interface OnMediaStateChangedListener {
        void onMediaStop();
        void onSurfaceDestroyed();
    }

}
