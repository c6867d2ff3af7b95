/*
 * Android view that draws a grey outline of a map of given millimetre size plus every added item,
 * all through one transform matrix, and hands touches to a detector in map coordinates. Sizes
 * become pixels through CONFIG_MM_TO_PIX. fitWindow scales and centres that pixel map in the view,
 * and translate, scale and transform then adjust the same matrix. Drawing runs dispatchDraw,
 * MapViewInner.onDraw, then doDraw; touches run dispatchTouchEvent, the optional listener, the
 * inverse matrix, then the detector.
 */
package com.rendadex.voidmicrobt.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Util.Util;

import java.util.concurrent.CopyOnWriteArrayList;

public class VMMapView extends View implements IMapView {
    //私有
    private IVMItem mSelectedItem;
    /**
     * Maps map pixels to screen pixels. translate, scale and transform post-multiply it, so each
     * new step applies after the existing ones, in screen space.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * Reused to hold the inverse of mMatrix for each touch event.
     */
    private Matrix mTouchEventMatrix = new Matrix();
    private CopyOnWriteArrayList<IVMItem> mItemList;
    private Path mBackgroundPath = new Path(); //背景
    private MapViewInner mInner;
    private IVMTouchDetector mDefaultTouchDetector;
    private OnTouchListener mOnTouchListener;
    private Paint mPaint = new Paint();
    private VMOperatingMode mOperatingMode;
    /**
     * Map extent in pixels: millimetres times CONFIG_MM_TO_PIX.
     */
    private float mWidth, mHeight; //以像素为单位

    public VMMapView(Context context, float maxSizeMMX, float maxSizeMMY, IVMTouchDetector defaultTouchDetector) {
        super(context);
        mItemList = new CopyOnWriteArrayList<>();
        mWidth = (float) (maxSizeMMX * VMDefaultParameters.CONFIG_MM_TO_PIX);
        mHeight = (float) (maxSizeMMY * VMDefaultParameters.CONFIG_MM_TO_PIX);
        mBackgroundPath.set(Util.calculateBackgroundPath(maxSizeMMX, maxSizeMMY));
        // The matrix stays identity here; onSizeChanged runs fitWindow once the view has a size.
        mOperatingMode = VMOperatingMode.Select;
        mDefaultTouchDetector = defaultTouchDetector;
        mInner = new MapViewInner();
    }

    @Override
    public void setMaxMapSize(float maxSizeMMX, float maxSizeMMY) {
        mBackgroundPath.set(Util.calculateBackgroundPath(maxSizeMMX, maxSizeMMY));
        mWidth = (float) (maxSizeMMX * VMDefaultParameters.CONFIG_MM_TO_PIX);
        mHeight = (float) (maxSizeMMY * VMDefaultParameters.CONFIG_MM_TO_PIX);
        fitWindow();
        refresh();
    }

    @Override
    public void addItem(IVMItem doodle) {
        if (doodle == null) {
            throw new RuntimeException("item is null");
        }
        // An item must report this view as its own and may be added only once; otherwise this
        // throws.
        if (this != doodle.getView()) {
            throw new RuntimeException("the object Doodle is illegal");
        }
        if (mItemList.contains(doodle)) {
            throw new RuntimeException("the item has been added");
        }
        mItemList.add(doodle);
        refresh();
    }

    @Override
    public void removeItem(IVMItem doodle) {
        // Removing an absent item does nothing and skips the redraw.
        if (!mItemList.remove(doodle)) {
            return;
        }
        refresh();
    }

    @Override
    public CopyOnWriteArrayList<IVMItem> getItemList() {
        return mItemList;
    }

    @Override
    public void setSelectedItem(IVMItem doodle) {
        mSelectedItem = doodle;
    }

    @Override
    public IVMItem getSelectedItem() {
        return mSelectedItem;
    }

    @Override
    public Matrix getTransform() {
        return mMatrix;
    }

