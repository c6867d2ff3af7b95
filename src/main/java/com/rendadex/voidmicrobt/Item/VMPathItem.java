/*
 * Shows a vector path item, filled in Filling mode or stroked in Edge mode with a black paint of
 * width 2. The path is mapped through transform, mirror matrix and coordinate, as in the base
 * bounds. setPath and setTextPath copy new contours in and recompute local bounds. addPath and
 * resetPath change the contours and leave the bounds as they were. Every path-changing method asks
 * the view to refresh.
 */
package com.rendadex.voidmicrobt.Item;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Util.Util;
import com.rendadex.voidmicrobt.View.IMapView;

import java.util.List;

public class VMPathItem extends VMItemBase {

    private Paint mPaint;
    private Path mPath;

    public VMPathItem(IMapView view, PointF coordinate, Path path) {
        super(view, coordinate, VMItemType.Path);
        mPaint = new Paint();
        // Keeps the caller's Path object itself, so edits made to it outside this item change what
        // is drawn. setPath copies instead.
        mPath = path;
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(2);
        RectF rect = new RectF();
        mPath.computeBounds(rect,false);
        resetBounds(rect);
    }

    @Override
    public void setMirrorList(List<MirrorType> mirrorList) {
        super.setMirrorList(mirrorList);
        // No bitmap is passed for path items, only the path and the current transform.
        Matrix mirrorMatrix = Util.setMirrorTransform(mirrorList, VMItemType.Path, null, mPath, getTransform());
        setMirrorMatrix(mirrorMatrix);
    }

    public Path getPath() {
        return mPath;
    }

    public void setPath(Path path) {
        // A null path leaves the contours and bounds unchanged, but the view is still refreshed.
        if (path != null) {
            mPath.set(path);
            RectF rect = new RectF();
            mPath.computeBounds(rect, false);
            resetBounds(rect);
        }
        refresh();
    }

    public void setTextPath(Path textPath) {
        if (textPath != null) {
            mPath.set(textPath);
            RectF rect = new RectF();
            mPath.computeBounds(rect, false);
            resetBounds(rect);
        }
        refresh();
    }

    public void addPath(Path path) {
        // Bounds are not recomputed here, so getBound and contains still use the previous box.
        mPath.addPath(path);
        refresh();
    }

    public void resetPath() {
        mPath.reset();
        refresh();
    }

    @Override
    public void draw(Canvas canvas) {
        Path drawPath = new Path();
        Matrix matrix = new Matrix(getTransform());
        matrix.postConcat(getMirrorMatrix());
        matrix.postTranslate(getCoordinate().x, getCoordinate().y);
        mPath.transform(matrix, drawPath);

        // Filling and Edge differ only in paint style. The shared paint is restyled on every draw,
        // so the last mode drawn stays set on it.
        switch (getScanAttributes().getItemScanningType()) {
            case Filling:
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(drawPath, mPaint);
                break;
            case Edge:
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(drawPath, mPaint);
                break;
            default:
                break;
        }

        if (isSelected()) {
            RectF rect = new RectF();
            // The selection box comes from the transformed path, so it follows the current
            // contours even after addPath.
            drawPath.computeBounds(rect, true);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, paint);
        }
    }
}
