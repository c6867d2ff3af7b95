/*
 * Holds app-wide scan, motion and print settings as static fields. The mutable current values
 * start from the *Default constants, and fixed constants give upper and lower limits for them. Any
 * class can read or overwrite the current values, and VMItemPublicProperty's no-argument
 * constructor reads the current motor errors when it builds an item.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import com.rendadex.voidmicrobt.Item.VMItemScanningType;

public class VMDefaultParameters {
	/**
	 * These qualified forward references work because each target is a compile-time constant and
	 * is inlined. If a target stopped being a constant, it would be read as 0 here during class
	 * initialization.
	 */
	public static double mScanAngle = VMDefaultParameters.mScanAngleDefault;
	public static double mScanSpeed = VMDefaultParameters.mScanSpeedDefault;
	public static double mScanBuffer = VMDefaultParameters.mScanBufferDefault;
	public static double mScanAccuracy = VMDefaultParameters.mScanAccuracyDefault ;
	public static double mScanPower = VMDefaultParameters.mScanPowerDefault;
	public static double mScanError = VMDefaultParameters.mScanErrorDefault;
	public static int mScanTimes = VMDefaultParameters.mScanTimesDefault ;

	/**
	 * An enum value is not a compile-time constant, so this line must stay above the field that
	 * copies it.
	 */
	public static final VMItemScanningType mImageScanningTypeDefault = VMItemScanningType.Filling;
	public static VMItemScanningType mImageScanningType = VMDefaultParameters.mImageScanningTypeDefault;
	
	public static float mPrintAreaWidth = VMDefaultParameters.mPrintAreaWidthMax;
	public static float mPrintAreaHeight = VMDefaultParameters.mPrintAreaHeightMax;

	public static double mXMotorMovementErrorDefault = -0.05;
	public static double mYMotorMovementErrorDefault = -0.05;
	
	/**
	 * Copied once at class load; reassigning the *Default fields later changes neither current
	 * value.
	 */
	public static double mXMotorMovementError = mXMotorMovementErrorDefault;
	public static double mYMotorMovementError = mYMotorMovementErrorDefault;

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	public static final int MaxSingleArchiveSize = 2 * 1024 * 1024;

	/**
	 * The two factors are reciprocals (12.5 * 0.08 = 1), so 10 mm becomes 125 pixels and converts
	 * back to 10 mm.
	 */
	public static final double CONFIG_MM_TO_PIX = 12.5;
	public static final double CONFIG_PIX_TO_MM = 0.08;

	public static final float mLaserPowerMax = 100;
	public static final float mLaserPowerAtIdleMax = 15;
	public static final float mSpeedMax = 200;
	public static final float mSpeedDuringPositioningMax = 200;
	public static final float mPrintAreaWidthMax = 400;
	public static final float mPrintAreaHeightMax = 400;

	public static final double mScanErrorDefault = -0.15;
	public static final double mScanAccuracyDefault = 0.025;
	public static final double mScanAngleDefault = 0.0;
	public static final double mScanSpeedDefault = 1.0;
	public static final int mScanTimesDefault = 1;
	public static final double mScanBufferDefault = 5.0;
	public static final double mScanPowerDefault = 1.0;

	public static final double mMinScanAccuracy = 0.0125;
	public static final double mMaxScanBuffer = 20.0;
	public static final double mMaxScanAccuracy = 1.0;
	public static final double mMinScanError = -5.0;
	public static final double mMaxScanError = 5.0;
	public static final double mMaxScanAngle = 0.0;
	public static final double mMaxScanSpeed = 100.0;
	public static final double mMaxScanPower = 100.0;
	public static final int mMaxScanTimes = 50;

	public static final double mMaxImageWidth = 2000;
	public static final double mMaxImageHeight = 2000;


	public static final int MaxBTWriteFailures = 4; //最大写入错误次数

	public static final int mMaxLineSpacing = 50;
	public static final int mMaxWordSpacing = 50;

	public static final double mMaxXMotorMovementError = 1;
	public static final double mMinXMotorMovementError = -1;

	public static final double mMaxYMotorMovementError = 1;
	public static final double mMinYMotorMovementError = -1;
}
