/*
 * Holds the eight scan settings for one item. These are count, angle, buffer, error, power, speed
 * and accuracy, plus the scanning type. The no-argument constructor fills them from
 * VMDefaultParameters at the moment of construction. copy overwrites every field from another
 * instance, so two items can hold separate objects with equal values instead of sharing one. The
 * setters store values as given, without range checks.
 */
package com.rendadex.voidmicrobt.Item;

import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;

public class VMItemScanAttributes {
    private int mScanTimes;
    private double mScanAngle;
    private double mScanBuffer;
    private double mScanError;
    private double mScanPower;
    private double mScanSpeed;
    private double mScanAccuracy;
    private VMItemScanningType mScanningType;

    /**
     * Arguments are assigned in parameter order. Since six of them are doubles, swapping two
     * doubles at a call site compiles without error.
     */
    public VMItemScanAttributes(int scanTimes,
                                double scanAngle,
                                double scanBuffer,
                                double scanError,
                                double scanPower,
                                double scanSpeed,
                                double scanAccuracy,
                                VMItemScanningType scanningType){
        mScanTimes = scanTimes;
        mScanAngle = scanAngle;
        mScanBuffer = scanBuffer;
        mScanError = scanError;
        mScanPower = scanPower;
        mScanSpeed = scanSpeed;
        mScanAccuracy = scanAccuracy;
        mScanningType = scanningType;
    }


    /**
     * Defaults are read when the object is built. Changing VMDefaultParameters later does not
     * affect objects that already exist.
     */
    public VMItemScanAttributes(){
        this(VMDefaultParameters.mScanTimes, VMDefaultParameters.mScanAngle,
                VMDefaultParameters.mScanBuffer, VMDefaultParameters.mScanError,
                VMDefaultParameters.mScanPower, VMDefaultParameters.mScanSpeed,
                VMDefaultParameters.mScanAccuracy, VMDefaultParameters.mImageScanningType);
    }

    /**
     * Copies values field by field, so later changes to the source do not reach this object. The
     * scanning type is copied as a reference to the same enum constant.
     */
    public void copy( VMItemScanAttributes scanAttributes){
        mScanTimes = scanAttributes.mScanTimes;
        mScanAngle=scanAttributes.mScanAngle;
        mScanBuffer=scanAttributes.mScanBuffer;
        mScanError = scanAttributes.mScanError;
        mScanPower = scanAttributes.mScanPower;
        mScanSpeed = scanAttributes.mScanSpeed;
        mScanAccuracy = scanAttributes.mScanAccuracy;
        mScanningType = scanAttributes.mScanningType;
    }
    public void setScanTimes(int value) {
        mScanTimes = value;
    }
    public int getScanTimes() {
        return mScanTimes;
    }

    public void setScanAngle(double value) {
        mScanAngle = value;
    }
    public double getScanAngle() {
        return mScanAngle;
    }

    public void setScanBuffer(double value) {
        mScanBuffer = value;
    }
    public double getScanBuffer() {
        return mScanBuffer;
    }

    public void setScanError(double value) {
        mScanError = value;
    }
    public double getScanError() {
        return mScanError;
    }

    public void setScanPower(double value) {
        mScanPower = value;
    }
    public double getScanPower() {
        return mScanPower;
    }

    public void setScanSpeed(double value) {
        mScanSpeed = value;
    }
    public double getScanSpeed() {
        return mScanSpeed;
    }

    public void setScanAccuracy(double value) {
        mScanAccuracy = value;
    }
    public double getScanAccuracy() {
        return mScanAccuracy;
    }

    public void setItemScanningType(VMItemScanningType type) {
        mScanningType = type;
    }
    public VMItemScanningType getItemScanningType() {
        return mScanningType;
    }

}
