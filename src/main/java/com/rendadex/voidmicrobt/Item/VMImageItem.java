/*
 * Displays an image item in one of two ways, chosen by the scanning type: Filling draws the
 * bitmap, mirrored per the mirror list; Edge strokes the outline path. The path and the bitmap
 * size are the two sources of local bounds, and the processing type chooses between them. Drawing,
 * the image rectangle and hit tests all use the same chain: transform, then mirror matrix, then
 * translation to the coordinate. Setting the mirror list also recomputes the mirror matrix from
 * the bitmap, path and current transform.
 */
package com.rendadex.voidmicrobt.Item;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.rendadex.voidmicrobt.Auxiliary.ImageProcess;
import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Util.Util;
import com.rendadex.voidmicrobt.View.IMapView;

import java.util.List;

public class VMImageItem extends VMItemBase {

    private Paint mPaint;
    private Path mPath;
    private Bitmap mBitmap;
    private String mImageFilePath;
    /**
     * Threshold makes the outline path the bounds source. Every other type uses the full bitmap
     * rectangle.
     */
    private VMImageProcessingType mImageProcessingType = VMImageProcessingType.Threshold;

    public VMImageItem(IMapView view, PointF coordinate, Bitmap bitmap,
                       String fileName, Path path) {
        super(view, coordinate, VMItemType.Image);
        mPath = new Path();
        mPaint = new Paint();
        // A null bitmap stops construction here. The file path, bitmap and outline stay unset, and
        // the base bounds stay an empty rectangle.
        if (bitmap == null) {
            Log.e("ImageItem", "Bitmap is null!!");
            return;
        }

        mImageFilePath = fileName;
        mBitmap = bitmap;

        // Path.set copies the caller's contours, so later changes to the argument do not affect
        // this item.
        mPath.set(path);
        RectF bounds = new RectF();
        mPath.computeBounds(bounds, false);
        resetBounds(bounds);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setImageProcessingType(VMImageProcessingType type) {
        mImageProcessingType = type;
        // Only Threshold derives bounds from the path. Halftone, Grey and Negative use (0, 0,
        // bitmap width, bitmap height), so this needs a non-null bitmap.
        switch (mImageProcessingType) {

            case Threshold: {
                RectF bounds = new RectF();
                mPath.computeBounds(bounds, false);
                Log.e("VMImageItem", "Threshold");
                resetBounds(bounds);
                break;
            }
            default: {
                Log.e("VMImageItem", "default");
                resetBounds(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()));
                break;
            }
        }
    }

    public VMImageProcessingType getImageProcessingType() {
        return mImageProcessingType;
    }

    public Bitmap getOriginalImage() {
        // Decodes the file again on every call, returning a fresh bitmap or null if decoding
        // fails.
        return BitmapFactory.decodeFile(mImageFilePath);
    }

    public void setPath(Path path) {
        // Unlike setImageProcessingType, this does not recompute bounds, so getBound keeps the
        // previous box until bounds are reset.
        mPath.set(path);
    }

    public String getFilePath() {
        return mImageFilePath;
    }

    public void setMirrorList(List<MirrorType> mirrorList) {
        super.setMirrorList(mirrorList);
        // The list is stored first and the matrix computed after, so the item never holds a new
        // list together with the old matrix.
        Matrix mirrorMatrix = Util.setMirrorTransform(mirrorList, VMItemType.Image, mBitmap, mPath, getTransform());
        setMirrorMatrix(mirrorMatrix);
    }

    public Path getPath() {
        return mPath;
    }

    /**
     * Maps the full bitmap rectangle instead of the path. With identity transform and mirror, a
     * 100x50 bitmap at (10,20) gives (10,20,110,70).
     */
    public RectF getImageBound() {
        RectF bounds = new RectF();

        Matrix matrix = new Matrix(getTransform());
        matrix.postConcat(getMirrorMatrix());
        matrix.postTranslate(getCoordinate().x, getCoordinate().y);
        matrix.mapRect(bounds, new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()));
        return bounds;
    }

    public boolean contains(float x, float y) {
        RectF rect = new RectF();
        // Filling hit-tests the bitmap rectangle and Edge hit-tests the path-based bounds. Any
        // other scanning type never matches.
        switch (getScanAttributes().getItemScanningType()) {
            case Filling:
                return new RectF(getImageBound()).contains(x, y);

            case Edge:
                return new RectF(getBound()).contains(x, y);

            default:
                return false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF();
        Path drawPath = new Path();
        // postConcat and postTranslate run after the transform, so the order is transform, mirror,
        // then move to the coordinate, matching getImageBound.
        Matrix matrix = new Matrix(getTransform());
        matrix.postConcat(getMirrorMatrix());
        matrix.postTranslate(getCoordinate().x, getCoordinate().y);
        mPath.transform(matrix, drawPath);

        switch (getScanAttributes().getItemScanningType()) {

            case Filling:
                Bitmap sourceBitmap = mBitmap;
                Bitmap newBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight());
                // Each bitmap step works on the previous result, so the list order matters.
                // Horizontal then TurnLeft differs from TurnLeft then Horizontal.
                for (MirrorType type : getMirrorList()) {
                    switch (type) {
                        case Horizontal:
                            newBitmap = ImageProcess.Mirror_horizontal(newBitmap);
                            break;

                        case Vertical:

                            newBitmap = ImageProcess.Mirror_vertical(newBitmap);
                            break;

                        case TurnLeft:
                            newBitmap = ImageProcess.Turn_Left(newBitmap);
                            break;

                        case TurnRight:
                            newBitmap = ImageProcess.Turn_Right(newBitmap);
                            break;

                        default:
                            break;
                    }
                }
                switch (mImageProcessingType) {

                    case Threshold:
                        drawPath.computeBounds(bounds, true);
                        break;

                    default:
                        RectF srcRect = new RectF(getCoordinate().x, getCoordinate().y,
                                                   newBitmap.getWidth(), newBitmap.getHeight());

                        break;
                }

                // A null source rect draws the whole bitmap scaled into the mapped image
                // rectangle.
                canvas.drawBitmap(newBitmap, null, getImageBound(), null);
                break;

            case Edge:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.BLACK);
                // A stroke width of 0 draws a hairline, one pixel wide at any scale.
                mPaint.setStrokeWidth(0);
                drawPath.computeBounds(bounds, true);

                canvas.drawPath(drawPath, mPaint);
                break;

        }

        // The red selection box always uses the bitmap rectangle, even in Edge mode.
        if (isSelected()) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(getImageBound(), paint);
        }
    }
}
