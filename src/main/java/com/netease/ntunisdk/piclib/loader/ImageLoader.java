/*
 * Shows media thumbnails and previews in TagImageView instances, using a custom tag of uri plus
 * size type to skip repeat requests and to drop results that arrive after the view has been given
 * another item. Resource ids, images and GIFs go straight to Glide with memory caching off. Videos
 * are served from BitmapCache when possible; otherwise a LoadBitmapTask runs on TaskExecutor,
 * reads the video's metadata and a scaled frame, then shows and caches it. A synchronized
 * WeakHashMap links each view to its pending video task, so a rebound view can cancel or reuse it,
 * and the task removes its entry in onDone.
 */
package com.netease.ntunisdk.piclib.loader;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.R;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.PriorityTask;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;
import com.netease.ntunisdk.piclib.view.TagImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ImageLoader {
    /**
     * Created on first use by getLoader and reused afterwards.
     */
    private static ImageLoader loader;
    private final String TAG = "Image4ShowLoader";
    /**
     * Pending video-frame task per view; weak keys let a discarded view's entry go, and every
     * access goes through the synchronized methods below.
     */
    private WeakHashMap<ImageView, LoadBitmapTask> taskMap = new WeakHashMap<>();
    /**
     * 视频帧提取参数，API 28 及以上设置颜色类型为 RGB_565
     */
    private MediaMetadataRetriever.BitmapParams bitmapParams;

    public ImageLoader() {
        // Below API 28 bitmapParams stays null, and doInBackground checks for null before passing
        // it.
        if (Build.VERSION.SDK_INT >= 28) {
            bitmapParams = new MediaMetadataRetriever.BitmapParams();
            bitmapParams.setPreferredConfig(Bitmap.Config.RGB_565);
        }
    }

    /**
     * Checks twice so the lock is only taken while the instance is still missing.
     */
    public static ImageLoader getLoader() {
        if (loader == null) {
            synchronized (ImageLoader.class) {
                if (loader == null) {
                    loader = new ImageLoader();
                }
            }
        }
        return loader;
    }

    private synchronized void addTask(ImageView view, LoadBitmapTask task) {
        taskMap.put(view, task);
    }

    private synchronized LoadBitmapTask getTask(ImageView view) {
        return taskMap.get(view);
    }

    /**
     * Public so LoadBitmapTask.onDone can drop its entry; returns null when the view has no
     * pending task.
     */
    public synchronized LoadBitmapTask removeTask(ImageView view) {
        return taskMap.remove(view);
    }

    /**
     * On failure it clears the view's tag so that a later loadBitmap with the same tag is not
     * skipped as already done; returning false leaves Glide to apply the error drawable as usual.
     */
    static class TagRequestListener<T> implements RequestListener<T> {

        String tag;
        TagImageView imageView;

        public TagRequestListener(String tag, TagImageView imageView) {
            this.tag = tag;
            this.imageView = imageView;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<T> target, boolean isFirstResource) {
            imageView.resetCustomTag(tag);
            return false;
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    }

    /**
     * 加载BitMap <br /><br />
     * 视频需要单独处理
     */
    public void loadBitmap(final TagImageView imageView, final MediaInfoEntity entity, final SizeType sizeType, final boolean invokeGif) {
        final String tag = entity.uri + sizeType.toString();
        String oldTag = imageView.getCustomTag();
        // A matching tag means this exact item and size is already shown or loading in this view.
        if (tag.equals(oldTag)) {
            return;
        }
        imageView.setCustomTag(tag);
        //对resId处理
        if (entity.resId != 0) {
            // The resource-id branch ignores uri and media type and sets no error drawable; only
            // the listener resets the tag on failure.
            RequestBuilder rb = Glide.with(imageView.getContext()).load(entity.resId).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL);
            rb = rb.listener(new TagRequestListener(tag, imageView));
            rb.into(imageView);
            return;
        }
        if (entity.mediaType != ConstLegacy.MediaType.VIDEO) {
            // GIFs animate only when invokeGif is set; otherwise they load through asBitmap like
            // any still image.
            if (invokeGif && entity.mediaType == ConstLegacy.MediaType.GIF) {
                RequestBuilder rb = Glide.with(imageView.getContext()).asGif().load(entity.uri).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL);
                rb = (RequestBuilder) rb.listener(new TagRequestListener(tag, imageView)).error(R.drawable.png_us_picedit_load_failed);
                rb.into(imageView);
            } else {
                RequestBuilder rb = Glide.with(imageView.getContext()).asBitmap().load(entity.uri).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL);
                rb = (RequestBuilder) rb.listener(new TagRequestListener(tag, imageView)).error(R.drawable.png_us_picedit_load_failed);
                rb.into(imageView);
            }
        } else {
            // Video frames are cached under the same tag, so a hit is only for this uri and size.
            Bitmap bitmap = BitmapCache.getBitmapCache(imageView.getContext()).get(tag);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // The cached frame already satisfies the request, so any task still pending for
                // this view is no longer needed.
                LoadBitmapTask task = removeTask(imageView);
                if (task != null) {
                    task.cancel();
                }
            } else {
                boolean needStart = true;
                // Clears the previous picture so a reused view shows nothing while the frame
                // loads.
                imageView.setImageBitmap(null);
                LoadBitmapTask task = getTask(imageView);
                if (task != null) {
                    // A pending task for the same tag is kept and given the current time as its
                    // priority instead of starting a second extraction.
                    if (imageView.getCustomTag().equals(task.tag)) {
                        task.priority = System.currentTimeMillis();
                        needStart = false;
                    } else {
                        removeTask(imageView);
                        task.cancel();
                    }
                }

                if (needStart) {
                    // The requested size comes from OtherUtils for this size type and bounds the
                    // scaled frame.
                    int[] showSize = OtherUtils.getShowSize(imageView.getContext(), sizeType);
                    task = new LoadBitmapTask(imageView, entity.uri, showSize[0], showSize[1], entity, tag);
                    addTask(imageView, task);
                    TaskExecutor.execute(task);
                }
            }
        }
    }


    public enum SizeType {MICRO, HALF_SCREEN, FULL_SCREEN, REAL_HALF_SCREEN, REAL_FULL_SCREEN, REAL_DOUBLE_SCREEN}

    /**
     * Extracts one video frame off the view's thread; it holds the view weakly, checks the view's
     * tag before working and before showing the result, and writes the video's width, height and
     * rotation into the shared entity.
     */
    public class LoadBitmapTask extends PriorityTask<Bitmap> {

        MediaMetadataRetriever retriever;
        ThreadUtils.ScreenRelative screenRelative = new ThreadUtils.ScreenRelative();
        ThreadUtils.BitmapRelative bitmapRelative = new ThreadUtils.BitmapRelative();
        WeakReference<TagImageView> ivRef;
        Uri uri;
        int showSizeWidth;
        int showSizeHeight;
        String tag;
        MediaInfoEntity entity;

        public LoadBitmapTask(TagImageView view, Uri uri, int showSizeWidth, int showSizeHeight, MediaInfoEntity entity, String tag) {
            ivRef = new WeakReference(view);
            this.uri = uri;
            this.showSizeWidth = showSizeWidth;
            this.showSizeHeight = showSizeHeight;
            this.tag = tag;
            this.entity = entity;
        }

        @Override
        public Bitmap doInBackground() throws Throwable {
            // Skips all work when the view is gone or now carries another tag.
            if (ivRef.get() == null || !ivRef.get().getCustomTag().equals(tag)) {
                return null;
            }
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(ivRef.get().getContext(), uri);
            String width = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // parseInt throws NumberFormatException when width or height metadata is missing, so
            // such a video gets no frame; a missing rotation counts as 0.
            entity.width = Integer.parseInt(width);
            entity.height = Integer.parseInt(height);
            entity.orientation = rotation == null ? 0 : Integer.parseInt(rotation);
            // getRealShowWH combines the requested show size with the video size and rotation to
            // give the frame size to extract.
            int[] wh = screenRelative.getRealShowWH(showSizeWidth, showSizeHeight, entity.width, entity.height,
                    entity.orientation);

            int newWidth = wh[0];
            int newHeight = wh[1];
            Bitmap bitmap;
            // A negative time asks the retriever for any representative frame; API 30+ also passes
            // the RGB_565 params, API 27–29 scale in the retriever, and older versions take a full
            // frame and scale it afterwards.
            if (Build.VERSION.SDK_INT >= 30 && bitmapParams != null) {
                bitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, newWidth, newHeight, bitmapParams);
            } else if (Build.VERSION.SDK_INT >= 27) {
                bitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, newWidth, newHeight);
            } else {
                bitmap = retriever.getFrameAtTime();
                bitmap = bitmapRelative.createScaleBitmap(bitmap, newWidth, newHeight);
            }
            // onDone also releases the retriever, which covers an exception thrown before this
            // line.
            retriever.release();
            return bitmap;
        }

        @Override
        public void onSuccess(Bitmap data) {
            if (data == null) {
                return;
            }
            // The view may have been rebound while the frame was extracted, so a stale result is
            // dropped without being cached.
            if (ivRef.get() == null || !tag.equals(ivRef.get().getCustomTag())) {
                return;
            }
            ivRef.get().setImageBitmap(data);
            // Caching under the tag lets the next loadBitmap for this uri and size hit the cache
            // instead of starting a task.
            BitmapCache.getBitmapCache(ivRef.get().getContext()).addBitmap(tag, data);
        }

        @Override
        protected void onDone() {
            super.onDone();
            try {
                if (ivRef.get() != null) {
                    removeTask(ivRef.get());
                }
                if (retriever != null) {
                    retriever.release();
                }
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "onDone e: " + e.getMessage());
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            try {
                if (throwable != null) {
                    UniSdkUtils.e(TAG, "throwable: " + throwable.getMessage());
                }
                // The failure image and tag reset apply only while the view still carries this
                // tag; the reset lets the same request be tried again.
                if (ivRef.get() != null && tag.equals(ivRef.get().getCustomTag())) {
                    ivRef.get().setImageResource(R.drawable.png_us_picedit_load_failed);
                    ivRef.get().resetCustomTag(tag);
                }
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "onFailure -> e: " + e.getMessage());
            }
        }

        @Override
        public void onCancel() {

        }
    }

}
