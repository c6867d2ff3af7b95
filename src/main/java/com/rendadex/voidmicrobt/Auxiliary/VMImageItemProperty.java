/*
 * Carries one image item's bitmap, source file path and processing mode, with a copy constructor
 * and an empty default.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import android.graphics.Bitmap;

import com.rendadex.voidmicrobt.Item.VMImageProcessingType;

public class VMImageItemProperty {
	public Bitmap mBitmap;
	public String mImageFilePath;
	public VMImageProcessingType mImageProcessingType;

	public VMImageItemProperty( Bitmap bitmap, String imageFilePath, VMImageProcessingType imageProcessingType ){
		mBitmap = bitmap;
		mImageFilePath = imageFilePath;
		mImageProcessingType = imageProcessingType;
	}

	public VMImageItemProperty( VMImageItemProperty property ){
		// Needs a non-null source bitmap, since its width and height are read here, so an instance
		// made by the no-argument constructor cannot be passed in.
		this( Bitmap.createBitmap(property.mBitmap, 0, 0, property.mBitmap.getWidth(), property.mBitmap.getHeight()), property.mImageFilePath, property.mImageProcessingType );
	}

	public VMImageItemProperty(){
		this( null, "", VMImageProcessingType.Threshold );
	}
}
