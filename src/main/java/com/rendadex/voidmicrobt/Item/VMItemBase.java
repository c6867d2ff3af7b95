/*
 * Shared state and behavior for map items. Geometry is kept as local bounds plus a transform, a
 * mirror matrix and a coordinate, and getBound combines them in that order into a view-space box,
 * which contains tests against. Scan settings live in one VMItemScanAttributes object that every
 * scan getter and setter forwards to. Selecting, deselecting and moving the item ask the view to
 * refresh; the other setters do not. Subclasses supply draw and recompute bounds when their
 * geometry changes.
 */
package com.rendadex.voidmicrobt.Item;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.View.IMapView;

import java.util.ArrayList;
import java.util.List;

public class VMItemBase implements IVMItem {
    private IMapView mView;
    /**
     * Held by reference: setCoordinate keeps the caller's PointF, so changing that object later
     * moves the item without a refresh.
     */
    private PointF mCoordinate;
    private float mWidth;
    private float mHeight;
    /**
     * Local, untransformed bounds. The transform, mirror and coordinate are applied only when
     * getBound is read.
     */
    private RectF mBounds = new RectF();
    private Matrix mMatrix = new Matrix();
    private VMItemType mType;
    private boolean mIsSelected = false;
    private VMItemScanAttributes mScanAttributes;
    private double mXMotorMovementError;
    private double mYMotorMovementError;
    /**
     * Starts empty, and the mirror matrix starts as identity, so an unmirrored item maps through
     * the transform alone.
     */
    private List<MirrorType> mMirrorList = new ArrayList<MirrorType>();
    private Matrix mMirrorMatrix = new Matrix();

    public VMItemBase(IMapView view, PointF coordinate, VMItemType type) {
        mView = view;
        mCoordinate = coordinate;
        mType = type;
        mIsSelected = false;
        // Each item gets its own attributes object filled with the defaults. setScanAttributes can
        // later replace it with a shared one.
        mScanAttributes = new VMItemScanAttributes();
        mXMotorMovementError = VMDefaultParameters.mXMotorMovementError;
        mYMotorMovementError = VMDefaultParameters.mYMotorMovementError;
    }

    public IMapView getView() {
        return mView;
    }

    public void setCoordinate(PointF point) {
        mCoordinate = point;
        mView.refresh();
    }

    public PointF getCoordinate() {
        return mCoordinate;
    }

    /**
     * Width and height are only stored; neither getBound nor contains reads them.
     */
    public void setWidth(float width) {
        mWidth = width;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public float getHeight() {
        return mHeight;
    }

    public RectF getBound() {
        Log.v("VMItemBase", "boundsTransform = " + mBounds.toString());
        RectF rect = new RectF();
        Matrix matrix = new Matrix(mMatrix);
        matrix.postConcat(mMirrorMatrix);
        matrix.postTranslate(mCoordinate.x, mCoordinate.y);
        // For example, local bounds (0,0,10,5), a transform scaling by 2, identity mirror and
        // coordinate (3,4) give (3,4,23,14). mapRect returns the axis-aligned box, so a rotation
        // widens it.
        matrix.mapRect(rect, mBounds);
        return rect;
    }

    public void resetBounds(RectF bounds) {
        Log.v("VMItemBase", "resetBounds = " + bounds.toString());
        // Keeps the given RectF object itself, not a copy.
        mBounds = bounds;
    }

    public Matrix getTransform() {
        // Returns the live matrix: changing the returned object changes the item's transform.
        return mMatrix;
    }

    public void postTransform(Matrix matrix) {
        mMatrix.postConcat(matrix);
    }

    public void setTransform(Matrix matrix) {
        // Copies the argument's values into the existing matrix, so the caller may reuse its
        // matrix afterward.
        mMatrix.set(matrix);
    }

    public void setType(VMItemType type) {
        mType = type;
    }

    public VMItemType getType() {
        return mType;
    }

    public void selectThisItem() {
        mIsSelected = true;
        refresh();
    }

    public void uncheckThisItem() {
        mIsSelected = false;
        refresh();
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setScanTimes(int times) {
        mScanAttributes.setScanTimes(times);
    }
    public int getScanTimes() {
        return mScanAttributes.getScanTimes();
    }

    public void setScanAngle(double angle) {
        mScanAttributes.setScanAngle(angle);
    }

    public double getScanAngle() {
        return mScanAttributes.getScanAngle();
    }

    public void setScanBuffer(double designSize) {
        mScanAttributes.setScanBuffer(designSize);
    }

    public double getScanBuffer() {
        return mScanAttributes.getScanBuffer();
    }

    public void setScanError(double scatterError) {
        mScanAttributes.setScanError(scatterError);
    }

    public double getScanError() {
        return mScanAttributes.getScanError();
    }

    public void setScanPower(double power) {
        mScanAttributes.setScanPower(power);
    }

    public double getScanPower() {
        return mScanAttributes.getScanPower();
    }

    public void setScanSpeed(double speed) {
        mScanAttributes.setScanSpeed(speed);
    }

    public double getScanSpeed() {
        return mScanAttributes.getScanSpeed();
    }

    public void setScanAccuracy(double accuracy) {
        mScanAttributes.setScanAccuracy(accuracy);
    }

    public double getScanAccuracy() {
        return mScanAttributes.getScanAccuracy();
    }

    public void setItemScanningType(VMItemScanningType type) {
        mScanAttributes.setItemScanningType(type);
    }

    public VMItemScanningType getItemScanningType() {
        return mScanAttributes.getItemScanningType();
    }

    public void setScanAttributes(VMItemScanAttributes scanAttributes) {
        // Replaces the object the scan getters and setters use. If two items receive the same
        // instance, a setter on one changes both.
        mScanAttributes = scanAttributes;
    }

    public VMItemScanAttributes getScanAttributes() {
        return mScanAttributes;
    }

    public double getXMotorMovementError() {
        return mXMotorMovementError;
    }

    public void setXMotorMovementError(double error) {
        mXMotorMovementError = error;
    }

    public double getYMotorMovementError() {
        return mYMotorMovementError;
    }

    public void setYMotorMovementError(double error) {
        mYMotorMovementError = error;
    }

    public void setMirrorList(List<MirrorType> mirrorList) {
        // Stores the list itself. The base class does not update the mirror matrix; subclasses
        // that override this do.
        mMirrorList = mirrorList;
    }

    public List<MirrorType> getMirrorList() {
        return mMirrorList;
    }

    public void setMirrorMatrix(Matrix mirrorMatrix) {
        // Stored by reference and applied in getBound and in subclass drawing after the transform.
        mMirrorMatrix = mirrorMatrix;
    }

    public Matrix getMirrorMatrix() {
        return mMirrorMatrix;
    }

    public void refresh() {
        mView.refresh();
    }

    public boolean contains(float x, float y) {
        // Tests against the axis-aligned view-space box, so for a rotated item the corners outside
        // the actual shape also count as hits.
        return new RectF(getBound()).contains(x, y);
    }
    /**
     * Draws nothing here; subclasses supply the drawing.
     */
    public void draw(Canvas canvas) {

    }

}
