/*
 * Holds the editing state of one image: draw and mosaic stroke stacks, text items keyed by a Long
 * id, image and crop matrices, four corner points, original size, sample size, angle and several
 * Uris. A static map keeps one PicUnit per string key so the state can be fetched again later.
 * Whichever static method runs first creates that map. snapshotHistory and revertHistory work as a
 * pair: the first sets the three edit collections aside, and the second puts them back, so an
 * editing session can be undone as a whole. reset frees the text bitmaps of every recorded unit
 * before emptying the map.
 */
package com.netease.ntunisdk.piclib.unit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;

import androidx.collection.ArrayMap;

import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.Serializable;
import java.util.Stack;

/**
 * 单张图片的编辑状态；静态记录表按图片 uri 保存各图片的编辑状态
 */
@SuppressWarnings("ALL")
public class PicUnit implements Serializable {
    /*************************************** 图片编辑 *****************************************************/
    /*************************************** 图片编辑 *****************************************************/
    private static ArrayMap<String, PicUnit> sUnitRecordMap;
    /**
     * Stores or replaces the state for key k; putting the same key again drops the earlier unit
     * from the map without recycling its text bitmaps.
     */
    public static void appendRecord(String k, PicUnit v) {
        if (sUnitRecordMap == null) {
            sUnitRecordMap = new ArrayMap<>();
        }
        sUnitRecordMap . put (k ,v);
    }

    /**
     * Returns the unit stored for k, or null when none was recorded; the map is created here too,
     * so a lookup before any append still works.
     */
    public static PicUnit getRecord(String k) {
        if (sUnitRecordMap == null) {
            sUnitRecordMap = new ArrayMap<>();
        }
        return sUnitRecordMap . get (k);
    }

    /**
     * Recycles each recorded unit's text bitmaps before clearing the map, since the units leave
     * with it; units with a null text map and null text entries are skipped.
     */
    public static void reset() {
        if (sUnitRecordMap == null) {
            sUnitRecordMap = new ArrayMap<>();
        }
        for (PicUnit unit : sUnitRecordMap . values()) {
            if (unit .getTextEditMap () != null) {
                for (TextUnit tu : unit . getTextEditMap () . values()) {
                    if (tu != null) tu.recycle();
                }
            }
        }
        sUnitRecordMap . clear ();
    }
    /*************************************** 图片编辑 *****************************************************/
    /*************************************** 图片编辑 *****************************************************/

    private Uri mosaicUri;
    private Uri sampleUri;

    //选过标记
    private boolean isChooseed;

    // 标记图片方向
    private int picAngle;

    /**
     * Stroke stacks for freehand drawing and mosaic; each element is one path with its paint.
     */
    private Stack<PaintPathUnit> drawHistory;
    private Stack<PaintPathUnit> mosaicHistory;
    /**
     * Text items of this image, keyed by a Long id.
     */
    private ArrayMap<Long, TextUnit> textEditMap;

    private PointF leftTopForFinish;
    private PointF rightTopForFinish;

    private PointF leftBottomForFinish;
    private PointF rightBottomForFinish;

    private ObjectKey timeStamp;

    /**
     * 图片的matrix
     */
    private Matrix mImageMatrix;//图片的移动放大镖旋转

    //图像原始尺寸
    private float mOriImageWidth = 0f;//图片原始宽度
    private float mOriImageHeight = 0f;//图片原始高度

    private float picScale;

    public boolean isChooseed() {
        return isChooseed;
    }

    public void setChooseed(boolean chooseed) {
        isChooseed = chooseed;
    }

    public ObjectKey getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(ObjectKey timeStamp) {
        this.timeStamp = timeStamp;
    }

    public float getPicScale() {
        return picScale;
    }

    public void setPicScale(float picScale) {
        this.picScale = picScale;
    }

    private Matrix mCropResetMatrix;
    public Matrix getmCropResetMatrix() {
        return mCropResetMatrix;
    }

    public void setmCropResetMatrix(Matrix mCropResetMatrix) {
        this.mCropResetMatrix = mCropResetMatrix;
    }

    private File saveImagePath ;//图片保存位置

    public File getSaveImagePath() {
        return saveImagePath;
    }

    public void setSaveImagePath(File saveImagePath) {
        this.saveImagePath = saveImagePath;
    }

    /**
     * 保存已编辑图片的真实Uri地址
     */
    private Uri saveImageUri;

    public Uri getSaveImageUri() {
        return saveImageUri;
    }

    public void setSaveImageUri(Uri saveImageUri) {
        this.saveImageUri = saveImageUri;
    }

    public float getOriImageWidth() {
        return mOriImageWidth;
    }

    public void setOriImageWidth(float mPriImageWidth) {
        this.mOriImageWidth = mPriImageWidth;
    }

    public float getOriImageHeight() {
        return mOriImageHeight;
    }

    public void setOriImageHeight(float mPriImageHeight) {
        this.mOriImageHeight = mPriImageHeight;
    }