    @Override
    public void translate(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        refresh();
    }

    @Override
    public void scale(float scale, float px, float py) {
        mMatrix.postScale(scale, scale, px, py);
        refresh();
    }

    @Override
    public VMOperatingMode getOperatingMode() {
        return mOperatingMode;
    }

    @Override
    public void setOperatingMode(VMOperatingMode model) {
        mOperatingMode = model;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) { //重写
        canvas.save();
        // setMatrix replaces the canvas matrix, so mMatrix alone places the map content; restore
        // brings back the previous matrix.
        canvas.setMatrix(mMatrix);
        mInner.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public void refresh() {
        // invalidate must run on the main thread; other threads use postInvalidate, which queues
        // the redraw there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void transform(Matrix mMatrix) {
        this.mMatrix.postConcat(mMatrix);
        refresh();
    }

    /*
    画图
     */
    private void doDraw(Canvas canvas) {
        // A stroke width of 0 draws a hairline, one pixel wide at any matrix scale.
        mPaint.setStrokeWidth(0);
        mPaint.setColor(Color.argb(255, 200, 200, 200));
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mBackgroundPath, mPaint);
        // Items draw in list order, so later ones sit on top; the copy-on-write list iterates a
        // snapshot, so changes made during drawing do not disturb the loop.
        for (IVMItem item : mItemList) { //画所有的item
            item.draw(canvas);
        }
    }

    /*
    适应窗口，四周留出边距
     */
    @Override
    public void fitWindow() {
        mMatrix.reset();
        float mapWidth = mWidth;
        float mapHeight = mHeight;
        // Ten pixels are kept as the total margin. A 1010 by 510 view and a 2000 by 1000 map give
        // a scale of min(1000/2000, 500/1000) = 0.5 and offsets (10 + 1000 - 1000) / 2 = 5 and (10
        // + 500 - 500) / 2 = 5.
        float viewWidth = this.getWidth() - 10;
        float viewHeight = this.getHeight() - 10;
        float scale = Math.min(viewWidth / mapWidth, viewHeight / mapHeight);
        float scaleWidth = mapWidth * scale;
        float translationX = (10 + viewWidth - scaleWidth) / 2;
        float scaleHeight = mapHeight * scale;
        float translationY = (10 + viewHeight - scaleHeight) / 2;
        Log.v("fitWindow", "mMatrix = " + mMatrix.toString());
        mMatrix.postScale(scale, scale, 0, 0); //左上角对齐
        mMatrix.postTranslate(translationX, translationY);
    }

    private class MapViewInner {
        public boolean onTouchEvent(MotionEvent event) {
            // With no detector set, touches are not consumed.
            if (mDefaultTouchDetector != null) {
                return mDefaultTouchDetector.onTouchEvent(event);
            }
            return false;
        }

        protected void onDraw(Canvas canvas) {
            canvas.save();
            doDraw(canvas);
            canvas.restore();
        }
    }

    public void setDefaultTouchDetector(IVMTouchDetector defaultTouchDetector) {
        mDefaultTouchDetector = defaultTouchDetector;
    }

    /**
     * Kept in mOnTouchListener, as dispatchTouchEvent below does not pass through View's own.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A listener that returns true consumes the event before the detector sees it.
        if (mOnTouchListener != null && mOnTouchListener.onTouch(this, event)) {
            return true;
        }

        // A copy is transformed so the caller's event keeps screen coordinates. The inverse matrix
        // puts the copy in map coordinates; if mMatrix is not invertible, as after a scale of 0,
        // it stays in screen coordinates.
        android.view.MotionEvent copy = android.view.MotionEvent.obtain(event);
        if (mMatrix.invert(mTouchEventMatrix)) {
            copy.transform(mTouchEventMatrix);
        } else {
            Log.v("TouchEvent", "TouchEventMatrix is null!!");
        }
        boolean handled = mInner.onTouchEvent(copy);
        copy.recycle();
        return handled;
    }
}
