/*
 * Full-size preview image that passes every touch to a pinch detector and to a tap-and-scroll
 * detector. The first pinch copies the current fitted matrix and switches the view to MATRIX.
 * After that, both zoom and drag edit zoomMatrix. While the view is in MATRIX, the parent is asked
 * not to intercept touches. Setting the scale type back from outside ends zoom mode, and the next
 * pinch starts again from the fitted state.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 预览大图：单击回调，双指缩放，放大后可拖动；外部设回 FIT_CENTER 即恢复原始大小
 */
public class PreviewImageView extends TagImageView {
    /**
     * Holds the accumulated zoom and pan; it only takes effect while the scale type is MATRIX.
     */
    private final Matrix zoomMatrix = new Matrix();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private OnSingleTapUpListener onSingleTapUpListener;

    public PreviewImageView(Context context) {
        super(context);
        init(context);
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onSingleTapUpListener != null) {
                    onSingleTapUpListener.onSingleTapUp();
                }
                // The tap is consumed whether or not a listener is set.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging only pans a zoomed image; while fitted, the scroll is not consumed.
                if (getScaleType() != ScaleType.MATRIX) {
                    return false;
                }
                // distanceX and distanceY are the offset from the previous point, so negating them
                // moves the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // 从当前 FIT_CENTER 的显示状态开始缩放
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Each scale factor is the change since the last event, so factors compound; for
                // example, two events of 1.1 give 1.21 around the focus point.
                zoomMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first, so a pinch switches to MATRIX before the scroll check
        // sees the same event.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // 放大状态下拖动图片，不让外层翻页
        getParent().requestDisallowInterceptTouchEvent(getScaleType() == ScaleType.MATRIX);
        // Every event is consumed so the detectors keep receiving the rest of each gesture.
        return true;
    }

    public void setOnSingleTapUpListener(OnSingleTapUpListener onSingleTapUpListener) {
        this.onSingleTapUpListener = onSingleTapUpListener;
    }

    public interface OnSingleTapUpListener {
        void onSingleTapUp();
    }
}
