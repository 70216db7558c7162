/*
 * Queries the external MediaStore Files table for images, videos or both, keeping only rows with a
 * size above zero and putting the newest modified first, then groups the rows into buckets by
 * folder name. getSelection and getSelectionArgs must be called with the same media type, so that
 * the number of "?" placeholders matches the number of arguments: one for single image or video,
 * two otherwise. loadMedia hands TaskExecutor a PriorityTask. Its doInBackground turns each row
 * into a MediaInfoEntity through ThreadUtils and adds it both to its folder's bucket and to one
 * all-media bucket, and its onSuccess passes the list it receives to the LoadListener. The context
 * is held weakly, so if it has been collected the query is skipped and only the empty all-media
 * bucket comes back.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.PriorityTask;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaLoader {
    private final String TAG = "MediaLoader";

    /**
     * Held weakly so the loader does not keep an Activity alive; every use goes through get() and
     * must allow for null.
     */
    private final WeakReference<Context> referenceContext;
    /**
     * Rows are appended in cursor order, so this newest-first ordering carries into the list of
     * every bucket.
     */
    private final String ORDER = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
    public static final Uri EXTERNAL_URI = MediaStore.Files.getContentUri("external");

    /**
     * Order matters: loadMedia finds columns by array position (0 to 8 and 11), so inserting or
     * moving an entry changes which column each index reads. Positions 9 and 10 are queried but
     * not looked up here.
     */
    public static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.ORIENTATION
    };

    public MediaLoader(Context context) {
        referenceContext = new WeakReference<>(context);
    }

    /**
     * Two placeholders, filled by getAllSelectionArgs with the image and video type codes; the
     * size test drops zero-byte entries.
     */
    public String getAllSelection() {
        return "(" + FileColumns.MEDIA_TYPE + " = ? or " + FileColumns.MEDIA_TYPE + " = ?)" + " AND " + MediaColumns.SIZE + " > 0";
    }

    public String[] getOnlyImageSelectionArgs() {
        String selectionImage = String.valueOf(FileColumns.MEDIA_TYPE_IMAGE);
        return new String[]{selectionImage};
    }

    public String[] getOnlyVideoSelectionArgs() {
        String selectionVideo = String.valueOf(FileColumns.MEDIA_TYPE_VIDEO);
        return new String[]{selectionVideo};
    }

    public String[] getAllSelectionArgs() {
        String selectionImage = String.valueOf(FileColumns.MEDIA_TYPE_IMAGE);
        String selectionVideo = String.valueOf(FileColumns.MEDIA_TYPE_VIDEO);
        return new String[]{selectionImage, selectionVideo};
    }

    /**
     * VIDEO gives "media_type = ? AND _size > 0" with one placeholder. Any other type, including
     * null, gets the two-placeholder form.
     */
    public String getSelection(ConstLegacy.MediaType mediaType) {
        if (mediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE || mediaType == ConstLegacy.MediaType.VIDEO) {
            return getSingleSelection();
        }
        else {
            return getAllSelection();
        }
    }

    /**
     * Must stay in step with getSelection. SINGLE_FRAME_IMAGE gives only the image code and VIDEO
     * only the video code. Every other value, null included, gets both codes, which fills the two
     * placeholders of getAllSelection.
     */
    public String[] getSelectionArgs(ConstLegacy.MediaType mediaType) {
        if (mediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE) {
            return getOnlyImageSelectionArgs();
        }
        else if (mediaType == ConstLegacy.MediaType.VIDEO) {
            return getOnlyVideoSelectionArgs();
        }

        return getAllSelectionArgs();
    }

    /**
     * recentPro becomes the name of the all-media bucket. The flag passed on to
     * createMediaInfoEntity is forced to true for VIDEO requests, whatever the caller passed.
     */
    public void loadMedia(ConstLegacy.MediaType mediaType, String recentPro, boolean isParsingGif, LoadListener loadListener) {
        boolean parsingGif = isParsingGif;
        if(mediaType == ConstLegacy.MediaType.VIDEO) parsingGif = true;
        // parsingGif is reassigned above, so the anonymous task cannot capture it; this final copy
        // is what the task reads.
        boolean finalParsingGif = parsingGif;
        TaskExecutor.execute(new PriorityTask<List<MediaBucketEntity>>() {
            @Override
            public List<MediaBucketEntity> doInBackground() throws Throwable {
                String selection = getSelection(mediaType);
                String[] selectionArgs = getSelectionArgs(mediaType);
                //用于存储媒体分类的信息
                Map<String, MediaBucketEntity> bucketMaps = new LinkedHashMap<>();
                //存储全部媒体信息的分类
                MediaBucketEntity allMedia = new MediaBucketEntity();
                allMedia.bucketName = recentPro;
                // The tag joins the name and the current millis, e.g. "Recent_12345".
                allMedia.tag = allMedia.bucketName + "_" + System.currentTimeMillis();
                long st = System.currentTimeMillis();
                if (referenceContext.get() != null) {
                    Cursor cursor = referenceContext.get().getContentResolver().query(EXTERNAL_URI, PROJECTION, selection, selectionArgs, ORDER);
                    if (cursor != null) {
                        // moveToFirst is false for an empty result, so no column lookup or parsing
                        // happens and the cursor is just closed.
                        if (cursor.moveToFirst()) {
                            int idColumn = cursor.getColumnIndex(PROJECTION[0]);
                            int dataColumn = cursor.getColumnIndex(PROJECTION[1]);
                            int mimeTypeColumn = cursor.getColumnIndex(PROJECTION[2]);
                            int widthColumn = cursor.getColumnIndex(PROJECTION[3]);
                            int heightColumn = cursor.getColumnIndex(PROJECTION[4]);
                            int durationColumn = cursor.getColumnIndex(PROJECTION[5]);
                            int sizeColumn = cursor.getColumnIndex(PROJECTION[6]);
                            int bucketNameColumn = cursor.getColumnIndex(PROJECTION[7]);
                            int displayNameColumn = cursor.getColumnIndex(PROJECTION[8]);
                            int orientationColumn = cursor.getColumnIndex(PROJECTION[11]);
                            // One retriever is shared by every row instead of being created per
                            // row.
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            do {
                                MediaInfoEntity entity = ThreadUtils.MediaRelative.createMediaInfoEntity(
                                        null, cursor,
                                        idColumn, dataColumn, mimeTypeColumn,
                                        widthColumn, heightColumn, durationColumn,
                                        sizeColumn,
                                        bucketNameColumn, displayNameColumn,
                                        orientationColumn,
                                        retriever,
                                        referenceContext.get(), finalParsingGif);
                                // A null entity means the row is skipped and is added to no
                                // bucket, not even allMedia.
                                if (entity != null) {
                                    // Buckets are keyed by bucketName. LinkedHashMap keeps
                                    // first-seen order, so folders appear in the order of their
                                    // newest item. A null name is a valid key, so all such rows
                                    // share one bucket.
                                    MediaBucketEntity bucket = bucketMaps.get(entity.bucketName);
                                    if (bucket != null) {
                                        bucket.mediaList.add(entity);
                                    } else {
                                        MediaBucketEntity e = new MediaBucketEntity();
                                        e.bucketName = entity.bucketName;
                                        // Tags made in the same millisecond share the time part
                                        // and differ only by name.
                                        e.tag = e.bucketName + "_" + System.currentTimeMillis();
                                        e.mediaList.add(entity);
                                        bucketMaps.put(entity.bucketName, e);
                                    }

                                    // The same entity object sits in both its folder bucket and
                                    // allMedia.
                                    allMedia.mediaList.add(entity);
                                }
                            } while (cursor.moveToNext());
                        }

                        cursor.close();
                    }
                }
                // allMedia always comes first, then the folders in insertion order. Rows from
                // Camera, Screenshots, Camera give [recent(3), Camera(2), Screenshots(1)].
                List<MediaBucketEntity> buckets = new ArrayList<>(bucketMaps.size());
                buckets.add(allMedia);
                Set<String> bucketKeys = bucketMaps.keySet();
                for (String key : bucketKeys) {
                    buckets.add(bucketMaps.get(key));
                }
                UniSdkUtils.d(TAG, "local media count: " + allMedia.mediaList.size());
                UniSdkUtils.d(TAG, "the time consumption: " + (System.currentTimeMillis() - st));
                return buckets;
            }

            @Override
            public void onSuccess(List<MediaBucketEntity> result) {
                // With no listener the result is dropped.
                if (loadListener != null) {
                    loadListener.loadComplete(result);
                }
            }

            @Override
            public void onCancel() {

            }

            // A failure is only logged; the listener is not called, so the caller hears nothing
            // back.
            @Override
            public void onFailure(Throwable t) {
                UniSdkUtils.e(TAG, " onFailure " + t.getMessage());
            }
        });
    }

    /**
     * One placeholder, filled by getOnlyImageSelectionArgs or getOnlyVideoSelectionArgs.
     */
    public String getSingleSelection() {
        return FileColumns.MEDIA_TYPE + " = ? AND " + MediaColumns.SIZE + " > 0";
    }

    /**
     * The list starts with the all-media bucket, followed by one bucket per folder name.
     */
    public interface LoadListener {
        void loadComplete(List<MediaBucketEntity> list);
    }
}
