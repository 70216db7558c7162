/*
 * Lets the user edit a picture on an ImageView: freehand strokes, mosaic smears and draggable,
 * zoomable, rotatable text sit over the image, and a crop frame can be dragged and turned in 90°
 * steps. setPicUnit binds the shared PicUnit and its edit containers. Once layout has fixed the
 * image matrix, doMatrix derives the image size, the crop matrices and the frame corners, builds
 * the mosaic bitmap and installs MatrixTouchListener. The listener turns touch points back through
 * cropAngle and stores finished work in image coordinates. onDraw maps that work through
 * getImageMatrix(), and getEditPic replays it at image scale before cutting out and rotating the
 * crop.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.bumptech.glide.signature.ObjectKey;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.unit.PaintPathUnit;
import com.netease.ntunisdk.piclib.unit.PicUnit;
import com.netease.ntunisdk.piclib.unit.TextUnit;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * The canvas is rotated by cropAngle in onDraw, while every stored point (frame corners, paths,
 * text positions) lives in the unrotated frame. Any new touch handling must first rotate the event
 * point by -cropAngle about the view centre, as the listener's helpers do.
 */
public class MatrixImageView extends ImageView {
    private static final String TAG = "MatrixImageView";

    private PorterDuffXfermode mDuffXfermode; // 马赛克绘制使用的混合模式
    private Paint thinDrawPaint;//裁剪框画笔（线条）
    private Paint wideDrawPaint;//裁剪框画笔（拐角）
    private Paint outAreaPaint;//裁剪框外区域画笔
    private Paint outCropAreaPaint;//裁剪后区域外填充画笔

    /**
     * Size of the drawable in its own pixel units, derived in doMatrix from the fitted image
     * matrix. It bounds the mosaic bitmap, the reset frame and the default crop corners.
     */
    private float mImageWidth;
    private float mImageHeight;
    /**
     * Width and height of the committed crop in image units, taken from the *ForReal corners by
     * doMatrix and setRealCrop. Paint and text hit tests multiply them by the current scale to get
     * the on-screen crop area.
     */
    private float mCropImageHeight;
    private float mCropImageWidth;
    /**
     * Built in doMatrix from the fitted matrix shrunk to fit the margins, handed to PicUnit, and
     * overwritten with mCropCurrentMatrix by getEditPic.
     */
    private Matrix mCropMatrix;//表示裁剪状态的矩阵
    private Matrix mCropMatrix_Rotate = new Matrix();//表示裁剪状态的矩阵（旋转后的）

    /**
     * Matrix shown while not cropping. Zoom limits, drag permission and the snap-back in
     * reSetMatrix all compare against it. setCropImage rebuilds it so that the committed crop
     * fills the view.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * Copy of the layout-fitted matrix given to PicUnit; getEditPic overwrites it with mMatrix.
     */
    private Matrix mImageMatrix;
    private Matrix mCropCurrentMatrix = new Matrix();//表示裁剪状态的矩阵（当前）
    private Matrix resetMatrix; // 默认状态矩阵，用于恢复初始状态
    /**
     * Corners of the crop frame in view coordinates of the unrotated canvas. Drag code keeps the
     * frame axis-aligned by moving each dragged corner's two neighbours with it.
     */
    private PointF leftTop;//裁剪框
    private PointF rightTop;
    private PointF leftBottom;
    private PointF rightBottom;
    /**
     * Committed crop corners in image units; the normal-mode mask, paint bounds and drag bounds
     * all map these through the current matrix.
     */
    private PointF leftTopForReal;//裁剪框，此处记录旋转前的坐标
    private PointF rightTopForReal;
    private PointF leftBottomForReal;
    private PointF rightBottomForReal;
    private PointF leftTopForFinish;//裁剪框，此处保存最后完成裁剪时的坐标
    private PointF rightTopForFinish;
    private PointF leftBottomForFinish;
    private PointF rightBottomForFinish;

    /**
     * Pixelated copy of the image at mImageWidth by mImageHeight, built once. Later calls to
     * makeMosaicBitmap return the same instance.
     */
    private Bitmap mMosaicBitmap;//马赛克bitmap（用于最后生成的结果图）
    /**
     * Close icon drawn at a selected text's top-right corner. Its width sets both the delete hit
     * radius and the padding of the text hit box.
     */
    private Bitmap textClosePic;

    private Paint drawPaint;//画笔（线条）
    private Paint mosaicPaint; // 画笔（马赛克）
    private Paint textFramePaint; // 画笔（文字）
    private TextPaint textPaint;
    private Path path = new Path(); // 临时路径（记录最新路径）

    /**
     * Keys are System.currentTimeMillis() at creation. The touch listener uses key 0 to mean that
     * no text is selected.
     */
    private ArrayMap<Long, TextUnit> textUnitMap;
    private Stack<PaintPathUnit> history; // 历史记录（绘图）
    private Stack<PaintPathUnit> mosaicHistory; // 历史记录（马赛克）

    private static int COLOR_DEFAULT = 0xFFFFFFFF; // 默认画笔颜色 - 白色

    /**
     * Base sizes in image units. On screen they are multiplied by the matrix scale and by each
     * TextUnit's own text scale.
     */
    private float textSize = 60f; // 默认文字尺寸
    private float text_max_width = 1530; // 默认文本最大宽度

    /**
     * Values for state. They decide which paint draws the live path and which history stack
     * receives it when the stroke ends.
     */
    private static final int DRAW = 1;
    private static final int MOSAIC = 2;
    private int state;
    public boolean mPaintEnable = false; // 是否允许绘制
    private boolean isEdited = false; // 是否被编辑，如果为false，表示未被编辑，返回null
    /**
     * Set true only by doMatrix. Until then onDraw draws neither the crop frame nor the mask
     * outside the committed crop.
     */
    private boolean mValid = false;

    /**
     * Scratch layout and builder, rebuilt every time a text is measured or drawn. Callers read the
     * result only right after building it.
     */
    private StaticLayout staticLayout;
    private StaticLayout.Builder builder;

    /**
     * onTouch consults this first when it is set, and stops handling the event if the detector
     * consumes it.
     */
    private GestureDetector detector;
    private DrawingCallback mCallback; // 图片编辑状态回调

    private PicUnit picUnit;
    /**
     * Shared scratch array. Many methods fill it with getImageMatrix().getValues() and others read
     * it later without refilling, so the values seen are whatever the last fill left there.
     */
    private float[] cacheForMatrixValues = new float[9]; // Matrix的值数组，用于坐标转换
    /**
     * When true, touches never grab the frame's edges, and entering or resetting crop mode squares
     * and centres the frame.
     */
    private boolean stableCropBox;//锁定裁剪框尺寸

    // 裁剪区域距离
    private static final float CROP_MODE_DISTANCE_LIMIT = 48f;
    /**
     * Length of the corner marks. It is computed on the first frame drawn and then kept, even if
     * the frame later changes size.
     */
    private float lengthPanel = 0;
    /**
     * Frame corners saved on entering crop mode with stableCropBox, restored by resetCrop.
     */
    float leftTopX, leftTopY;//进入裁剪时保存的左上点
    float rightTopX, rightTopY;//进入裁剪时保存的右上点
    float leftBottomX, leftBottomY;//进入裁剪时保存的左下点
    float rightBottomX, rightBottomY;//进入裁剪时保存的右下点

    /**
     * Minimum side of the crop frame in view pixels, kept by setCropPoints when an edge or corner
     * is dragged toward its opposite.
     */
    private static final float CROP_POINTS_DISTANCE_LIMIT = 400f;
    /**
     * Part of the frame being dragged: 0 to 3 are the corners (left-top, right-top, left-bottom,
     * right-bottom), 4 to 7 are the left, top, right and bottom edges, and -1 means none.
     */
    private int cropPointIndex = -1;

    /**
     * rotateCrop steps it through 0, -90, -180, -270, and then back to 0 because -360 % 360 is 0.
     */
    private int cropAngle = 0;  // 裁剪旋转角度(每次逆时针旋转减90)
    /**
     * setRealCrop commits cropAngle into this field and into picUnit. setIsCrop(true) copies it
     * back, which drops rotations that were never committed.
     */
    private int cropFinishAngle = 0; //最终结果旋转角度（） 按下确认取这个值

    private boolean isCroping;

    /**
     * These are static, so every instance shares them. setupPaint overwrites them with 20dp and
     * 50dp in pixels, so the top default of 20 is always replaced.
     */
    private static float marginLeftLimit = 20f; // 裁剪框左右边距
    private static float marginTopLimit = 20f; // 裁剪框上下边距

    /**
     * Every constructor builds the paints with the default white stroke colour.
     */
    public MatrixImageView(Context context) {
        super(context);
        setupPaint(COLOR_DEFAULT);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint(COLOR_DEFAULT);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPaint(COLOR_DEFAULT);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupPaint(COLOR_DEFAULT);
    }

    /**
     * Read when crop mode is entered or reset and on each touch down, so set it before calling
     * setIsCrop(true).
     */
    public void setStableCropBox(boolean stableCropBox) {
        this.stableCropBox = stableCropBox;
    }


    /**
     * Swaps only this view's reference, not the stack stored in picUnit. The getters return the
     * live containers, so changes made through them show up in the next draw.
     */
    public void setHistory(Stack<PaintPathUnit> history) {
        this.history = history;
    }

    public void setMosaicHistory(Stack<PaintPathUnit> mosaicHistory) {
        this.mosaicHistory = mosaicHistory;
    }

    public void setTextUnitMap(ArrayMap<Long, TextUnit> textUnitMap) {
        this.textUnitMap = textUnitMap;
    }

    public Stack<PaintPathUnit> getHistory() {
        return history;
    }

    public Stack<PaintPathUnit> getMosaicHistory() {
        return mosaicHistory;
    }

    public ArrayMap<Long, TextUnit> getTextUnitMap() {
        return textUnitMap;
    }

    /**
     * Only DRAW (1) and MOSAIC (2) take part in stroke handling. With any other value the live
     * path is neither drawn nor kept, and appendHistory simply discards it.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * 切换画笔颜色
     */
    public void setColor(int Color) {
        setupPaint(Color);
    }

    /**
     * 销毁(需要在外面调用)
     */
    public void releaseOnDestroy() {
        if (textClosePic != null) {
            textClosePic.recycle();
        }
        if (mMosaicBitmap != null) {
            mMosaicBitmap.recycle();
        }
    }


    public boolean isHistoryEmpty() {
        return history.empty();
    }

    /**
     * Returns true when the mosaic stack is empty.
     */
    public boolean isMosaicHistory() {
        return mosaicHistory.empty();
    }

