/*
 * Bundles the placement data that items share: type, position, scan attributes, transform matrix,
 * outline path, mirror list and motor error offsets. The constructors copy the point, matrix, path
 * and list into the instance's own objects rather than keeping the caller's. The no-argument form
 * takes the current motor errors from VMDefaultParameters.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.rendadex.voidmicrobt.Item.VMItemScanAttributes;
import com.rendadex.voidmicrobt.Item.VMItemType;

import java.util.ArrayList;
import java.util.List;

public class VMItemPublicProperty {
	public VMItemType mItemType = VMItemType.Image;
	public PointF mCoordinate = new PointF();
	public VMItemScanAttributes mScanAttributes = new VMItemScanAttributes();
	public Matrix mMatrix = new Matrix();
	public Path mPath = new Path();
	public List<MirrorType> mMirrorTypeList;
	public double mXMotorMovementError;
	public double mYMotorMovementError;

	public VMItemPublicProperty(
			VMItemType itemType,
			PointF coordinate,
			VMItemScanAttributes scanAttributes,
			Matrix matrix,
			Path path,
			List<MirrorType> mirrorTypeList,
			double xMotorMovementError, double yMotorMovementError ){

		mItemType = itemType;
		// coordinate must not be null, because its x and y are copied into this field's point.
		mCoordinate.set( coordinate );

		// A null gives fresh attributes; otherwise the values are copied into the instance created
		// by the field initializer.
		if(scanAttributes == null) mScanAttributes = new VMItemScanAttributes();
		else mScanAttributes.copy( scanAttributes );

		if(matrix == null) mMatrix = new Matrix();
		else mMatrix.set( matrix );

		mPath.set( path );

		// Builds a new list with the same elements; a null list throws NullPointerException here.
		mMirrorTypeList = new ArrayList<>( mirrorTypeList );

		mXMotorMovementError = xMotorMovementError;
		mYMotorMovementError = yMotorMovementError;
	}

	public VMItemPublicProperty( VMItemPublicProperty publicProperty ){
		this(
				publicProperty.mItemType,
				new PointF( publicProperty.mCoordinate.x, publicProperty.mCoordinate.y ),
				publicProperty.mScanAttributes,
				publicProperty.mMatrix,
				publicProperty.mPath,
				publicProperty.mMirrorTypeList,
				publicProperty.mXMotorMovementError,
				publicProperty.mYMotorMovementError
		);
	}

	/**
	 * Reads the static current motor errors at construction time, so a later change to them only
	 * affects items made after it.
	 */
	public VMItemPublicProperty(){
		this(
				VMItemType.Image,
				new PointF(),
				new VMItemScanAttributes(),
				new Matrix(),
				new Path(),
				new ArrayList<>(),
				VMDefaultParameters.mXMotorMovementError,
				VMDefaultParameters.mYMotorMovementError
		);
	}
}
