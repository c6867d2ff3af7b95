/*
 * Draws one item, either a bitmap or a path, scaled and centred to fit the view with at least 5 px
 * to spare on each side. resetBounds sets the source rectangle from the bitmap or the path. On
 * each draw fitTheView maps that rectangle through the item matrix and the mirror matrix, then
 * builds a paint matrix that moves, scales and centres the result. The setters replace content or
 * matrices, recompute the bounds and ask for a redraw through refresh, which can be called from
 * any thread.
 */
package com.rendadex.voidmicrobt.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMItemType;

public class VMPreviewView extends View {


    private Bitmap mBitmap;
    private Path mPath;
    private VMItemType mItemType;
    private VMItemScanningType mScanningType;
    private Paint mPaint = new Paint();
    private RectF mBounds = new RectF();

    private Matrix mMatrix = new Matrix();
    /**
     * Full transform used for drawing: mMatrix, then mMirrorMatrix, then the fit; fitTheView
     * rebuilds it every frame.
     */
    private Matrix mPaintMatrix = new Matrix();
    /**
     * Applied after mMatrix; it is the identity until setMirrorMatrix is called.
     */
    private Matrix mMirrorMatrix = new Matrix();

    private PreviewViewInner mInner;

    public VMPreviewView(Context context, Bitmap bitmap, Path path, VMItemScanningType scanningType, VMItemType type, Matrix matrix) {
        super(context);
        mBitmap = bitmap;
        mPath = path;
        mScanningType = scanningType;
        mItemType = type;
        // The constructor copies the given matrix into its own, while setMatrix keeps the passed
        // object itself.
        mMatrix.set(matrix);

        mInner = new PreviewViewInner();
        resetBounds();
    }

    public void setItemScanningType(VMItemScanningType scanType) {
        mScanningType = scanType;
        resetBounds();
        refresh();
    }

    public void setPathContent(Path path) {
        mPath = path;
        resetBounds();
        refresh();
    }

    public void setBitmapContent(Bitmap bitmap) {
        mBitmap = bitmap;
        resetBounds();
        refresh();
    }

    public void setMatrix(Matrix matrix) {
        mMatrix = matrix;
        resetBounds();
        refresh();
    }

    public void setMirrorMatrix(Matrix matrix) {
        mMirrorMatrix = matrix;
        resetBounds();
        refresh();
    }

    /**
     * Images use the full bitmap size; other types use the path's control-point bounds. The
     * constructor and the setters compute it.
     */
    public void resetBounds() {
        switch (mItemType) {
            case Image:
                // An Image item takes its bounds from the bitmap even when it is drawn as a path
                // in Edge mode.
                mBounds.set(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()));
                break;
            default:
                mPath.computeBounds(mBounds, false);
                break;
        }
    }


    private void fitTheView() {

        RectF dstBounds = new RectF();
        // mMatrix is copied so that adding the mirror does not change it; post-concatenation
        // applies the mirror after the item matrix.
        Matrix matrix = new Matrix(mMatrix);
        matrix.postConcat(mMirrorMatrix);
        // Mapping the rectangle gives the axis-aligned bounds of the transformed item, so a
        // rotated item is fitted by its enclosing box.
        matrix.mapRect(dstBounds, mBounds);

        Log.v("fitTheView", "bounds = " + dstBounds);


        // For example, a 210 x 110 view and 50 x 20 bounds give a height ratio of 5 and a width
        // ratio of 4, scale 4, a 200 x 80 drawing and offsets 5 and 15, leaving at least 5 px on
        // every side.
        int maxHeight = getHeight() - 10;
        int maxWidth = getWidth() - 10;

        float pathWidth = dstBounds.width();
        float pathHeight = dstBounds.height();

        float ratioHeight = maxHeight / pathHeight;
        float ratioWidth = maxWidth / pathWidth;

        // The smaller ratio keeps both sides inside the margins and keeps the aspect ratio.
        float minRatio = Math.min(ratioHeight, ratioWidth);

        // 缩放后居中
        float xTranslate  = (maxWidth + 10 - pathWidth * minRatio) / 2;
        float yTranslate  = (maxHeight + 10 - pathHeight * minRatio) / 2;

        // The item transform comes first, so the fit acts on the transformed bounds computed
        // above.
        mPaintMatrix.set(matrix);
        // The bounds' corner is moved to the origin first, so an item away from it is centred too.
        mPaintMatrix.postTranslate(-dstBounds.left, -dstBounds.top);
        mPaintMatrix.postScale(minRatio, minRatio,0, 0);
        mPaintMatrix.postTranslate(xTranslate, yTranslate);

        Log.v("fitTheView", "getWidth = " + getWidth()+ ", getHeight = " + getHeight());
        Log.v("fitTheView", "xTranslate = " + xTranslate+ ", yTranslate = " + yTranslate);
        Log.v("fitTheView", "mBounds.left = " + mBounds.left+ ", mBounds.top = " + mBounds.top);
        Log.v("fitTheView", "mBounds.right = " + mBounds.right+ ", mBounds.bottom = " + mBounds.bottom);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Drawing happens in dispatchDraw through the inner class, with the canvas saved around it
        // so the fit matrix does not outlast the call.
        canvas.save();
        mInner.onDraw(canvas);
        canvas.restore();

    }

    private void doDraw(Canvas canvas) {
        fitTheView();

        // The fit is added to the canvas matrix, which keeps the view's own place on screen. It is
        // recomputed every frame, so size changes are picked up.
        canvas.concat(mPaintMatrix);

            Log.v("doDraw", "mMatrix = " + mMatrix);

            mPaint.setStyle(Paint.Style.STROKE);
            // A width of 0 is Android's hairline stroke, one pixel wide at any scale, so outlines
            // stay thin after the fit.
            mPaint.setStrokeWidth(0);
            mPaint.setColor(Color.BLACK);

            switch (mItemType) {
                case Image:
                    switch (mScanningType) {
                        case Edge:
                            // In Edge mode an Image item draws its path outline instead of the
                            // bitmap.
                            canvas.drawPath(mPath, mPaint);
                            break;
                        default:
                            // The whole bitmap is drawn into mBounds, which for images matches the
                            // bitmap's own size.
                            canvas.drawBitmap(mBitmap, null, mBounds, null);
                            break;
                    }
                    break;
                default:
                    // Other items are outlined in Edge mode and filled in any other scanning mode.
                    switch (mScanningType) {
                        case Edge:
                            mPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(mPath, mPaint);
                            break;
                        default:
                            mPaint.setStyle(Paint.Style.FILL);
                            canvas.drawPath(mPath, mPaint);
                            break;
                    }
                    break;
            }

    }

    public void refresh() {
        // invalidate is meant for the main thread; postInvalidate queues the redraw when a setter
        // runs on another thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Wraps doDraw in its own save and restore.
     */
    private class PreviewViewInner {
        protected void onDraw(Canvas canvas){
            canvas.save();
            doDraw(canvas);
            canvas.restore();
        }
    }

}
