/*
 * Contract for an item placed on a map view. It has a coordinate, a transform, mirroring,
 * selection, scan settings and per-axis motor error. It can hit-test a point and draw itself on a
 * Canvas. In VMItemBase, bounds, hit tests and drawing all map local geometry through the
 * transform, then the mirror matrix, then a translation by the coordinate.
 */
package com.rendadex.voidmicrobt.Item;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.View.IMapView;

import java.util.List;

public interface IVMItem {
    public IMapView getView();
    public void setCoordinate(PointF point);
    public PointF getCoordinate();
    public void setWidth(float width);
    public float getWidth();
    public void setHeight(float height);
    public float getHeight();
    /**
     * Returns the stored local bounds mapped to view space through transform, mirror and
     * coordinate. It does not return the raw stored rectangle.
     */
    public RectF getBound();
    public void resetBounds(RectF bounds);
    public Matrix getTransform();
    /**
     * Appends to the current transform, so the new matrix applies after it. setTransform replaces
     * the current transform instead.
     */
    public void postTransform(Matrix matrix);
    public void setTransform(Matrix matrix);
    public void setType(VMItemType type);
    public VMItemType getType();
    public void selectThisItem();
    public void uncheckThisItem();
    public boolean isSelected();
    public void setScanTimes(int times);
    public int getScanTimes();
    public void setScanAngle(double angle);
    public double getScanAngle();
    /**
     * In VMItemBase, this setter and the other scan setters write into the shared scan-attributes
     * object, so values set here are visible through getScanAttributes.
     */
    public void setScanBuffer(double designSize);
    public double getScanBuffer();
    public void setScanError(double scatterError);
    public double getScanError();
    public void setScanPower(double power);
    public double getScanPower();
    public void setScanSpeed(double speed);
    public double getScanSpeed();
    public void setScanAccuracy(double accuracy);
    public double getScanAccuracy();
    public void setItemScanningType(VMItemScanningType type);
    public VMItemScanningType getItemScanningType();
    public void setScanAttributes(VMItemScanAttributes scanAttributes);
    public VMItemScanAttributes getScanAttributes();
    public double getXMotorMovementError();
    public void setXMotorMovementError(double error);
    public double getYMotorMovementError();
    public void setYMotorMovementError(double error);
    /**
     * Implementations that override this also rebuild the mirror matrix from the new list.
     */
    public void setMirrorList(List<MirrorType> mirrorList);
    public List<MirrorType> getMirrorList();
    public void setMirrorMatrix(Matrix mirrorMatrix);
    public Matrix getMirrorMatrix();
    public void refresh();

    /**
     * Coordinates are in view space, the same space getBound returns.
     */
    public boolean contains(float x, float y);
    public void draw(Canvas canvas);
}