    public PointF getLeftTopForFinish() {
        return leftTopForFinish;
    }

    public void setLeftTopForFinish(PointF leftTopForFinish) {
        this.leftTopForFinish = leftTopForFinish;
    }

    public PointF getRightTopForFinish() {
        return rightTopForFinish;
    }

    public void setRightTopForFinish(PointF rightTopForFinish) {
        this.rightTopForFinish = rightTopForFinish;
    }

    public PointF getLeftBottomForFinish() {
        return leftBottomForFinish;
    }

    public void setLeftBottomForFinish(PointF leftBottomForFinish) {
        this.leftBottomForFinish = leftBottomForFinish;
    }

    public PointF getRightBottomForFinish() {
        return rightBottomForFinish;
    }

    public void setRightBottomForFinish(PointF rightBottomForFinish) {
        this.rightBottomForFinish = rightBottomForFinish;
    }

    public Matrix getmImageMatrix() {
        return mImageMatrix;
    }

    public void setmImageMatrix(Matrix mImageMatrix) {
        this.mImageMatrix = mImageMatrix;
    }

    private Matrix mCropMatrix;//剪辑框的matrix
    public Matrix getmCropMatrix() {
        return mCropMatrix;
    }

    public void setmCropMatrix(Matrix mCropMatrix) {
        this.mCropMatrix = mCropMatrix;
    }

    public Stack<PaintPathUnit> getDrawHistory() {
        return drawHistory;
    }

    public void setDrawHistory(Stack<PaintPathUnit> drawHistory) {
        this.drawHistory = drawHistory;
    }

    public Stack<PaintPathUnit> getMosaicHistory() {
        return mosaicHistory;
    }

    public void setMosaicHistory (Stack <PaintPathUnit> mosaicHistory) {
        this.mosaicHistory = mosaicHistory;
    }

    public ArrayMap<Long, TextUnit> getTextEditMap() {
        return textEditMap;
    }

    public void setTextEditMap(ArrayMap<Long, TextUnit> textEditMap) {
        this.textEditMap = textEditMap;
    }

    public int getPicAngle() {
        return picAngle;
    }

    public void setPicAngle(int picAngle) {
        this.picAngle = picAngle;
    }

    private int sampleSize = 1;
    public int getSampleSize () {
        return sampleSize;
    }
    public void setSampleSize (int val) {
        sampleSize = val;
    }

    public Uri getSampleUri() {
        return sampleUri;
    }

    public void setSampleUri(Uri sampleUri) {
        this.sampleUri = sampleUri;
    }

    public Uri getMosaicUri() {
        return mosaicUri;
    }

    public void setMosaicUri(Uri mosaicUri) {
        this.mosaicUri = mosaicUri;
    }

    /**
     * Copies taken by snapshotHistory; revertHistory restores from them and leaves them untouched.
     */
    private Stack<PaintPathUnit> preDrawHistory;
    private Stack<PaintPathUnit> preMosaicHistory;
    private ArrayMap<Long, TextUnit> preTextEditMap;

    /**
     * Saves shallow copies of the three edit collections. The Stack clones and the new ArrayMap
     * hold the same PaintPathUnit and TextUnit objects, so later pushes, pops, puts and removes do
     * not reach the copy, but changes made inside a shared TextUnit do. A null collection is saved
     * as null.
     */
    @SuppressWarnings("unchecked")
    public void snapshotHistory() {
        if (drawHistory != null) {
            preDrawHistory = (Stack<PaintPathUnit>) drawHistory.clone();
        } else {
            preDrawHistory = null;
        }

        if (mosaicHistory != null) {
            preMosaicHistory = (Stack<PaintPathUnit>) mosaicHistory.clone();
        } else {
            preMosaicHistory = null;
        }

        if (textEditMap != null) {
            preTextEditMap = new ArrayMap<>(textEditMap);
        } else {
            preTextEditMap = null;
        }
    }

    /**
     * Restores what the last snapshotHistory saved, or sets all three to null if none was taken.
     * Each collection is rebuilt as a fresh copy of the saved one, so the snapshot stays intact
     * and a second revert gives the same state again.
     */
    public void revertHistory() {
        if (drawHistory != null) {
            // The current stack is emptied in place before it is replaced, so a caller still
            // holding it from getDrawHistory sees it empty too; the mosaic stack and the text map
            // below behave the same way.
            drawHistory .clear ();
        }
        drawHistory = preDrawHistory == null ? null : (Stack<PaintPathUnit>) preDrawHistory.clone();

        if (mosaicHistory != null) {
            mosaicHistory . clear ();
        }
        mosaicHistory = preMosaicHistory == null ? null : (Stack<PaintPathUnit>) preMosaicHistory.clone();

        if (textEditMap != null) {
            textEditMap . clear ();
        }
        textEditMap = preTextEditMap == null ? null : new ArrayMap<>(preTextEditMap);
    }
}