    /**
     * 初始化画笔、画图资源
     */
    private void setupPaint(int color) {
        //设置画布绘制模式
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Margins in pixels come from density. For example, density 3 gives 60 px left and right
        // and 150 px top and bottom.
        float scale = getResources().getDisplayMetrics().density;
        marginLeftLimit = 20.f * scale;
        marginTopLimit = 50.f * scale;

        // 画笔
        drawPaint = new Paint();
        drawPaint.setColor(color);
        drawPaint.setAntiAlias(true);     //消除锯齿
        drawPaint.setStrokeWidth(7f);  //元素宽度
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        // 文字边框画笔
        textFramePaint = new Paint();
        textFramePaint.setColor(Color.WHITE);  //白色
        textFramePaint.setStrokeWidth(2f);  //元素宽度
        textFramePaint.setAntiAlias(true);     //消除锯齿
        textFramePaint.setStyle(Paint.Style.STROKE);
        textFramePaint.setStrokeJoin(Paint.Join.MITER);
        textFramePaint.setStrokeCap(Paint.Cap.SQUARE);

        // 文字画笔
        textPaint = new TextPaint();

        // 马赛克画笔
        mDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        mosaicPaint = new Paint();
        mosaicPaint.setAntiAlias(true);
        mosaicPaint.setDither(true);
        mosaicPaint.setStyle(Paint.Style.STROKE);
        mosaicPaint.setTextAlign(Paint.Align.CENTER);
        mosaicPaint.setStrokeCap(Paint.Cap.ROUND);
        mosaicPaint.setStrokeJoin(Paint.Join.ROUND);
        // Width in view pixels for the live path. appendHistory converts it into image units when
        // the stroke is stored.
        mosaicPaint.setStrokeWidth(20);

        //细线
        thinDrawPaint = new Paint();
        thinDrawPaint.setColor(Color.WHITE);    //白色
        thinDrawPaint.setAntiAlias(true);     //消除锯齿
        thinDrawPaint.setStrokeWidth(2f);   //元素宽度
        thinDrawPaint.setStyle(Paint.Style.STROKE);
        thinDrawPaint.setStrokeJoin(Paint.Join.MITER);
        thinDrawPaint.setStrokeCap(Paint.Cap.SQUARE);

        //粗线
        wideDrawPaint = new Paint();
        wideDrawPaint.setColor(Color.WHITE);    //白色
        wideDrawPaint.setAntiAlias(true);     //消除锯齿
        wideDrawPaint.setStrokeWidth(6f);   //元素宽度
        wideDrawPaint.setStyle(Paint.Style.STROKE);
        wideDrawPaint.setStrokeJoin(Paint.Join.MITER);
        wideDrawPaint.setStrokeCap(Paint.Cap.SQUARE);

        //裁剪框外填充区域
        outAreaPaint = new Paint();
        // Translucent black that dims the image around the frame while cropping.
        outAreaPaint.setColor(0xA0000000);
        outAreaPaint.setStyle(Paint.Style.FILL);

        //裁剪后区域外填充
        outCropAreaPaint = new Paint();
        outCropAreaPaint.setColor(Color.BLACK);
        outAreaPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 获取矩阵
     */
    public void doMatrix() {
        mValid = true; // 标志初始化
        mImageMatrix = new Matrix(); // 初始化根据drawable范围生成的矩阵
        mImageMatrix.set(getImageMatrix());
        picUnit.setmImageMatrix(mImageMatrix);

        // 此处获取ImageMatrix设置后更新
        float[] values = new float[9];
        mImageMatrix.getValues(values);
        // Assumes the image is centred: drawable size equals the view size minus twice the
        // translation, divided by the scale. For example, with a view height of 1920, ty of 330
        // and scale 0.5, the height is (1920 - 660) / 0.5 = 2520.
        picUnit.setOriImageWidth((getWidth() - 2 * values[2]) / values[0]); // 除去配比缩放后的DrawableWidth
        picUnit.setOriImageHeight((getHeight() - 2 * values[5]) / values[4]); // 除去配比缩放后的DrawableHeight
        mImageWidth = picUnit.getOriImageWidth();   //路径点位与原图位较为接近，最后返回的bitmap尺寸
        mImageHeight = picUnit.getOriImageHeight();
        mMatrix.set(mImageMatrix);

        // 计算图层缩放
        mCropMatrix = new Matrix(); // 裁剪状态的初始矩阵
        mCropMatrix.set(getImageMatrix());
        // Uses the smaller of the two shrink ratios so that both margins fit. For example, a
        // 1080x1920 view with 60/150 px margins gives 960/1080 = 0.889 and 1620/1920 = 0.844, so
        // 0.844 is used about the view centre.
        float scaleWidth = (getWidth() - marginLeftLimit * 2) / getWidth();
        float scaleHeight = (getHeight() - marginTopLimit * 2) / getHeight();

        mCropMatrix.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight), getWidth() >> 1, getHeight() >> 1);
        picUnit.setmCropMatrix(mCropMatrix);

        // 缓存初始状态
        resetMatrix = new Matrix();
        resetMatrix.set(getImageMatrix());
        float rscaleWidth = (getWidth() - marginLeftLimit * 2) / getWidth();
        float rscaleHeight = (getHeight() - marginTopLimit * 2) / getHeight();
        resetMatrix.postScale(Math.min(rscaleWidth, rscaleHeight), Math.min(rscaleWidth, rscaleHeight), getWidth() >> 1, getHeight() >> 1);
        picUnit.setmCropResetMatrix(resetMatrix);

        // 缓存裁剪和绘图区域
        leftTopForFinish = new PointF(0, 0);
        rightTopForFinish = new PointF(mImageWidth, 0);
        leftBottomForFinish = new PointF(0, mImageHeight);
        rightBottomForFinish = new PointF(mImageWidth, mImageHeight);
        picUnit.setLeftBottomForFinish(leftBottomForFinish);
        picUnit.setLeftTopForFinish(leftTopForFinish);
        picUnit.setRightTopForFinish(rightTopForFinish);
        picUnit.setRightBottomForFinish(rightBottomForFinish);

        leftTopForReal = new PointF(leftTopForFinish.x, leftTopForFinish.y);
        rightTopForReal = new PointF(rightTopForFinish.x, rightTopForFinish.y);
        leftBottomForReal = new PointF(leftBottomForFinish.x, leftBottomForFinish.y);
        rightBottomForReal = new PointF(rightBottomForFinish.x, rightBottomForFinish.y);

