/*
 * Shrinks an image file in place so that its JPEG encoding gets as close to limitSize bytes as the
 * search can manage without going over, then reports the result to the given Handler. handle
 * checks that the file exists and moves the work to a new thread. There, preCompress encodes the
 * full-size bitmap at quality 50 and picks a path from the size: small results get a binary search
 * over higher JPEG quality, and large ones get a two-round binary search over the scale factor at
 * quality 50. Either winner overwrites the source file. compressCount and start are instance state
 * shared by these steps, and only the log line in sendMessage reads them.
 */
package com.netease.ntunisdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressImage {
    private static final String TAG = "CatchScrS/CompressImage";
    private final Handler mHandler;
    private final int limitSize;
    /**
     * Put in arg1 of a success message so the receiver can tell this result apart; success uses
     * what 2 and failure uses what -1.
     */
    public static final int COMPRESSED_TEG = 101;

    /**
     * Counts encode attempts for the log; both searches reset it when they start, so on those
     * paths it counts only that search's encodes.
     */
    public int compressCount;
    private long start;

    public CompressImage(int limitSize, Handler mHandler) {
        this.limitSize = limitSize;
        this.mHandler = mHandler;
    }

    public void handle(final String path) {
        UniSdkUtils.d(TAG, "handle -> " + path);
        // Start time for the cost logged in sendMessage; it is an instance field, so overlapping
        // handle calls overwrite it.
        start = System.currentTimeMillis();
        File rawFile = new File(path);
        if (rawFile.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bmp = BitmapFactory.decodeFile(path);
                        Object[] result = preCompress(bmp);
                        // Codes from preCompress: -1 means the encode failed, 0 means it is
                        // already exactly limitSize, 1 means it was under the limit and has been
                        // re-encoded at the best quality that fits, and 2 means it is too large
                        // and needs downscaling.
                        int resultCode = (int) result[0];
                        if (resultCode == -1) {
                            sendMessage(null);
                        } else if (resultCode == 0 || resultCode == 1) {
                            sendMessage(saveCompressedImage((ByteArrayOutputStream) result[1], path));
                        } else if (resultCode == 2) {
                            // compressImage decodes the file again and sends its own message, so
                            // nothing is sent here.
                            compressImage(path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            sendMessage(null);
        }
    }

    private void sendMessage(String resp) {
        Message msg = Message.obtain();
        // A non-null path means the compressed bytes were written to disk.
        if (resp != null) {
            msg.what = 2;
            msg.obj = resp;
            msg.arg1 = COMPRESSED_TEG;
            UniSdkUtils.d(TAG, "compressedImageSize -> " + new File(resp).length()
                    + " ; compressCount -> " + compressCount
                    + " ; time cost -> " + (System.currentTimeMillis() - start));
        } else {
            msg.what = -1;
            msg.obj = "failed to compress image";
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Writes the bytes over the file at path, replacing the original, and returns path; it returns
     * null when baos is null or the write throws, and sendMessage turns that null into the failure
     * message.
     */
    private String saveCompressedImage(ByteArrayOutputStream baos, String path) {
        if (baos != null) {
            try {
                //写压缩后的文件
                File compressedFile = new File(path);
                FileOutputStream fos = new FileOutputStream(compressedFile);
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
                return path;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Encodes the unscaled bitmap at quality 50 and compares the size with limitSize; returns
     * {code, stream}, where the stream is null for codes -1 and 2.
     */
    private Object[] preCompress(Bitmap bmp) throws IOException {
        UniSdkUtils.d(TAG, "preCompress -> ");
        ByteArrayOutputStream baos = compressImageImpl(bmp, 1f);
        if (null != baos) {
            if (baos.size() == limitSize) {
                return new Object[]{0, baos};
            } else if (baos.size() < limitSize) {
                baos = compressOnlyBaseQuality(bmp, baos);
                return new Object[]{1, baos};
            } else {
                return new Object[]{2, null};
            }
        }
        return new Object[]{-1, null};
    }

    /**
     * Binary search over steps 6 to 10, meaning JPEG quality 60 to 100, keeping the largest encode
     * under limitSize and stopping early on an exact match. If every step is too large, the
     * quality-50 stream passed in is returned. Example: quality 80 fits, so start becomes 9;
     * quality 90 is too big, so end becomes 8, and the loop ends with the quality-80 bytes.
     */
    private ByteArrayOutputStream compressOnlyBaseQuality(Bitmap bmp, ByteArrayOutputStream baos) throws IOException {
        UniSdkUtils.d(TAG, "compressOnlyBaseQuality -> ");
        int startBmp = 6;
        int endBmp = 10;
        compressCount = 0;
        int avg;
        while (startBmp <= endBmp) {
            compressCount++;
            avg = (startBmp + endBmp) / 2;
            ByteArrayOutputStream tempBAOS = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, avg * 10, tempBAOS);
            if (tempBAOS.size() < limitSize) {
                startBmp = avg + 1;
                baos = tempBAOS;
            } else if (tempBAOS.size() == limitSize) {
                baos = tempBAOS;
                break;
            } else {
                endBmp = avg - 1;
            }
        }
        return baos;
    }

    /**
     * Searches the scale factor in two rounds: first in steps of 0.1 from 0, then in steps of 0.01
     * from the first round's best scale. It stops after the first round on an exact hit of
     * limitSize, and writes the last round's stream over the file.
     */
    private void compressImage(String path) {
        UniSdkUtils.d(TAG, "compressImage -> " + path);
        String compressedPath = null;
        try {
            compressCount = 0;
            Bitmap bmp = BitmapFactory.decodeFile(path);
            float v = 1f;
            float base_v = 0f;
            ByteArrayOutputStream baos = null;
            boolean cont;
            for (int i = 1; i <= 2; i++) {
                // v is 0.1 in the first round and 0.01 in the second.
                v = v * 0.1f;
                Object[] params = binarySearchBase(bmp, v, base_v);
                base_v = (float) params[0];
                baos = (ByteArrayOutputStream) params[1];
                cont = (boolean) params[2];
                if (cont) break;
            }
            compressedPath = saveCompressedImage(baos, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMessage(compressedPath);
    }

    /**
     * Binary searches the step count for the scale base_v + step * v, trying step 5 first; only
     * steps 1 to 9 can be tried. It returns {scale, stream, exact hit}, where the scale belongs to
     * the largest step whose encode fit under limitSize. Example with v 0.1 and base 0: 0.5 fits,
     * 0.7 is too big and 0.6 fits, so it returns 0.6 and its bytes.
     */
    private Object[] binarySearchBase(
            Bitmap bmp, float v, float base_v) throws Exception {
        UniSdkUtils.d(TAG, "binarySearchBase -> ");
        int leftBmp = 0;
        int rightBmp = 10;
        int avg = 5;
        ByteArrayOutputStream baos = null;
        ByteArrayOutputStream temp_baos;
        int avg_temp = 0;
        float temp_v;
        boolean found = false;
        while (leftBmp + 1 < rightBmp) {
            temp_v = base_v + avg * v;
            temp_baos = compressImageImpl(bmp, temp_v);
            if (null != temp_baos) {
                UniSdkUtils.d(TAG, "v: " + temp_v + " ; temp_size -> " + temp_baos.size());
                if (limitSize < temp_baos.size()) {
                    rightBmp = avg;
                    avg = (leftBmp + rightBmp) / 2;
                } else if (limitSize == temp_baos.size()) {
                    baos = temp_baos;
                    found = true;
                    break;
                } else {
                    leftBmp = avg;
                    avg_temp = avg;
                    avg = (leftBmp + rightBmp) / 2;
                    baos = temp_baos;
                }
            } else {
                // An encode failure aborts the whole scale search; compressImage catches it and
                // reports failure.
                throw new Exception("failed to compress image");
            }
        }
        temp_v = base_v + avg_temp * v;
        // When no step fit, avg_temp is still 0, so the scale equals base_v, which is 0 in the
        // first round; 0.01 keeps the scale above zero so a bitmap can still be made.
        if (temp_v == 0) {
            temp_v = 0.01f;
        }
        // Only reached when no encode fit, so the returned stream may still exceed limitSize.
        if (null == baos) {
            baos = compressImageImpl(bmp, temp_v);
        }
        return new Object[]{temp_v, baos, found};
    }

    /**
     * Returns the quality-50 JPEG bytes of the bitmap scaled by v in both directions, or null if
     * encoding fails or throws; a v of exactly 1 skips making a scaled copy.
     */
    private ByteArrayOutputStream compressImageImpl(Bitmap bmp, float v) {
        UniSdkUtils.d(TAG, "compressImageImpl -> ");
        try {
            compressCount++;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            boolean result;
            if (v == 1f) {
                result = bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            } else {
                Matrix matrix = new Matrix();
                matrix.setScale(v, v);
                Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                result = resizeBmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                // The scaled copy is only needed for this encode, so its pixels are freed at once.
                resizeBmp.recycle();
            }
            if (result) {
                return baos;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
