/*
 * Shows each media item at FULL_SCREEN size with a still image, and for videos adds a cover with a
 * play button that starts playback on a SurfaceView. One MediaPlayerLoader is created on the first
 * play tap and shared by every item. When playback stops or its surface is destroyed, the item
 * that started it gets its image and play button back through reshow. Each created holder is kept
 * so configurationChanged can reset its scale type. stopMediaPlayer, resetPlayer and
 * destroyMediaPlayer pass through to the loader only once it exists.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.loader.MediaPlayerLoader;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ScreenAdaptation;
import com.netease.ntunisdk.piclib.view.PreviewImageView;

import java.util.LinkedList;
import java.util.List;

public class PrevPagerAdapter extends RecyclerView.Adapter<PrevPagerAdapter.PagerViewHolder> {
    private static final String TAG = "PrevPagerAdapter";
    private List<MediaInfoEntity> data;
    private final String theLayout = "item_us_preview_pager_show";
    private Fragment fragment;
    private OnItemClickListener onItemClickListener;
    private MediaPlayerLoader mediaPlayerLoader;
    /**
     * Holds the last value returned by OnItemClickListener.onClick after a tap on an image or
     * video cover; it starts true.
     */
    private boolean imageBgWhite = true;

    /**
     * Holders made by onCreateViewHolder, kept so configurationChanged can reset the scale type of
     * each preview image.
     */
    private final List<PagerViewHolder> holders = new LinkedList<>();

    public PrevPagerAdapter(Fragment fragment, List<MediaInfoEntity> data) {
        this.fragment = fragment;
        this.data = data;
    }

    public List<MediaInfoEntity> getData() {
        return data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * A playing video has its size recomputed by adjustWh, and every kept preview image is set
     * back to FIT_CENTER.
     */
    public void configurationChanged() {
        if (mediaPlayerLoader != null && mediaPlayerLoader.isPlaying()) {
            mediaPlayerLoader.adjustWh();
        }

        for (PagerViewHolder holder : holders) {
            holder.pivPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    @Override
    public PagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(
                ResUtil.getLayoutId(context, theLayout),
                parent, false);
        PagerViewHolder holder = new PagerViewHolder(view);
        holders.add(holder);

        // Each holder gets its own listener, so the loader restores that holder's image and play
        // button when playback ends.
        MediaPlayerLoader.OnMediaStateChangedListener listener = new MediaPlayerLoader.OnMediaStateChangedListener() {
            @Override
            public void onSurfaceDestroyed() {
                reshow(holder);
            }

            @Override
            public void onMediaStop() {
                reshow(holder);
            }
        };

        // A tap on the video cover is handled like a tap on the image: the listener's boolean
        // result is stored in imageBgWhite.
        holder.flVideoCover.setOnClickListener(view1 -> imageBgWhite = onItemClickListener.onClick());

        holder.ivVideoPlay.setOnClickListener(view1 -> {
            int pos = holder.getAdapterPosition();
            MediaInfoEntity mediaInfoEntity = data.get(pos);
            // Only videos can play, and a tap on the media the loader already holds does nothing,
            // so playback is never restarted.
            if (mediaInfoEntity.mediaType != ConstLegacy.MediaType.VIDEO) {
                return;
            }
            if (mediaPlayerLoader != null && mediaPlayerLoader.isCurrentMedia(mediaInfoEntity.uri)) {
                return;
            }
            // The image and play button are hidden before the surface is prepared, and reshow
            // brings them back afterwards.
            holder.pivPreview.setVisibility(View.INVISIBLE);
            holder.ivVideoPlay.setVisibility(View.GONE);

            // The loader is built once from the fragment's context and reused for every later
            // video in this adapter.
            if (mediaPlayerLoader == null) {
                mediaPlayerLoader = new MediaPlayerLoader(fragment.getContext());
            }
            // Read the video size from the file when it is not known yet
            if (mediaInfoEntity.width == 0 || mediaInfoEntity.height == 0) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(fragment.getContext(), mediaInfoEntity.uri);
                // Each value comes back as a decimal string or null, and a null keeps the stored
                // value. For example, a file with no rotation tag keeps its existing orientation.
                String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String orientation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mediaInfoEntity.width = width != null ? Integer.parseInt(width) : mediaInfoEntity.width;
                mediaInfoEntity.height = height != null ? Integer.parseInt(height) : mediaInfoEntity.height;
                mediaInfoEntity.orientation = orientation != null ? Integer.parseInt(orientation) : mediaInfoEntity.orientation;
                // release runs on every API level. close() exists only from Android Q, hence the
                // version check. A failure here is logged and playback setup continues.
                try {
                    mediaMetadataRetriever.release();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mediaMetadataRetriever.close();
                    }
                } catch (Exception e) {
                    if (UniSdkUtils.isDebug) {
                        e.printStackTrace();
                    }
                    UniSdkUtils.e(TAG, "onCreateViewHolder -> e: " + e.getMessage());
                }
                UniSdkUtils.d(TAG, "orientation: " + mediaInfoEntity.orientation + " width " + mediaInfoEntity.width + " height " + mediaInfoEntity.height);
            }

            // getRealShowWH gets the display size and the video's width, height and orientation,
            // and its two results become the surface's width and height.
            int[] showSize = ScreenAdaptation.getDisplayMetrics(fragment.getResources());
            UniSdkUtils.d(TAG, "showSize: " + showSize[0] + " ; " + showSize[1]);
            int[] realShowWH = OtherUtils.getRealShowWH(showSize[0], showSize[1], mediaInfoEntity.width, mediaInfoEntity.height, mediaInfoEntity.orientation);
            int videoShowWidth  = realShowWH[0];
            int videoShowHeight = realShowWH[1];
            UniSdkUtils.d(TAG, "videoShowWidth: " + videoShowWidth + " videoShowHeight " + videoShowHeight);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoShowWidth, videoShowHeight);
            holder.sfVideoPlayer.setLayoutParams(lp);

            // Runs after the layout params are applied, so the surface already has its fitted size
            // when the loader takes it.
            mediaPlayerLoader.setDataSourceAndSurfaceView(mediaInfoEntity, holder.sfVideoPlayer, listener);
        });
        holder.pivPreview.setOnSingleTapUpListener(() -> imageBgWhite = onItemClickListener.onClick());
        return holder;
    }

    @Override
    public void onBindViewHolder(PagerViewHolder holder, int position) {
        MediaInfoEntity mediaInfoEntity = data.get(position);
        // Only videos show the cover with the play button. The preview is made visible on every
        // bind because a recycled holder may still hide it from earlier playback.
        if (mediaInfoEntity.mediaType == ConstLegacy.MediaType.VIDEO) {
            holder.flVideoCover.setVisibility(View.VISIBLE);
        } else {
            holder.flVideoCover.setVisibility(View.GONE);
        }
        // The scale type is also reset here, so a recycled holder starts at FIT_CENTER.
        holder.pivPreview.setVisibility(View.VISIBLE);
        holder.pivPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Loads the edited version at FULL_SCREEN size when one exists, otherwise the original
        // item.
        if (mediaInfoEntity.editedEntity != null) {
            ImageLoader.getLoader().loadBitmap(holder.pivPreview, mediaInfoEntity.editedEntity,
                    ImageLoader.SizeType.FULL_SCREEN, true);
        } else {
            ImageLoader.getLoader().loadBitmap(holder.pivPreview, mediaInfoEntity,
                    ImageLoader.SizeType.FULL_SCREEN, true);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Called from the loader's stop and surface-destroyed callbacks. It shows the image and play
     * button again and removes the surface with GONE.
     */
    private void reshow(PagerViewHolder holder) {
        holder.pivPreview.setVisibility(View.VISIBLE);
        holder.ivVideoPlay.setVisibility(View.VISIBLE);
        holder.sfVideoPlayer.setVisibility(View.GONE);
    }

    /**
     * Clears the fragment reference, then destroys the loader if one was created.
     */
    public void destroyMediaPlayer() {
        fragment = null;
        if (mediaPlayerLoader != null) {
            mediaPlayerLoader.destroy();
        }
    }

    /**
     * Stops playback through the loader. It does nothing before the first play tap has created
     * one.
     */
    public void stopMediaPlayer() {
        if (mediaPlayerLoader != null) {
            mediaPlayerLoader.stop();
        }
    }

    /**
     * Resets the loader if it exists. Like stopMediaPlayer, it does nothing before the first video
     * has been played.
     */
    public void resetPlayer() {
        if (mediaPlayerLoader != null) {
            mediaPlayerLoader.reset();
        }
    }

    public interface OnItemClickListener {
        boolean onClick();
    }

    /**
     * Finds each child view by resource name once per created holder, so binding and playback use
     * the cached references.
     */
    public static class PagerViewHolder extends RecyclerView.ViewHolder {
        PreviewImageView pivPreview;
        SurfaceView sfVideoPlayer;
        FrameLayout flVideoCover;
        ImageView ivVideoPlay;
        RelativeLayout rlPagerBg;

        public PagerViewHolder(View itemView) {
            super(itemView);
            pivPreview = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "piv_us_pic_lib_preview_pager_show"));
            sfVideoPlayer = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "sv_us_pic_lib_preview_pager_player"));
            flVideoCover = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "fl_us_pic_lib_preview_video_cover"));
            ivVideoPlay = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_preview_video_play"));
            rlPagerBg = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "rl_us_pic_lib_preview_pager_bg"));
        }
    }
}