        // 计算裁剪框边界
        mCropMatrix.getValues(cacheForMatrixValues);
        mCropCurrentMatrix.set(mCropMatrix);
        mCropCurrentMatrix.setValues(cacheForMatrixValues);
        mCropMatrix_Rotate.set(mCropCurrentMatrix);
        // These starting coordinates are replaced below by the mapped image corners; this step
        // mainly allocates the four points.
        leftTop = new PointF(cacheForMatrixValues[2], cacheForMatrixValues[5]);
        rightTop = new PointF(getWidth() - cacheForMatrixValues[2], cacheForMatrixValues[5]);
        leftBottom = new PointF(cacheForMatrixValues[2], getHeight() - cacheForMatrixValues[5]);
        rightBottom = new PointF(getWidth() - cacheForMatrixValues[2], getHeight() - cacheForMatrixValues[5]);
        // 记录当前裁剪框位置
        float[] crops = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};
        mCropCurrentMatrix.mapPoints(crops);
        leftTop.x = crops[0];
        leftTop.y = crops[1];
        rightTop.x = crops[2];
        rightTop.y = crops[3];
        leftBottom.x = crops[4];
        leftBottom.y = crops[5];
        rightBottom.x = crops[6];
        rightBottom.y = crops[7];
        // 记录裁剪图片尺寸
        mCropImageWidth = rightTopForReal.x - leftTopForReal.x;
        mCropImageHeight = leftBottomForReal.y - leftTopForReal.y;

        // Normal editing starts from the layout-fitted matrix, not from the shrunken crop view.
        setImageMatrix(mMatrix);
        // Must follow the size computation, because the mosaic bitmap is built at mImageWidth by
        // mImageHeight.
        construct();
        postInvalidate();
    }

    /**
     * The listener's constructor walks textUnitMap, so setPicUnit has to have created or bound
     * that map beforehand.
     */
    private void construct() {
        // 构造马赛克
        mMosaicBitmap = makeMosaicBitmap();
        setOnTouchListener(new MatrixTouchListener());
    }

    public void enablePaint(boolean isValid) {
        mPaintEnable = isValid;
    }

    /**
     * Removes only the latest freehand stroke; mosaic strokes have their own mosaicUndo. The
     * callback disables undo once the stack is empty.
     */
    public void undo() {
        if (!history.empty()) {
            history.pop();
            postInvalidate();
            if (history.empty() && mCallback != null) {
                mCallback.setUndoEnable(false);
            }
        }
    }

    //更新文字
    public void updateText(TextUnit tu) {
        tu.update(null, 0);
    }

    /**
     * 添加文字
     */
    public void addText(TextUnit tu) {
        long id = System.currentTimeMillis();
        if (!TextUtils.isEmpty(tu.getText())) {
            setupText(tu);
            textUnitMap.put(id, tu);
        }
        //只有新添加的文字处于选中状态
        Iterator<Map.Entry<Long, TextUnit>> entries = textUnitMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Long, TextUnit> entry = entries.next();
            long key = entry.getKey();
            TextUnit textUnit = entry.getValue();
            textUnit.setIschacked(key == id);
        }
    }

    /**
     * 配置文本
     */
    private void setupText(TextUnit tu) {
        tu.setAngle(-cropAngle);
        tu.setIschacked(false);
        tu.setTextScale(3f);
        textPaint.setColor(tu.getColor());
        textPaint.setStrokeWidth(3f); // 轮廓宽度
        textPaint.setTextAlign(Paint.Align.LEFT);

        if (!TextUtils.isEmpty(tu.getText()) && mMatrix != null) {
            // 无matrix获取信息，无法精确计算
            float[] values = new float[9];
            getImageMatrix().getValues(values);
            // The first layout is measured at the screen font size (60 times the scale) with a
            // wrap width of 1530 times the scale, before any text scale is applied.
            textPaint.setTextSize(textSize * values[Matrix.MSCALE_X]); // 需要将字体变大
            UniSdkUtils.w("text_max_width", text_max_width+"");
            if (Build.VERSION.SDK_INT >= 23) {
                builder = StaticLayout.Builder.obtain(tu.getText(), 0, tu.getText().length(), textPaint, (int) (text_max_width * values[Matrix.MSCALE_X]))
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL);
                staticLayout = builder.build();
            } else {
                staticLayout = new StaticLayout(tu.getText(), textPaint, (int) (text_max_width * values[Matrix.MSCALE_X]), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            }
            // This ratio is how far the first line and the whole block could grow and still fit
            // the committed crop on screen. For example, a crop 2000 units wide at scale 0.5 is
            // 1000 px; against a 1200 px line it gives 0.833. At 1 or below, the scale of 3 is
            // replaced by this value and the layout is rebuilt.
            float maxScale = Math.min(mCropImageWidth * values[Matrix.MSCALE_X] / staticLayout.getLineWidth(0), mCropImageHeight * values[Matrix.MSCALE_Y] / staticLayout.getHeight());
            if (maxScale <= 1) {
                tu.setTextScale(maxScale);
                textPaint.setTextSize(textSize * values[Matrix.MSCALE_X] * tu.getTextScale()); // 需要将字体变大
                if (Build.VERSION.SDK_INT >= 23) {
                    builder = StaticLayout.Builder.obtain(tu.getText(), 0, tu.getText().length(), textPaint, (int) (text_max_width * values[Matrix.MSCALE_X] * tu.getTextScale()))
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL);
                    staticLayout = builder.build();
                } else {
                    staticLayout = new StaticLayout(tu.getText(), textPaint, (int) (text_max_width * values[Matrix.MSCALE_X] * tu.getTextScale()), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                }
            }
            // Upper bound for pinch zoom in setTextZoom2. It is the growth that would let one line
            // match the view width, or the layout match the view height, measured on the current
            // layout.
            tu.setTextMaxScale(Math.min((float) getWidth() / staticLayout.getLineWidth(0), (float) getHeight() / staticLayout.getHeight()));
            // The centred on-screen position is converted to image units through the inverse
            // matrix, so the stored position follows later zooms and pans.
            Matrix temp = new Matrix();
            getImageMatrix().invert(temp); // 获取ImageView坐标转对应bitmap虚拟坐标的原初矩阵
            float[] innerPosArray =  new float[2];
            // Subtraction binds before the shift, so this halves the leftover height. For example,
            // (1920 - 120) >> 1 = 900.
            innerPosArray[1] = getHeight()-staticLayout.getHeight() >> 1;
            innerPosArray[0] = (getWidth() - (int) staticLayout.getLineWidth(0)) >> 1;
            temp.mapPoints(innerPosArray);
            tu.setTextX(innerPosArray[0]);
            tu.setTextY(innerPosArray[1]);
            tu.setW(staticLayout.getLineWidth(0));
            tu.setH(staticLayout.getHeight());
            tu.update(textPaint, (int) (text_max_width * values[Matrix.MSCALE_X] * tu.getTextScale()));
        }
    }

    /**
     * 构造马赛克
     */
    private Bitmap makeMosaicBitmap() {
        if (mMosaicBitmap != null) {
            return mMosaicBitmap;
        }

        Bitmap originBitmap = null;
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            originBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        } else if (drawable instanceof LayerDrawable) {
            originBitmap = ((BitmapDrawable) ((LayerDrawable) getDrawable()).getDrawable(0)).getBitmap();
        }

        // Sides under 32 px round to 0, and Bitmap.createScaledBitmap rejects a zero size with
        // IllegalArgumentException.
        int mosaicWidth = Math.round(mImageWidth / 64);
        int mosaicHeight = Math.round(mImageHeight / 64);
        int pixWidth = (int) mImageWidth;
        int pixHeight = (int) mImageHeight;
        // With no bitmap drawable, this returns null or the existing field; drawOthers skips the
        // stored mosaic when it is null.
        if (originBitmap != null) {
            // 创建源bitmap过小版本
            Bitmap sizeLessSrc = Bitmap.createScaledBitmap(originBitmap, mosaicWidth, mosaicHeight, false);
            mMosaicBitmap = Bitmap.createScaledBitmap(sizeLessSrc, pixWidth, pixHeight, false);
            sizeLessSrc.recycle();
        }
        return mMosaicBitmap;
    }

    /**
     * 原比例配置绘图
     */
    public void drawTextOnNormalRatio(Canvas canvas) {
        drawTextOnNormalRatio(canvas, 1.f);
    }

    /**
     * 原比例配置绘图
     */
    public void drawTextOnNormalRatio(Canvas canvas, float scale) {
        // 绘制
        for (long tKey : textUnitMap.keySet()) {
            TextUnit obj = textUnitMap.get(tKey);

            if (obj != null && !TextUtils.isEmpty(obj.getText())) {
                textPaint.setColor(obj.getColor());
                textPaint.setTextSize(textSize * obj.getTextScale() * scale);
                if (Build.VERSION.SDK_INT >= 23) {
                    builder = StaticLayout.Builder.obtain(obj.getText(), 0, obj.getText().length(), textPaint, (int) (text_max_width * obj.getTextScale() * scale))
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL);
                    staticLayout = builder.build();
                } else {
                    staticLayout = new StaticLayout(obj.getText(), textPaint, (int) (text_max_width * obj.getTextScale() * scale), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                }
                canvas.save();
                float[] innerPosArray = new float[] {obj.getTextX(),obj.getTextY()};
                canvas.translate(innerPosArray[0], innerPosArray[1]);
                canvas.rotate(obj.getAngle(), staticLayout.getLineWidth(0) / 2.0F, staticLayout.getHeight() / 2.0F);
                if(!obj.containsEmoji()) {
                    staticLayout.draw(canvas);
                } else {
                    obj.drawAsBitmap(canvas, obj.getTextScale() * scale);
                }
                canvas.restore();
            }
        }

    }

    /**
     * 马赛克撤销
     */
    public void mosaicUndo() {
        if (!mosaicHistory.empty()) {
            mosaicHistory.pop();
            postInvalidate();
            if (mosaicHistory.empty() && mCallback != null) {
                mCallback.setUndoEnable(false);
            }
        }
    }

    /**
     * 是否开始裁剪
     */
    public boolean isCropping() {
        return isCroping;
    }

    /**
     * Entering crop mode restores cropAngle from the committed angle and shows the committed crop
     * matrix. Leaving shows mMatrix but keeps cropAngle as it is.
     */
    public void setIsCrop(boolean flag) {
        isCroping = flag;
        setScaleType(ImageView.ScaleType.MATRIX);
        if (flag) {
            cropAngle = cropFinishAngle; // 缓存上次裁剪的角度
            setImageMatrix(mCropCurrentMatrix);

            if (stableCropBox) {
                // The corners saved here are what resetCrop restores. The frame is then made
                // square and centred.
                try {
                    leftTopX = leftTop.x;
                    leftTopY = leftTop.y;
                    rightTopX = rightTop.x;
                    rightTopY = rightTop.y;
                    leftBottomX = leftBottom.x;
                    leftBottomY = leftBottom.y;
                    rightBottomX = rightBottom.x;
                    rightBottomY = rightBottom.y;

                    adjustCropLocation();
                    //刚开始默认居中
                    cropCenter();

                } catch (Exception e) {
                    if (UniSdkUtils.isDebug) {
                        e.printStackTrace();
                    }
                    UniSdkUtils.e(TAG, "setIsCrop -> e: " + e.getMessage());
                }
            }
        } else {
            setImageMatrix(mMatrix);
        }
        postInvalidate();
    }

    /**
     * 真实裁剪
     */
    public void setRealCrop() {
        // 记录当前裁剪框位置
        float[] crops = new float[]{leftTop.x, leftTop.y, rightTop.x, rightTop.y, leftBottom.x, leftBottom.y, rightBottom.x, rightBottom.y};

        Matrix matrix = new Matrix();
        getImageMatrix().invert(matrix); // 获取ImageView坐标转对应bitmap虚拟坐标的原初矩阵
        matrix.mapPoints(crops);

        leftTopForReal.x = crops[0];
        leftTopForReal.y = crops[1];
        rightTopForReal.x = crops[2];
        rightTopForReal.y = crops[3];
        leftBottomForReal.x = crops[4];
        leftBottomForReal.y = crops[5];
        rightBottomForReal.x = crops[6];
        rightBottomForReal.y = crops[7];

        // 缓存最新位置
        mCropCurrentMatrix.set(getImageMatrix());

        // 记录裁剪图片尺寸
        mCropImageWidth = rightTopForReal.x - leftTopForReal.x;
        mCropImageHeight = leftBottomForReal.y - leftTopForReal.y;

        // 缓存角度
        cropFinishAngle = cropAngle;
        picUnit.setPicAngle(cropFinishAngle);
    }

    /**
     * Rebuilds the frame from the committed corners through mCropCurrentMatrix, then scales that
     * matrix about the view centre so the crop fills the view, and stores the result as mMatrix.
     */
    public void setCropImage() {
        cropAngle = cropFinishAngle;
        // 此时裁剪完成,进行局部裁剪和图片旋转
        float[] crops = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};
        mCropCurrentMatrix.mapPoints(crops);
        leftTop.x = crops[0];
        leftTop.y = crops[1];
        rightTop.x = crops[2];
        rightTop.y = crops[3];
        leftBottom.x = crops[4];
        leftBottom.y = crops[5];
        rightBottom.x = crops[6];
        rightBottom.y = crops[7];

        // Example: an 800x600 frame in a 1080x1920 view gives 1.35 and 3.2, so the scale is 1.35.
        float scaleWidth = getWidth() / (rightTop.x - leftTop.x);
        float scaleHeight = getHeight() / (leftBottom.y - leftTop.y);

        // At -90 and -270 the canvas is turned a quarter, so the view's height spans the frame's
        // width. The same frame then gives 1920/800 = 2.4 and 1080/600 = 1.8, so the scale is 1.8.
        if (cropAngle == -90 || cropAngle == -270) {
            scaleWidth = getHeight() / (rightTop.x - leftTop.x);
            scaleHeight = getWidth() / (leftBottom.y - leftTop.y);
        }

        // 由于裁剪框经过旋转，此处需要进行方向转换回归
        Matrix matrix_temp = new Matrix();
        matrix_temp.set(mCropCurrentMatrix);
        matrix_temp.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight), getWidth() / 2f, getHeight() / 2f);
        mMatrix.set(matrix_temp); // 缓存当前变换矩阵
    }

    /**
     * Shrinks the longer side symmetrically to the shorter one, keeping the centre. For example, a
     * 900x600 frame from x 60 to 960 moves each side in by 150, to 210 and 810. A square frame
     * falls into the else branch and moves 0.
     */
    public void adjustCropLocation() {
        // 居中设定
        float cropW = rightTop.x - leftTop.x;
        float cropH = leftBottom.y - leftTop.y;
        float halfW = cropW / 2;
        float halfH = cropH / 2;
        //裁剪框为长方形 先将其变成正方形
        if (cropW > cropH) {
            float distanceX = halfW - halfH;
            leftTop.x += distanceX;
            rightTop.x -= distanceX;
            leftBottom.x += distanceX;
            rightBottom.x -= distanceX;
        } else {
            float distanceY = halfH - halfW;
            leftTop.y += distanceY;
            rightTop.y += distanceY;
            leftBottom.y -= distanceY;
            rightBottom.y -= distanceY;
        }
    }

    /**
     * 恢复尺寸
     */
    public void resetCrop() {
        if (!isCroping) {
            return;
        }

        if (stableCropBox) {
            //禁止更改裁切框尺寸
            setScaleType(ImageView.ScaleType.MATRIX);
            float[] values = new float[9];
            resetMatrix.getValues(values);
            mCropCurrentMatrix.setValues(values);
            setImageMatrix(resetMatrix);
            leftTop.x = leftTopX;
            leftTop.y = leftTopY;
            rightTop.x = rightTopX;
            rightTop.y = rightTopY;
            leftBottom.x = leftBottomX;
            leftBottom.y = leftBottomY;
            rightBottom.x = rightBottomX;
            rightBottom.y = rightBottomY;

            adjustCropLocation();
            //刚开始默认居中
            cropCenter();
            postInvalidate();
        } else {
            setImageMatrix(resetMatrix);
            // 记录当前裁剪框位置
            resetMatrix.getValues(cacheForMatrixValues);
            float[] crops = new float[]{0, 0, mImageWidth, 0, 0, mImageHeight, mImageWidth, mImageHeight};
            resetMatrix.mapPoints(crops);
            leftTop.x = crops[0];
            leftTop.y = crops[1];
            rightTop.x = crops[2];
            rightTop.y = crops[3];
            leftBottom.x = crops[4];
            leftBottom.y = crops[5];
            rightBottom.x = crops[6];
            rightBottom.y = crops[7];
            cropAngle = 0;
            postInvalidate();
        }
    }

    /**
     * 逆时针旋转90°
     */
    public void rotateCrop() {
        cropAngle = (cropAngle - 90) % 360; // 逆时针旋转

        float[] crops = new float[]{leftTop.x, leftTop.y, rightTop.x, rightTop.y, leftBottom.x, leftBottom.y, rightBottom.x, rightBottom.y};
        // 旋转无需外部影响
        Matrix matrix = new Matrix();
        getImageMatrix().invert(matrix); // 获取ImageView坐标转对应bitmap虚拟坐标的原初矩阵
        matrix.mapPoints(crops);
        float sw = crops[2] - crops[0];
        float sh = crops[5] - crops[1];

        // 设置准备变换矩阵
        matrix.set(mCropCurrentMatrix);
        float scaleWidth = 0f;
        float scaleHeight = 0f;
        // For a quarter turn the frame's image height must fit the view width. Example: a
        // 1000x2000 frame at scale 0.4 in a 1080x1920 view gives 960/800 = 1.2 and 1620/400 =
        // 4.05, so the scale is 1.2.
        if (cropAngle == -90 || cropAngle == -270) {
            matrix.getValues(cacheForMatrixValues);
            scaleWidth = (getWidth() - 2 * marginLeftLimit) / (sh * cacheForMatrixValues[4]);
            scaleHeight = (getHeight() - 2 * marginTopLimit) / (sw * cacheForMatrixValues[0]);
        } else {
            matrix.getValues(cacheForMatrixValues);
            scaleWidth = (getWidth() - 2 * marginLeftLimit) / (sw * cacheForMatrixValues[4]);
            scaleHeight = (getHeight() - 2 * marginTopLimit) / (sh * cacheForMatrixValues[0]);
        }
        matrix.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight), getWidth() / 2f, getHeight() / 2f);
        mCropMatrix_Rotate.set(matrix);

        setImageMatrix(matrix);
        // 记录当前裁剪框位置
        matrix.mapPoints(crops);
        leftTop.x = crops[0];
        leftTop.y = crops[1];
        rightTop.x = crops[2];
        rightTop.y = crops[3];
        leftBottom.x = crops[4];
        leftBottom.y = crops[5];
        rightBottom.x = crops[6];
        rightBottom.y = crops[7];
        cropCenter();
        postInvalidate();
    }

    /**
     * 获取结果
     *
     * @return 编辑后的图片，未编辑时返回null
     */
    public Bitmap getEditPic() {

        mCropMatrix.set(mCropCurrentMatrix);
        mImageMatrix.set(mMatrix);

        leftTopForFinish.x = leftTopForReal.x;
        leftTopForFinish.y = leftTopForReal.y;
        rightTopForFinish.x = rightTopForReal.x;
        leftBottomForFinish.x = leftBottomForReal.x;
        rightBottomForFinish.x = rightBottomForReal.x;
        rightTopForFinish.y = rightTopForReal.y;
        leftBottomForFinish.y = leftBottomForReal.y;
        rightBottomForFinish.y = rightBottomForReal.y;

        Bitmap originBitmap = null;
        Bitmap newBitmap = null;
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            originBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        } else if (drawable instanceof LayerDrawable) {
            originBitmap = ((BitmapDrawable) ((LayerDrawable) getDrawable()).getDrawable(0)).getBitmap();
        }
        if (originBitmap != null) {
            newBitmap = originBitmap.copy(originBitmap.getConfig(), true);
        }
        if (newBitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(newBitmap);

        // 马赛克、绘图、文字
        if (!history.isEmpty() || !mosaicHistory.isEmpty()) {
            drawOnNormalRatio(canvas);
            isEdited = true;
        }

        // 绘制文字
        if (!textUnitMap.isEmpty()) {
            drawTextOnNormalRatio(canvas);
            isEdited = true;
        }
        // Bitmap.createBitmap shifts the rotated result back into positive space, so the pivot
        // mainly documents intent.
        Matrix matrix = new Matrix();
        matrix.setRotate(cropFinishAngle, mImageWidth / 2f, mImageHeight / 2f);

        // 旋转信息
        if (cropFinishAngle != 0) {
            isEdited = true;
        }

        // 若无任何变形，则返回null，使用原图
        if (!isEdited && leftTopForFinish.x == 0 && leftTopForFinish.y == 0 && rightTopForFinish.x == mImageWidth && rightTopForFinish.y == 0 && leftBottomForFinish.x == 0 && leftBottomForFinish.y == mImageHeight && rightBottomForFinish.x == mImageWidth && rightBottomForFinish.y == mImageHeight) {
            isEdited = false;
            return null;
        } else {
            isEdited = true;
        }
        // 替换当前图片时间戳，使glide下次加载新图避免缓存
        picUnit.setTimeStamp(new ObjectKey(System.currentTimeMillis()));

        Bitmap result = null;
        try {
            // Only an OutOfMemoryError is caught. Then the uncropped, unrotated edited copy is
            // returned instead.
            result = Bitmap.createBitmap(newBitmap, (int) leftTopForFinish.x, (int) leftTopForFinish.y, (int) (rightBottomForFinish.x - leftTopForFinish.x), (int) (rightBottomForFinish.y - leftTopForFinish.y), matrix, true);
            newBitmap.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            result = newBitmap;
        }
        return result;
    }

    /**
     * 设置数据
     */
    public void setPicUnit(PicUnit picUnit) {
        this.picUnit = picUnit;
        cropAngle = picUnit.getPicAngle();
        cropFinishAngle = this.picUnit.getPicAngle();

        final Bitmap origin = BitmapFactory.decodeResource(getContext().getResources(), ResUtil.getDrawableId(getContext(), "png_us_edit_text_close"));
        int text_size = (int) (40 * getResources().getDisplayMetrics().density);
        textClosePic = Bitmap.createScaledBitmap(origin, text_size, text_size, false);
        origin.recycle();

        if (picUnit.getDrawHistory() == null) {
            history = new Stack<>();
            picUnit.setDrawHistory(history);
        } else {
            history = picUnit.getDrawHistory();
        }
        if (picUnit.getMosaicHistory() == null) {
            mosaicHistory = new Stack<>();
            picUnit.setMosaicHistory(mosaicHistory);
        } else {
            mosaicHistory = picUnit.getMosaicHistory();
        }
        if (picUnit.getTextEditMap() == null) {
            textUnitMap = new ArrayMap<>();
            picUnit.setTextEditMap(textUnitMap);
        } else {
            textUnitMap = picUnit.getTextEditMap();
        }
    }

    /**
     * 设置绘图回调
     */
    public void setDrawCallback(DrawingCallback callback) {
        mCallback = callback;
    }

    /**
     * 重写OnDraw方法
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (picUnit == null) {
            return;
        }
        canvas.save();
        canvas.rotate(cropAngle, getWidth() / 2f, getHeight() / 2f);
        if (mValid && isCroping) {
            super.onDraw(canvas);
            drawOthers(canvas);
            //自定义裁剪
            drawCropFrame(canvas);
        } else {
            super.onDraw(canvas);
            drawOthers(canvas);
            // Before doMatrix has run, it switches to matrix scaling as soon as picUnit holds a
            // stored image matrix.
            if(!mValid){
                if(picUnit.getmImageMatrix() != null){
                    setScaleType(ImageView.ScaleType.MATRIX);
                }
            }
            // 绘制裁剪外区域
            if (mValid) {
                // Committed crop corners mapped to the screen. The four rectangles each run from
                // one crop corner out past the image and view by a full view height, so the black
                // mask still fills the view after the canvas rotation.
                float[] crops = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};

                getImageMatrix().getValues(cacheForMatrixValues);
                getImageMatrix().mapPoints(crops);
                float x = cacheForMatrixValues[Matrix.MTRANS_X];
                float w = mImageWidth * cacheForMatrixValues[Matrix.MSCALE_X];
                float y = cacheForMatrixValues[Matrix.MTRANS_Y];
                float h = mImageHeight * cacheForMatrixValues[Matrix.MSCALE_Y];

                canvas.drawRect(Math.min(0, x) - getHeight(), Math.min(0, y) - getHeight(), crops[2], crops[3], outCropAreaPaint);
                canvas.drawRect(crops[4], crops[5], Math.max((x + w), getWidth()) + getHeight(), Math.max(getHeight(), (y + h)) + getHeight(), outCropAreaPaint);

                canvas.drawRect(Math.min(0, x) - getHeight(), Math.max(getHeight(), (y + h)) + getHeight(), crops[0], crops[1], outCropAreaPaint);
                canvas.drawRect(Math.max(getWidth(), (x + w)) + getHeight(), Math.min(0, y) - getHeight(), crops[6], crops[7], outCropAreaPaint);
            }

        }
        canvas.restore();
    }

    /**
     * Dims the image around the frame, then draws the thin border inset by half a stroke, two
     * rule-of-thirds lines each way, and thick L-shaped marks at the corners. The marks are inset
     * by half their width so they sit inside the frame.
     */
    private void drawCropFrame(Canvas canvas) {
        // 提供裁剪框外区域阴影效果(先处理裁剪框)
        getImageMatrix().getValues(cacheForMatrixValues);
        float x = cacheForMatrixValues[Matrix.MTRANS_X];
        float w = mImageWidth * cacheForMatrixValues[Matrix.MSCALE_X];
        float y = cacheForMatrixValues[Matrix.MTRANS_Y];
        float h = mImageHeight * cacheForMatrixValues[Matrix.MSCALE_Y];

        float lx = leftTop.x;
        float ly = leftTop.y;
        float rx = rightTop.x;
        float ry = rightTop.y;
        float lbx = leftBottom.x;
        float lby = leftBottom.y;
        float rbx = rightBottom.x;
        float rby = rightBottom.y;

        canvas.drawRect(x, y, rightTop.x, Math.max(leftTop.y, y), outAreaPaint);
        canvas.drawRect(x, Math.min(leftBottom.y, y + h), Math.max((x + w), rightBottom.x), Math.max(rightBottom.y, y + h), outAreaPaint);

        canvas.drawRect(Math.max(0, x), Math.min(leftTop.y, y), Math.max(x, leftBottom.x), Math.min(leftBottom.y, y + h), outAreaPaint);
        canvas.drawRect(Math.min(rightTop.x, (x + w)), Math.min(rightTop.y, y), Math.max(rightBottom.x, (x + w)), Math.max(rightBottom.y, y + h), outAreaPaint);

        // 裁剪框
        float rdmd = thinDrawPaint.getStrokeWidth() / 2;
        canvas.drawRect((new RectF(leftTop.x + rdmd, leftTop.y, rightBottom.x - rdmd, rightBottom.y)), thinDrawPaint);

        //横向纵向
        float lineTag1 = (rightBottom.x - leftTop.x) / 3;
        float lineTag2 = (rightBottom.y - leftTop.y) / 3;
        canvas.drawLine(leftTop.x + lineTag1, leftTop.y, leftTop.x + lineTag1, rightBottom.y, thinDrawPaint);
        canvas.drawLine(leftTop.x + 2 * lineTag1, leftTop.y, leftTop.x + 2 * lineTag1, rightBottom.y, thinDrawPaint);
        canvas.drawLine(leftTop.x, leftTop.y + lineTag2, rightBottom.x, leftTop.y + lineTag2, thinDrawPaint);
        canvas.drawLine(leftTop.x, rightBottom.y - lineTag2, rightBottom.x, rightBottom.y - lineTag2, thinDrawPaint);

        //拐角线的长度，4个角各画2条线使裁剪框明显
        if (0 >= lengthPanel) {
            lengthPanel = Math.min(lineTag1, lineTag2) / 5;
        }
        //粗线宽度的一半
        float wdmd = wideDrawPaint.getStrokeWidth() / 2;
        //左上横线
        canvas.drawLine(leftTop.x + wdmd, leftTop.y + wdmd, leftTop.x + lengthPanel, leftTop.y + wdmd, wideDrawPaint);
        //左上竖线
        canvas.drawLine(leftTop.x + wdmd, leftTop.y + wdmd, leftTop.x + wdmd, leftTop.y + lengthPanel, wideDrawPaint);

        //右上横线
        canvas.drawLine(rightTop.x - lengthPanel, rightTop.y + wdmd, rightTop.x - wdmd, rightTop.y + wdmd, wideDrawPaint);
        //右上竖线
        canvas.drawLine(rightTop.x - wdmd, rightTop.y + wdmd, rightTop.x - wdmd, rightTop.y + lengthPanel, wideDrawPaint);

        //左下竖线
        canvas.drawLine(leftBottom.x + wdmd, leftBottom.y - lengthPanel, leftBottom.x + wdmd, leftBottom.y - wdmd, wideDrawPaint);
        //左下横线
        canvas.drawLine(leftBottom.x + wdmd, leftBottom.y - wdmd, leftBottom.x + lengthPanel, leftBottom.y - wdmd, wideDrawPaint);

        //右下横线
        canvas.drawLine(rightBottom.x - lengthPanel, rightBottom.y - wdmd, rightBottom.x - wdmd, rightBottom.y - wdmd, wideDrawPaint);
        //右下竖线
        canvas.drawLine(rightBottom.x - wdmd, rightBottom.y - lengthPanel, rightBottom.x - wdmd, rightBottom.y - wdmd, wideDrawPaint);
    }


    /**
     * 绘制其他内容（根据点坐标配置，但绘制于旋转后平面）
     */
    private void drawOthers(Canvas canvas) {
        // 绘制历史纪录和当前线条
        if (mosaicHistory == null) {
            return;
        }

        // 绘制马赛克
        if (mosaicHistory.size() > 0 && mMosaicBitmap != null) {
            // 使用图层把马赛克图限定在涂抹路径内
            int layer = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
            for (PaintPathUnit u : mosaicHistory) {
                Path copy = new Path(u.path);
                copy.transform(getImageMatrix()); // 此处修改仅影响当前路径
                getImageMatrix().getValues(cacheForMatrixValues);
                Paint paint = new Paint(u.paint);
                // 缩放画笔尺寸(当前比例与原屏+原画尺寸比映射)
                paint.setStrokeWidth(paint.getStrokeWidth() * (cacheForMatrixValues[Matrix.MSCALE_X] + cacheForMatrixValues[Matrix.MSCALE_Y]) / 2);
                canvas.drawPath(copy, paint);
            }
            mosaicPaint.setXfermode(mDuffXfermode);
            Matrix moMatrix = new Matrix();
            // The loop ran at least once, so these values are the current image matrix, and the
            // mosaic lines up with the image.
            moMatrix.setValues(cacheForMatrixValues);
            canvas.drawBitmap(mMosaicBitmap, moMatrix, mosaicPaint);
            mosaicPaint.setXfermode(null);
            canvas.restoreToCount(layer); // 开始绘制上面的图层，防止遮蔽效果
        }

        // 绘制图层
        for (PaintPathUnit u : history) {
            Path copy = new Path(u.path);
            copy.transform(getImageMatrix()); // 此处修改仅影响当前路径
            getImageMatrix().getValues(cacheForMatrixValues);
            Paint paint = new Paint(u.paint);
            paint.setStrokeWidth(paint.getStrokeWidth() * (cacheForMatrixValues[Matrix.MSCALE_X] + cacheForMatrixValues[Matrix.MSCALE_Y]) / 2);
            canvas.drawPath(copy, paint);
        }

        // 绘制文字
        if (textUnitMap != null && !textUnitMap.isEmpty()) {
            for (long tKey : textUnitMap.keySet()) {
                TextUnit obj = textUnitMap.get(tKey);
                if (obj != null && !TextUtils.isEmpty(obj.getText())) {
                    getImageMatrix().getValues(cacheForMatrixValues);
                    textPaint.setColor(obj.getColor());
                    textPaint.setTextSize(textSize * cacheForMatrixValues[Matrix.MSCALE_X] * obj.getTextScale());
                    if (Build.VERSION.SDK_INT >= 23) {
                        builder = StaticLayout.Builder.obtain(obj.getText(), 0, obj.getText().length(), textPaint, (int) (text_max_width * cacheForMatrixValues[Matrix.MSCALE_X] * obj.getTextScale()))
                                .setAlignment(Layout.Alignment.ALIGN_NORMAL);
                        staticLayout = builder.build();
                    } else {
                        staticLayout = new StaticLayout(obj.getText(), textPaint, (int) (text_max_width * cacheForMatrixValues[Matrix.MSCALE_X] * obj.getTextScale()), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                    }

                    // Each text is moved to its mapped position and turned about the centre of its
                    // own layout. The frame and close icon below are drawn in that same turned
                    // space.
                    canvas.save();
                    Matrix temp = getImageMatrix();
                    float[] innerPosArray = new float[] {obj.getTextX(),obj.getTextY()};
                    temp.mapPoints(innerPosArray);
                    canvas.translate(innerPosArray[0], innerPosArray[1]);
                    canvas.rotate(obj.getAngle(), staticLayout.getLineWidth(0) / 2.0F, staticLayout.getHeight() / 2.0F);
                    if(!obj.containsEmoji()) {
                        staticLayout.draw(canvas);
                    } else {
                        obj.drawAsBitmap(canvas, obj.getTextScale() * cacheForMatrixValues[Matrix.MSCALE_X]);
                    }
                    // 绘制删除按钮
                    if (obj.isIschacked() && !isCroping) {
                        // The frame is padded by a quarter icon on every side. The icon's centre
                        // lands at (line width + iw/4, -ih/4), the same point the delete test
                        // checks.
                        canvas.drawRect(0F - textClosePic.getWidth() / 4.0F, 0F - textClosePic.getHeight() / 4.0F, staticLayout.getLineWidth(0) + (textClosePic.getWidth() / 4.0F + 0F), staticLayout.getHeight() + (textClosePic.getHeight() / 4.0F + 0F), textFramePaint);
                        canvas.drawBitmap(textClosePic, staticLayout.getLineWidth(0) + 0F - textClosePic.getWidth() / 4.0F, 0F - textClosePic.getHeight() * 3.0F / 4.0F, new Paint());
                    }
                    canvas.restore();
                    // Width and height are stored in view pixels at the current zoom. The hit
                    // tests and resetText read them.
                    obj.setW(staticLayout.getLineWidth(0));
                    obj.setH(staticLayout.getHeight());
                }
            }
        }

        // 绘制正在进行的操作
        if (!path.isEmpty() && state == MOSAIC) {
            // 绘制马赛克
            int layer = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
            canvas.drawPath(path, mosaicPaint);
            mosaicPaint.setXfermode(mDuffXfermode);
            Matrix moMatrix = new Matrix();
            moMatrix.setValues(cacheForMatrixValues);
            canvas.drawBitmap(mMosaicBitmap, moMatrix, mosaicPaint);
            mosaicPaint.setXfermode(null);
            canvas.restoreToCount(layer);
        }
        if (!path.isEmpty() && state == DRAW) {
            canvas.drawPath(path, drawPaint);
        }
    }

    /**
     * 原比例配置绘图
     */
    void drawOnNormalRatio(Canvas canvas) {
        /* 第一步: 先把之前的历史记录绘制上去 */
        // 马克赛
        int layer = canvas.saveLayer(0, 0, mImageWidth, mImageHeight, null, Canvas.ALL_SAVE_FLAG);
        for (PaintPathUnit u : mosaicHistory) {
            if (!u.path.isEmpty()) {
                canvas.drawPath(u.path, u.paint);
            }
        }
        if (!path.isEmpty() && state == MOSAIC) {
            canvas.drawPath(path, mosaicPaint);
        }
        mosaicPaint.setXfermode(mDuffXfermode);
        Matrix moMatrix = new Matrix();
        // An identity matrix is enough because the mosaic bitmap has the same size as the image.
        canvas.drawBitmap(mMosaicBitmap, moMatrix, mosaicPaint);
        mosaicPaint.setXfermode(null);
        canvas.restoreToCount(layer);
        // 绘图
        for (PaintPathUnit u : history) {
            if (!u.path.isEmpty()) {
                canvas.drawPath(u.path, u.paint);
            }
        }
        if (!path.isEmpty() && state == DRAW) {
            canvas.drawPath(path, drawPaint);
        }
    }


    /**
     * 居中裁剪
     */
    private void cropCenter() {
        // 调整比例增加空闲空间(Math.min(获取当前Matrix对屏幕的缩放，获取控件与屏幕缩放))
        float scaleWidth = (getWidth() - 2 * marginLeftLimit) / (rightTop.x - leftTop.x);
        float scaleHeight = (getHeight() - 2 * marginTopLimit) / (leftBottom.y - leftTop.y);

        if (cropAngle == -90 || cropAngle == -270) {
            scaleWidth = (getHeight() - 2 * marginTopLimit) / (rightTop.x - leftTop.x);
            scaleHeight = (getWidth() - 2 * marginLeftLimit) / (leftBottom.y - leftTop.y);
        }
        float[] crops = new float[]{leftTop.x, leftTop.y, rightTop.x, rightTop.y, leftBottom.x, leftBottom.y, rightBottom.x, rightBottom.y};
        Matrix matrix = new Matrix();
        //移动初始化
        getImageMatrix().invert(matrix);
        matrix.mapPoints(crops);

        matrix.set(getImageMatrix());

        // 切换中心
        matrix.postTranslate((getWidth() / 2) - ((int) (rightTop.x + leftTop.x) / 2), (getHeight() / 2) - ((int) (leftBottom.y + leftTop.y) / 2));
        // 切换框尺寸
        matrix.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight), getWidth() >> 1, getHeight() >> 1);
        setImageMatrix(matrix);
        // 更新框边界
        matrix.set(getImageMatrix());
        matrix.mapPoints(crops);
        leftTop.x = crops[0];
        leftTop.y = crops[1];
        rightTop.x = crops[2];
        rightTop.y = crops[3];
        leftBottom.x = crops[4];
        leftBottom.y = crops[5];
        rightBottom.x = crops[6];
        rightBottom.y = crops[7];
    }

    /**
     * On touch down a mode is picked from crop state, text hits and the paint flag. A second
     * finger turns it into image zoom or text zoom, moves run the handler for the mode, and
     * lifting commits the stroke and snaps the image back within its bounds.
     */
    public class MatrixTouchListener implements OnTouchListener {
        private static final int MODE_DRAG = 0x0001;
        private static final int MODE_ZOOM = 0x0002;
        private static final int MODE_PAINT = 0x0003;
        private static final int MODE_UNABLE = 0x0004;
        private static final int MODE_TEXT_DRAG = 0x0005;
        private static final int MODE_TEXT_ZOOM = 0x0006;
        private static final int MODE_CROP = 0x0007;

        /**
         * Starts at 0, which no move handler matches, so moves before the first touch down do
         * nothing.
         */
        private int mMode = 0;
        // 设置最大缩放倍率
        float mMaxScale = getMaxScale();

        private float mStartDis;
        /**
         * Time of the last touch down on a text. A release within 100 ms counts as a tap.
         */
        long time_down = 0;
        private float startAngle;//双指操作文字时初始两指之间的角度
        private PointF startPoint;
        private Matrix mCurrentMatrix;
        private float startTextX;
        private float startTextY;
        /**
         * Key of the text being handled, or 0 for none.
         */
        private long curID;
        /**
         * Whether that text was already selected at touch down. On a tap this decides between
         * selecting it and opening it for editing.
         */
        private boolean haveChacked;
        private Iterator<Map.Entry<Long, TextUnit>> entries;

        /**
         * Starts with the first text already marked selected, if any.
         */
        MatrixTouchListener() {
            mCurrentMatrix = new Matrix();
            startPoint = new PointF();
            curID = 0;
            haveChacked = false;
            entries = textUnitMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Long, TextUnit> entry = entries.next();
                long key = entry.getKey();
                TextUnit textUnit = entry.getValue();
                if (textUnit.isIschacked()) {
                    curID = key;
                    break;
                }
            }
        }

        private float getMaxScale() {
            float maxScale = 4;
            float[] values = new float[9];
            mMatrix.getValues(values);
            return values[Matrix.MSCALE_X] * maxScale;
        }

        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            if (detector != null && detector.onTouchEvent(event)) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // In crop mode, touching a frame edge or corner adjusts the frame, and
                    // anything else drags the image. A stable box always drags the image.
                    if (isCroping) {
                        if (stableCropBox) {
                            cropPointIndex = -1;
                        } else {
                            cropPointIndex = getCropFrame(event);
                        }

                        if (cropPointIndex < 0) {
                            mMode = MODE_DRAG;
                        } else {
                            mMode = MODE_CROP;
                        }
                    } else {
                        // If the touch falls outside the committed crop area, mMode keeps its
                        // value from the previous gesture.
                        if (textUnitMap == null || textUnitMap.isEmpty()) {
                            if (isPointValidForPaint(event)) {
                                if (mPaintEnable) {
                                    mMode = MODE_PAINT;
                                } else {
                                    mMode = MODE_DRAG;
                                }
                            }
                            // 文字拖拽或删除
                        } else {
                            // Loops over the texts. Pressing the close icon of the selected text
                            // deletes it. Pressing a text starts dragging it. Each missed text is
                            // deselected and the mode falls back to paint or drag, so a later hit
                            // in the loop still wins.
                            entries = textUnitMap.entrySet().iterator();
                            while (entries.hasNext()) {
                                Map.Entry<Long, TextUnit> entry = entries.next();
                                long key = entry.getKey();
                                TextUnit textUnit = entry.getValue();

                                if (textUnit.isIschacked() && isTextDeleteValidForTextPaint2(event, key)) {
                                    textUnit.recycle();
                                    entries.remove();
                                    break;
                                }
                                // 按下点若处于文字区域
                                if (isTextPointValidForTextPaint2(event, key)) {
                                    curID = key;
                                    time_down = System.currentTimeMillis();
                                    mMode = MODE_TEXT_DRAG;
                                    startTextX = textUnit.getTextX();
                                    startTextY = textUnit.getTextY();
                                    haveChacked = textUnit.isIschacked();
                                    break;
                                } else if(!isTextPointValidForTextPaint2(event, key)){
                                    //点到空白处全部设为fasle
                                    curID =0;
                                    textUnit.setIschacked(false);
                                    haveChacked =false;

                                    if (mPaintEnable && isPointValidForPaint(event)) {
                                        mMode = MODE_PAINT;
                                    } else {
                                        mMode = MODE_DRAG;
                                    }

                                }

                            }
                        }

                    }
                    // The start point is kept unrotated. For example, with cropAngle -90 the touch
                    // is turned +90 about the view centre.
                    float[] crops = new float[]{event.getX(), event.getY()};
                    Matrix matrix = new Matrix();

                    matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
                    matrix.mapPoints(crops);
                    startPoint.set(crops[0], crops[1]);
                    isMatrixEnable();
                    if (MODE_PAINT == mMode) {
                        // 绘制或者可拖动状态
                        pathMoveTo(event);
                    }
                    break;


                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (!isCroping) {
                        // A quick tap on a text selects only that text the first time, and opens
                        // it for editing once it is already selected.
                        if (curID != 0 && System.currentTimeMillis() - time_down < 100) {
                            if (haveChacked == false) {
                                entries = textUnitMap.entrySet().iterator();
                                while (entries.hasNext()) {
                                    Map.Entry<Long, TextUnit> entry = entries.next();
                                    long key = entry.getKey();
                                    TextUnit textUnit = entry.getValue();
                                    textUnit.setIschacked(key == curID);
                                }
                                haveChacked = true;
                            } else {//点击编辑状态的文字后 播放editText
                                editText();
                            }

                        } else {
                            if (curID != 0) {
                                haveChacked = true;
                            }
                        }
                        //判断是否禁止drawing图层
                        if (MODE_PAINT == mMode) {
                            appendHistory();
                        }
                        // Runs after every gesture outside crop mode: a dragged text whose centre
                        // left the crop goes back, and a zoomed-out or badly placed image snaps
                        // back.
                        resetText();
                        reSetMatrix();
                        postInvalidate();
                    } else {
                        if (MODE_ZOOM == mMode) {
                            this.reSetMatrix();
                        }

                        // After every crop gesture the frame and image are re-centred.
                        cropCenter();
                    }


                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Once a stroke has hit the crop border, further fingers are ignored until the
                    // next touch down.
                    if (MODE_UNABLE == mMode) {
                        return true;
                    }
                    if (MODE_PAINT == mMode) {
                        appendHistory();
                    }
                    // Text zoom applies only when curID still maps to a text; otherwise the mode
                    // stays text drag.
                    if (MODE_TEXT_DRAG == mMode) {
                        TextUnit textUnit = textUnitMap.get(curID);
                        if (null != textUnit) {
                            mMode = MODE_TEXT_ZOOM;
                        } else {
                            UniSdkUtils.w("TextZoom", "can not zoom that for emojis exist.");
                        }

                    } else {
                        mMode = MODE_ZOOM;
                    }

                    // 双指按下初始化信息
                    this.mStartDis = distance(event);
                    startAngle = conAngle(event);

                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    if (MODE_ZOOM == mMode) {
                        // 缩放
                        setZoomMatrix2(event);

                    } else if (MODE_DRAG == mMode) {
                        // 拖动
                        setDragMatrix(event);

                    } else if (MODE_PAINT == mMode) {
                        // 绘图

                        if (doDraw(event)) {
                            appendHistory();
                            mMode = MODE_UNABLE;
                        }
                    } else if (MODE_TEXT_DRAG == mMode) {

                        // While a text is dragged, only that text stays selected.
                        entries = textUnitMap.entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry<Long, TextUnit> entry = entries.next();
                            long key = entry.getKey();
                            TextUnit textUnit = entry.getValue();
                            textUnit.setIschacked(key == curID);
                        }
                        setTextDragMatrix2(event);
                    } else if (MODE_TEXT_ZOOM == mMode) {

                        setTextZoom2(event);
                    } else if (MODE_CROP == mMode) {

                        setCropPoints(event);
                    }
                    break;
                }

            }
            // Outside crop mode, the host is told on every event that no stroke is in progress,
            // unless painting.
            if (MODE_PAINT != mMode && !isCroping && null != mCallback) {
                mCallback.callback(false);
            }
            return true;
        }

        /**
         * 用于更新裁剪框坐标
         *
         * @param event 触摸事件
         */
        private void setCropPoints(MotionEvent event) {
            if (cropPointIndex < 0) {
                return;
            }

            float x, y;
            float[] crops = new float[]{event.getX(), event.getY()};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            x = crops[0];
            y = crops[1];

            getImageMatrix().getValues(cacheForMatrixValues);
            float x1 = cacheForMatrixValues[Matrix.MTRANS_X];
            float w = mImageWidth * cacheForMatrixValues[Matrix.MSCALE_X];
            float y1 = cacheForMatrixValues[Matrix.MTRANS_Y];
            float h = mImageHeight * cacheForMatrixValues[Matrix.MSCALE_Y];

            if (0 == cropPointIndex)//左上点
            {
                // Example: dragging the left-top corner to x 50, with the image starting at 60 and
                // the right edge at 900, gives min(500, max(0, max(60, 50))) = 60.
                x = Math.min(rightTop.x - CROP_POINTS_DISTANCE_LIMIT, Math.max(0, Math.max(x1, x)));
                y = Math.min(leftBottom.y - CROP_POINTS_DISTANCE_LIMIT, Math.max(0, Math.max(y1, y)));
                leftTop.x = x;
                leftTop.y = y;
                leftBottom.x = x;
                rightTop.y = y;
            }

            if (1 == cropPointIndex)//右上点
            {
                x = Math.min(x1 + w, Math.max(leftTop.x + CROP_POINTS_DISTANCE_LIMIT, x));
                x = Math.min(getWidth(), x);
                y = Math.min(rightBottom.y - CROP_POINTS_DISTANCE_LIMIT, Math.max(0, Math.max(y1, y)));
                rightTop.x = x;
                rightTop.y = y;
                rightBottom.x = x;
                leftTop.y = y;
            }

            if (2 == cropPointIndex)//左下点
            {
                x = Math.min(rightBottom.x - CROP_POINTS_DISTANCE_LIMIT, Math.max(0, Math.max(x1, x)));
                y = Math.min(y1 + h, Math.min(getHeight(), Math.max(leftTop.y + CROP_POINTS_DISTANCE_LIMIT, y)));
                leftBottom.x = x;
                leftBottom.y = y;
                leftTop.x = x;
                rightBottom.y = y;
            }

            if (3 == cropPointIndex)//右下点
            {
                x = Math.min(x1 + w, Math.max(leftBottom.x + CROP_POINTS_DISTANCE_LIMIT, x));
                x = Math.min(getWidth(), x);
                y = Math.min(y1 + h, Math.min(getHeight(), Math.max(rightTop.y + CROP_POINTS_DISTANCE_LIMIT, y)));
                rightBottom.x = x;
                rightBottom.y = y;
                rightTop.x = x;
                leftBottom.y = y;
            }

            if (4 == cropPointIndex)//左竖线
            {
                x = Math.min(rightTop.x - CROP_POINTS_DISTANCE_LIMIT, Math.max(0, Math.max(x1, x)));
                leftTop.x = x;
                leftBottom.x = x;
            }

            if (5 == cropPointIndex)//上横线
            {
                y = Math.min(leftBottom.y - CROP_POINTS_DISTANCE_LIMIT, Math.max(0, Math.max(y1, y)));
                leftTop.y = y;
                rightTop.y = y;
            }

            if (6 == cropPointIndex)//右竖线
            {
                x = Math.min(x1 + w, Math.max(leftTop.x + CROP_POINTS_DISTANCE_LIMIT, x));
                x = Math.min(getWidth(), x);
                rightTop.x = x;
                rightBottom.x = x;
            }

            if (7 == cropPointIndex)//下横线
            {
                y = Math.min(y1 + h, Math.min(getHeight(), Math.max(rightTop.y + CROP_POINTS_DISTANCE_LIMIT, y)));
                leftBottom.y = y;
                rightBottom.y = y;
            }


            postInvalidate();

        }

        /**
         * Corners are tested first, within 48 px of the point, then edges. An edge test compares
         * only one coordinate, so a touch anywhere along that edge's full line, even far outside
         * the frame, grabs it. For example, x 30 with the left edge at 60 returns 4.
         */
        private int getCropFrame(MotionEvent event) {
            int index = -1;

            float x, y;
            float[] crops = new float[]{event.getX(), event.getY()};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            x = crops[0];
            y = crops[1];

            //点到点的距离
            if (CROP_MODE_DISTANCE_LIMIT > distancePoins(x, y, leftTop.x, leftTop.y)) {
                index = 0;
            } else if (CROP_MODE_DISTANCE_LIMIT > distancePoins(x, y, rightTop.x, rightTop.y)) {
                index = 1;
            } else if (CROP_MODE_DISTANCE_LIMIT > distancePoins(x, y, leftBottom.x, leftBottom.y)) {
                index = 2;
            } else if (CROP_MODE_DISTANCE_LIMIT > distancePoins(x, y, rightBottom.x, rightBottom.y)) {
                index = 3;
            } else if (CROP_MODE_DISTANCE_LIMIT > Math.abs(x - leftTop.x)) {
                index = 4;
            } else if (CROP_MODE_DISTANCE_LIMIT > Math.abs(y - leftTop.y)) {
                index = 5;
            } else if (CROP_MODE_DISTANCE_LIMIT > Math.abs(x - rightBottom.x)) {
                index = 6;
            } else if (CROP_MODE_DISTANCE_LIMIT > Math.abs(y - rightBottom.y)) {
                index = 7;
            }

            return index;

        }

        private float distancePoins(float x1, float y1, float x2, float y2) {
            float dx = x1 - x2;
            float dy = y1 - y2;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * 文字中心移出裁剪区域时，还原到拖动前的位置
         */
        private void resetText() {
            if (curID == 0) return;
            TextUnit textUnit = textUnitMap.get(curID);
            if (null == textUnit) {
                return;
            }
            float[] textPos = new float[2];
            float[] vals = new float[9];
            MatrixImageView.this.getImageMatrix().getValues(vals);
            textPos[0] = textUnit.getTextX();
            textPos[1] = textUnit.getTextY();
            MatrixImageView.this.getImageMatrix().mapPoints(textPos);
            float cx = textPos[0] + textUnit.getW() / 2;
            float cy = textPos[1] + textUnit.getH() / 2;
            float[] textRelPos = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};
            MatrixImageView.this.getImageMatrix().mapPoints(textRelPos);
            if (!(cx >= textRelPos[0] && cx <= textRelPos[0] + mCropImageWidth * vals[Matrix.MSCALE_X] && cy >= textRelPos[1] && cy <= textRelPos[1] + mCropImageHeight * vals[Matrix.MSCALE_Y])) {
                textUnit.setTextX(startTextX);
                textUnit.setTextY(startTextY);
            }
        }

        /**
         * 拖拽,拖动文字(指一指)
         */
        private void setTextDragMatrix2(MotionEvent event) {
            TextUnit textUnit = textUnitMap.get(curID);
            if (null == textUnit) {
                return;
            }
            float[] crops = new float[]{event.getX(), event.getY()};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);

            float dx = crops[0] - startPoint.x;
            float dy = crops[1] - startPoint.y;
            if (Math.sqrt(dx * dx + dy * dy) > 10f) {
                startPoint.set(crops[0], crops[1]);
                // 移动文字
                MatrixImageView.this.getImageMatrix().getValues(cacheForMatrixValues);
                textUnit.setTextX(textUnit.getTextX() + dx / cacheForMatrixValues[Matrix.MSCALE_X]);
                textUnit.setTextY(textUnit.getTextY() + dy / cacheForMatrixValues[Matrix.MSCALE_Y]);
                postInvalidate();
            }
        }

        /**
         * atan of the slope gives -90 to 90 degrees, so the value jumps by 180 when the finger
         * line passes vertical. A vertical line gives ±90, and two equal points give NaN.
         */
        private float conAngle(MotionEvent event) {
            float[] crops = new float[]{event.getX(0), event.getY(0), event.getX(1), event.getY(1)};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            double radian = Math.atan((double) (crops[3] - crops[1]) / (crops[2] - crops[0]));
            return (float) Math.toDegrees(radian);
        }

        /**
         * Hands the selected text and its current text and colour to the host through the
         * callback, and does nothing without a callback.
         */
        private void editText() {
            TextUnit textUnit = textUnitMap.get(curID);
            if (null == textUnit || null == mCallback) {
                return;
            }
            String text = textUnit.getText();
            int color = textUnit.getColor();
            mCallback.setEditText(textUnit);
            mCallback.EditTextCallBack(text, color);
        }

        /**
         * The close icon's centre is the text's top-right corner shifted a quarter icon outward,
         * turned with the text about its centre. A touch within half an icon width of that point
         * counts. currentItemOffsetY holds the x coordinate and currentItemOffsetX the y
         * coordinate.
         */
        private boolean isTextDeleteValidForTextPaint2(MotionEvent event, Long key) {
            TextUnit obj = textUnitMap.get(key);
            if (obj == null) {
                return false;
            }

            // 若按下点处于删除图标区域，则执行删除操作
            float[] crops = new float[]{event.getX(), event.getY()};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            float currentItemOffsetY = crops[0];//变换后的点
            float currentItemOffsetX = crops[1];
            getImageMatrix().getValues(cacheForMatrixValues);


            float[] position = new float[] {obj.getTextX(), obj.getTextY()};
            getImageMatrix().mapPoints(position);

            float rx0 = position[0] + obj.getW() + textClosePic.getWidth() / 4.0F;
            float ry0 = position[1] - textClosePic.getWidth() / 4.0F;
            float cx = position[0] + obj.getW() / 2.0F;
            float cy = position[1] + obj.getH() / 2.0F;

            Matrix m = new Matrix();
            m.postRotate(obj.getAngle(), cx, cy);
            // 右上角的删除点使用旋转后的坐标
            float[] crop_TD = new float[]{rx0, ry0};
            m.mapPoints(crop_TD);

            float distance = (float) Math.sqrt((currentItemOffsetY - crop_TD[0]) * (currentItemOffsetY - crop_TD[0]) + (currentItemOffsetX - crop_TD[1]) * (currentItemOffsetX - crop_TD[1]));

            return distance <= textClosePic.getWidth() / 2.0F;
        }

        /**
         * When a finger lifts, it drops back to text drag and resets the start point so the text
         * does not jump.
         */
        private void setTextZoom2(MotionEvent event) {
            if (event.getPointerCount() < 2) {
                mMode = MODE_TEXT_DRAG;
                if (event.getPointerCount() == 1) {
                    float[] crops = new float[]{event.getX(), event.getY()};
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
                    matrix.mapPoints(crops);
                    startPoint.set(crops[0], crops[1]);
                }
                return;
            }
            if (curID == 0) return;
            float newDist = distance(event);
            float endAngle = conAngle(event);
            // 缩放文字
            TextUnit textUnit = textUnitMap.get(curID);
            if (null != textUnit && newDist > 10f) {
                MatrixImageView.this.getImageMatrix().getValues(cacheForMatrixValues);
                float maxScale = textUnit.getTextMaxScale();
                // Growth is relative to the previous step, so a gesture compounds. Below the cap,
                // the text shifts by half the distance change in image units to keep it roughly
                // centred under the fingers.
                float scale_temp = textUnit.getTextScale() * (newDist / mStartDis);
                if (scale_temp >= maxScale) {
                    textUnit.setTextScale(maxScale);
                } else {
                    textUnit.setTextScale(scale_temp);
                    textUnit.setTextX(textUnit.getTextX() - (newDist - mStartDis) / cacheForMatrixValues[Matrix.MSCALE_X] / 2);
                    textUnit.setTextY(textUnit.getTextY() - (newDist - mStartDis) / cacheForMatrixValues[Matrix.MSCALE_Y] / 2);
                }
                mStartDis = newDist;


                //移动过程中存在到180°出现跳变得问题，需要手动修正。
                if (endAngle > 80 && startAngle < -80) {
                    endAngle -= 180;
                } else if (endAngle < -80 && startAngle > 80) {
                    endAngle += 180;
                }

                float add = textUnit.getAngle() + endAngle - startAngle;
                add = add % (float) 360.0;
                textUnit.setAngle(add);
                startAngle = endAngle;
                postInvalidate();
            }
        }

        /**
         * 缩放
         */
        private void setZoomMatrix2(MotionEvent event) {
            if (event.getPointerCount() < 2) {
                return;
            }
            // 缩放
            float newDist = distance(event);
            float scale = newDist / mStartDis;
            if (newDist > 10f) {
                mStartDis = newDist;
                mCurrentMatrix.set(MatrixImageView.this.getImageMatrix());
                float[] values = new float[9];
                mCurrentMatrix.getValues(values);
                float[] crops = {event.getX(0), event.getY(0), event.getX(1), event.getY(1)};

                Matrix matrix = new Matrix();
                matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
                matrix.mapPoints(crops);
                float floatX = (crops[0] + crops[2]) / 2f;
                float floatY = (crops[1] + crops[3]) / 2f;
                scale = checkMaxScale(scale, values, floatX, floatY);
                MatrixImageView.this.setImageMatrix(mCurrentMatrix);
            }
        }

        /**
         * Only zooming in is limited. For example, a current scale of 1.8 with step 1.2 would
         * reach 2.16 against a cap of 2.0, so the step becomes 2.0 / 1.8 = 1.111. Zooming out too
         * far is undone on release by reSetMatrix.
         */
        private float checkMaxScale(float scale, float[] values, float floatX, float floatY) {
            float disScale = scale;
            float scaleX = values[Matrix.MSCALE_X] * disScale;
            if (scaleX > mMaxScale) {
                disScale = mMaxScale / values[Matrix.MSCALE_X];
            }
            // 以双指中点为缩放中心
            float newFloatX = floatX;
            float newFloatY = floatY;
            mCurrentMatrix.postScale(disScale, disScale, newFloatX, newFloatY);
            return disScale;
        }

        /**
         * 绘图
         */
        private boolean doDraw(MotionEvent event) {
            boolean hit = false; // 是否触碰边界
            // 转换触碰点信息(触碰点转对于iv中心点)
            float[] crops = new float[]{event.getX(), event.getY()};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            float x = crops[0];
            float y = crops[1];

            // 重新计算坐标映射
            // 转坐标点后需要移动坐标，不能直接使用mImageMatrix坐标
            float[] new_RealCrop = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};
            MatrixImageView.this.getImageMatrix().mapPoints(new_RealCrop);
            float x1 = new_RealCrop[0];
            // w and h read cacheForMatrixValues without refilling it here; isPointValidForPaint
            // fills it on touch down.
            float w = mCropImageWidth * cacheForMatrixValues[Matrix.MSCALE_X];
            float y1 = new_RealCrop[1];
            float h = mCropImageHeight * cacheForMatrixValues[Matrix.MSCALE_Y];

            if (state == DRAW) {
                // 线条绘制,设置绘图边界
                if (x < x1) {
                    x = drawPaint.getStrokeWidth() + x1;
                    hit = true;
                }
                if (x > x1 + w) {
                    x = x1 + w - drawPaint.getStrokeWidth();
                    hit = true;
                }
                if (y < y1) {
                    y = y1 + drawPaint.getStrokeWidth();
                    hit = true;
                }
                if (y > y1 + h) {
                    y = y1 + h - drawPaint.getStrokeWidth();
                    hit = true;
                }
            } else if (state == MOSAIC) {
                // 马赛克绘制
                float rStroke = mosaicPaint.getStrokeWidth() / 2;
                if (x < x1 + rStroke) {
                    x = x1 + rStroke;
                    hit = true;
                }
                if (x > x1 + w - rStroke) {
                    x = x1 + w - rStroke;
                    hit = true;
                }
                if (y < y1 + rStroke) {
                    y = y1 + rStroke;
                    hit = true;
                }
                if (y > y1 + h - rStroke) {
                    y = y1 + h - rStroke;
                    hit = true;
                }
            }
            path.lineTo(x, y);
            MatrixImageView.this.postInvalidate();
            if (mCallback != null) {
                mCallback.callback(true);
            }
            return hit;
        }


        /**
         * 拖拽
         */
        private void setDragMatrix(MotionEvent event) {
            if (!isCroping) {
                if (isZoomChanged()) {
                    float[] crops = new float[]{event.getX(), event.getY()};
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
                    matrix.mapPoints(crops);
                    float dx = crops[0] - startPoint.x; // dx
                    float dy = crops[1] - startPoint.y; // dy
                    if (Math.sqrt(dx * dx + dy * dy) > 10f) {
                        startPoint.set(crops[0], crops[1]);
                        mCurrentMatrix.set(MatrixImageView.this.getImageMatrix());
                        float[] values = new float[9];
                        mCurrentMatrix.getValues(values);
                        dx = checkDxBound(values, dx);
                        dy = checkDyBound(values, dy);
                        mCurrentMatrix.postTranslate(dx, dy);
                        MatrixImageView.this.setImageMatrix(mCurrentMatrix);
                    }
                }
            } else {
                float[] crops = new float[]{event.getX(), event.getY()};
                Matrix matrix = new Matrix();
                matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
                matrix.mapPoints(crops);
                float dx = crops[0] - startPoint.x; // dx
                float dy = crops[1] - startPoint.y; // dy


                if (Math.sqrt(dx * dx + dy * dy) > 10f) {
                    startPoint.set(crops[0], crops[1]);
                    mCurrentMatrix.set(MatrixImageView.this.getImageMatrix());
                    mCurrentMatrix.getValues(cacheForMatrixValues);
                    dx = checkDxBound(cacheForMatrixValues, dx);
                    dy = checkDyBound(cacheForMatrixValues, dy);

                    mCurrentMatrix.postTranslate(dx, dy);

                    MatrixImageView.this.setImageMatrix(mCurrentMatrix);
                }
            }

        }

        /**
         * 计算图片的Y轴坐标边界
         */
        private float checkDyBound(float[] values, float dy) {
            if (!isCroping) {
                float height = getHeight();
                float offsetY = 0;
                // After a quarter turn the visible band is the view width, centred. For a
                // 1080x1920 view the band runs from 420 to 1500.
                if (cropAngle == -90 || cropAngle == -270) {
                    height = getWidth();
                    offsetY = (float) (getHeight() - getWidth()) / 2;
                }
                float[] crops = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};
                MatrixImageView.this.getImageMatrix().mapPoints(crops);
                if ((mCropImageHeight * values[Matrix.MSCALE_Y] < height)) {
                    dy = 0;
                } else if (values[Matrix.MTRANS_Y] + dy > (values[Matrix.MTRANS_Y] + offsetY) - crops[1]) {
                    dy = offsetY - crops[1];
                } else if (values[Matrix.MTRANS_Y] + dy < (values[Matrix.MTRANS_Y] - crops[5] + height + offsetY)) {
                    dy = -crops[5] + height + offsetY;
                }
            } else {
                float cropHeight = leftBottom.y - leftTop.y;
                if ((mImageHeight * values[Matrix.MSCALE_Y] < cropHeight)) {
                    dy = 0;
                } else if (values[Matrix.MTRANS_Y] + dy > leftTop.y) {
                    dy = -values[Matrix.MTRANS_Y] + leftTop.y;
                } else if (values[Matrix.MTRANS_Y] + dy < -(mImageHeight * values[Matrix.MSCALE_Y] - leftBottom.y)) {
                    dy = -(mImageHeight * values[Matrix.MSCALE_Y] - leftBottom.y) - values[Matrix.MTRANS_Y];
                }
            }
            return dy;
        }

        /**
         * 计算图片的X轴坐标边界
         */
        private float checkDxBound(float[] values, float dx) {
            if (!isCroping) {
                float width = getWidth();
                float offsetX = 0;

                if (cropAngle == -90 || cropAngle == -270) {
                    width = getHeight();
                    offsetX = (float) -(getHeight() - getWidth()) / 2;
                }

                float[] crops = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};
                MatrixImageView.this.getImageMatrix().mapPoints(crops);
                if ((mCropImageWidth * values[Matrix.MSCALE_X] < width)) {
                    dx = 0;
                } else if (values[Matrix.MTRANS_X] + dx > (values[Matrix.MTRANS_X] + offsetX) - crops[0]) {
                    dx = offsetX - crops[0];
                } else if (values[Matrix.MTRANS_X] + dx < (values[Matrix.MTRANS_X] - crops[6] + width + offsetX)) {
                    dx = -crops[6] + width + offsetX;
                }
            } else {
                float cropWidth = rightTop.x - leftTop.x; // 当前裁剪框
                if ((mImageWidth * values[Matrix.MSCALE_X] < cropWidth)) {
                    dx = 0;
                } else if (values[Matrix.MTRANS_X] + dx > leftTop.x) {
                    dx = -values[Matrix.MTRANS_X] + leftTop.x;
                } else if (values[Matrix.MTRANS_X] + dx < -(mImageWidth * values[Matrix.MSCALE_X] - rightTop.x)) {
                    dx = -(mImageWidth * values[Matrix.MSCALE_X] - rightTop.x) - values[Matrix.MTRANS_X];
                }
            }
            return dx;
        }

        private boolean isZoomChanged() {
            float[] values = new float[9];
            MatrixImageView.this.getImageMatrix().getValues(values);
            float scaleX = values[Matrix.MSCALE_X];
            MatrixImageView.this.mMatrix.getValues(values);
            return scaleX != values[Matrix.MSCALE_X];
        }

        /**
         * 计算两个手指间的距离
         */
        private float distance(MotionEvent event) {
            float[] crops = new float[]{event.getX(0), event.getY(0), event.getX(1), event.getY(1)};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            double x = crops[2] - crops[0];
            double y = crops[3] - crops[1];
            return (float) Math.sqrt(x * x + y * y);
        }


        /**
         * 处理还原
         */
        private void reSetMatrix() {
            if (checkRest()) {

                if (isCroping) {
                    mCropMatrix_Rotate.set(getImageMatrix());  //得到当前的matrix
                    mCropMatrix_Rotate.setValues(cacheForMatrixValues);

                    float[] imgCenter = {cacheForMatrixValues[Matrix.MTRANS_X] + (mImageWidth * cacheForMatrixValues[Matrix.MSCALE_X]) / 2, cacheForMatrixValues[Matrix.MTRANS_Y] + (mImageHeight * cacheForMatrixValues[Matrix.MSCALE_Y]) / 2};
                    mCropMatrix_Rotate.postTranslate((rightTop.x + leftTop.x) / 2 - imgCenter[0], (leftBottom.y + leftTop.y) / 2 - imgCenter[1]);
                    float scaleRateX = (rightTop.x - leftTop.x) / (mImageWidth * cacheForMatrixValues[0]);
                    float scaleRateY = (leftBottom.y - leftTop.y) / (mImageHeight * cacheForMatrixValues[4]);

                    mCropMatrix_Rotate.postScale(Math.max(scaleRateX, scaleRateY), Math.max(scaleRateX, scaleRateY), (rightTop.x + leftTop.x) / 2, (leftBottom.y + leftTop.y) / 2);

                    mCurrentMatrix.set(mCropMatrix_Rotate);
                } else {
                    mCurrentMatrix.set(mMatrix);
                }
                MatrixImageView.this.setImageMatrix(mCurrentMatrix);
            }
        }

        /**
         * 检测是否越界
         */
        private boolean checkRest() {
            float[] tempValuse = new float[9];
            MatrixImageView.this.getImageMatrix().getValues(tempValuse);
            float scaleX = tempValuse[Matrix.MSCALE_X];
            if (isCroping) {
                float w = rightTop.x - leftTop.x;
                float h = leftBottom.y - leftTop.y;
                if ((w > mImageWidth * tempValuse[Matrix.MSCALE_X]) || (h > mImageHeight * tempValuse[Matrix.MSCALE_Y])) {
                    return true;
                }
            } else {
                MatrixImageView.this.mMatrix.getValues(tempValuse);
                if (scaleX < tempValuse[Matrix.MSCALE_X]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 将绘制过的内容加入到历史记录中
         */
        private void appendHistory() {
            if (path.isEmpty()) {
                return;
            }

            // 基于当前偏移保存坐标，即从当前位置还原路线
            Path pathCopy = new Path(path);
            Matrix invert = new Matrix();
            getImageMatrix().invert(invert);
            pathCopy.transform(invert); // 重设路径依托画布真实位置
            invert.getValues(cacheForMatrixValues);

            if (state == DRAW) {
                Paint temp = new Paint(drawPaint);
                temp.setStrokeWidth(temp.getStrokeWidth() * (cacheForMatrixValues[Matrix.MSCALE_Y] + cacheForMatrixValues[Matrix.MSCALE_Y]) / 2);
                history.push(new PaintPathUnit(pathCopy, temp));
                if (mCallback != null) {
                    mCallback.setUndoEnable(true);
                }
            } else if (state == MOSAIC) {
                Paint temp = new Paint(mosaicPaint);
                temp.setStrokeWidth(temp.getStrokeWidth() * (cacheForMatrixValues[Matrix.MSCALE_Y] + cacheForMatrixValues[Matrix.MSCALE_Y]) / 2);
                mosaicHistory.push(new PaintPathUnit(pathCopy, temp));
                if (mCallback != null) {
                    mCallback.setUndoEnable(true);
                }
            }
            path = new Path();

            if (mCallback != null) {
                mCallback.callback(false);
            }
        }

        /**
         * 准备进行绘图
         */
        private void pathMoveTo(MotionEvent event) {
            // 将触点转换到未旋转坐标后作为路径起点
            float[] crops = new float[]{event.getX(), event.getY()};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            float x = crops[0];
            float y = crops[1];
            path.moveTo(x, y);
            if (mCallback != null) {
                mCallback.callback(true);
            }
        }

        /**
         * A CENTER scale type disables every gesture; any other type is switched to matrix scaling
         * so the touch handlers can change it.
         */
        private void isMatrixEnable() {
            if (getScaleType() != ScaleType.CENTER) {
                setScaleType(ScaleType.MATRIX);
            } else {
                mMode = MODE_UNABLE;
            }
        }

        /**
         * True when the unrotated point lies inside the committed crop as shown, edges included.
         */
        private boolean isPointValidForPaint(MotionEvent event) {
            boolean flag = false;
            // 若坐标位置在裁剪区域内,则允许绘图
            float[] crops = new float[]{event.getX(), event.getY()};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            float x = crops[0];
            float y = crops[1];

            getImageMatrix().getValues(cacheForMatrixValues);
            float[] new_RealCrop = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};

            MatrixImageView.this.getImageMatrix().mapPoints(new_RealCrop);
            float x1 = new_RealCrop[0];
            float w = mCropImageWidth * cacheForMatrixValues[0];
            float y1 = new_RealCrop[1];
            float h = mCropImageHeight * cacheForMatrixValues[4];

            if (x >= x1 && x <= (x1 + w) && y >= y1 && y <= (y1 + h)) {
                flag = true;
            }

            return flag;
        }

        /**
         * Builds the text box padded by a quarter icon on every side, the same box drawn around a
         * selected text, and turns it with the text. The point is inside when it sits on the same
         * side of both pairs of opposite edges, which the products of cross values test.
         */
        private boolean isTextPointValidForTextPaint2(MotionEvent event, Long key) {
            TextUnit obj = textUnitMap.get(key);
            if (obj == null) {
                return false;
            }

            float[] crops = new float[]{event.getX(), event.getY()};
            Matrix matrix = new Matrix();
            matrix.postRotate(-cropAngle, getWidth() / 2f, getHeight() / 2f);
            matrix.mapPoints(crops);
            float currentItemOffsetY = crops[0];//变换后的点
            float currentItemOffsetX = crops[1];

            UniSdkUtils.w("手指落点", "X：" + currentItemOffsetY + " Y:" + currentItemOffsetX);
            float cx, cy;

            float[] position = new float[] {obj.getTextX(), obj.getTextY()};
            getImageMatrix().mapPoints(position);

            cx = position[0] + obj.getW() / 2.0F;
            cy = position[1] + obj.getH() / 2.0F;

            Matrix m = new Matrix();
            m.postRotate(obj.getAngle(), cx, cy);

            float[] points_crop = new float[8];

            float frame_w = obj.getW() + textClosePic.getWidth() / 2.0F;
            float frame_h = obj.getH() + textClosePic.getHeight() / 2.0F;

            points_crop[0] = position[0] - textClosePic.getWidth() / 4.0F;      //ltx
            points_crop[1] = position[1] - textClosePic.getHeight() / 4.0F;     //lty
            points_crop[2] = points_crop[0] + frame_w;  //rtx
            points_crop[3] = points_crop[1];                        //rty
            points_crop[4] = points_crop[0];          //lbx
            points_crop[5] = points_crop[1] + frame_h; //lby
            points_crop[6] = points_crop[2];          //rbx
            points_crop[7] = points_crop[5];          //rby

            m.mapPoints(points_crop);
            return (GetCross(points_crop[0], points_crop[1], points_crop[2], points_crop[3], currentItemOffsetY, currentItemOffsetX) * GetCross(points_crop[6], points_crop[7], points_crop[4], points_crop[5], currentItemOffsetY, currentItemOffsetX) >= 0 && GetCross(points_crop[0], points_crop[1], points_crop[4], points_crop[5], currentItemOffsetY, currentItemOffsetX) * GetCross(points_crop[6], points_crop[7], points_crop[2], points_crop[3], currentItemOffsetY, currentItemOffsetX) >= 0);

        }


        /**
         * z component of (p2 - p1) × (p3 - p1). Its sign says which side of the line p1 to p2 the
         * point p3 lies on, and 0 means on the line.
         */
        private float GetCross(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y) {
            return (p2x - p1x) * (p3y - p1y) - (p3x - p1x) * (p2y - p1y);
        }


    }

    /**
     * callback(true) while a stroke is drawn and false otherwise. setUndoEnable follows the stack
     * that changed last. Tapping a selected text calls setEditText and then EditTextCallBack.
     */
    public interface DrawingCallback {
        void callback(boolean flag);

        void setUndoEnable(boolean enable);

        void setEditText(TextUnit textUnit);

        void EditTextCallBack(String text, int color);
    }
}
