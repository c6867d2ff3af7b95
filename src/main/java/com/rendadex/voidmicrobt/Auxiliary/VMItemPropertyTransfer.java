/*
 * Acts as the application object that holds state shared between screens: one item's properties,
 * the device settings, the loaded fonts and the Bluetooth controller. setVMItemPropertyTransfer
 * loads the item fields from the three property holders in one call, and
 * setSettingActivityTransfer loads most device settings. The remaining getters and setters read or
 * change single fields. Getters hand out the stored objects themselves, so changes a caller makes
 * to a returned matrix, path, point, map or list show up here. Fields keep their initial values,
 * often null or 0, until a setter runs.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.rendadex.voidmicrobt.Bluetooth.BlueToothController;
import com.rendadex.voidmicrobt.Item.VMImageProcessingType;
import com.rendadex.voidmicrobt.Item.VMItemScanAttributes;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Item.VMTextAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMItemPropertyTransfer extends Application {

	/**
	 * Item fields start as these defaults, or null where there is no initializer, until
	 * setVMItemPropertyTransfer or a single setter fills them.
	 */
	private VMItemType ItemType = VMItemType.Image;
	private PointF Coordinate = new PointF();
	private VMItemScanAttributes ScanAttributes;
	private Matrix ItemMatrix = new Matrix();
	private Path ItemPath = new Path();
	private Bitmap ItemBitmap;
	private String ItemTexts, ImageFilePath;
	private VMImageProcessingType ImageProcessingType;
	private int LineSpacing, WordSpacing;
	private boolean TextDirection;
	private VMTextAlignment TextAlignment;
	private List<MirrorType> MirrorTypeList;
    private String mFont;

	/**
	 * Both font collections start empty and are replaced, not merged, by their setters.
	 */
	private Map<String, Typeface> mFontList = new HashMap<>();
	private List<String> mFontNameList = new ArrayList<>();
	private boolean AdvancedPropertiesBarDisplay = false;

	/**
	 * These are 0.0 until setVMItemPropertyTransfer or the single setters copy values in; the
	 * VMDefaultParameters defaults are not applied here.
	 */
	private double mXMotorMovementError, mYMotorMovementError;

	private boolean mIsSettingRST = false;

	/**
	 * All are 0 until setSettingActivityTransfer or the matching single setters run.
	 */
	private float mLaserPower = 0.0f, mLaserPowerAtIdle = 0.0f,
			mSpeed = 0.0f ,mSpeedDuringPositioning = 0.0f,
	mPrintAreaWidth = 0.0f,mPrintAreaHeight = 0.0f;
	private boolean mAuxiliaryLaserSwitch = true;
	private double mMaxScanSpeed;

	private boolean mIsSendGZip = true;//发送数据默认压缩处理
	private boolean mUseExternalMotor = false;

	/**
	 * Stays null until setBlueToothController is called, so getBlueToothController returns null
	 * before that.
	 */
	private BlueToothController mBTController = null;

	/**
	 * Sets ten settings at once; mIsSettingRST and the Bluetooth controller are left as they were.
	 */
	public void setSettingActivityTransfer(float laserPower, float laserPowerAtIdle, float speed,
										   float speedDuringPositioning, float printAreaWidth,
										   float printAreaHeight, boolean auxiliaryLaserSwitch,
										   boolean isSendGZip, double maxScanSpeed, boolean useExternalMotor){
		mLaserPower = laserPower;
		mLaserPowerAtIdle = laserPowerAtIdle;
		mSpeed = speed;
		mSpeedDuringPositioning = speedDuringPositioning;
		mPrintAreaWidth = printAreaWidth;
		mPrintAreaHeight = printAreaHeight;
		mAuxiliaryLaserSwitch = auxiliaryLaserSwitch;
		mIsSendGZip = isSendGZip;
		mMaxScanSpeed = maxScanSpeed;
		mUseExternalMotor = useExternalMotor;
	}

	/**
	 * Only the public property is required, since it is read without a null check; a null image or
	 * text property resets those fields to fixed fallbacks.
	 */
	public void setVMItemPropertyTransfer(
			VMItemPublicProperty publicProperty,
			VMImageItemProperty imageProperty,
			VMTextItemProperty textProperty ){
		ItemType = publicProperty.mItemType;
		// Coordinate, scan attributes, path and mirror list are stored by reference, so later
		// edits to publicProperty's objects are seen here.
		Coordinate = publicProperty.mCoordinate;
		ScanAttributes = publicProperty.mScanAttributes;
		// The matrix is instead copied into the held instance. If setItemMatrix has already
		// swapped in a caller's matrix, this call writes into that caller's object.
		ItemMatrix.set( publicProperty.mMatrix );
		ItemPath = publicProperty.mPath;
		MirrorTypeList = publicProperty.mMirrorTypeList;
		mXMotorMovementError = publicProperty.mXMotorMovementError;
		mYMotorMovementError = publicProperty.mYMotorMovementError;

		if(imageProperty == null){
			ItemBitmap = null;
			ImageFilePath = "";
			// Same values as VMImageItemProperty's no-argument constructor, with a null bitmap.
			ImageProcessingType = VMImageProcessingType.Threshold;
		}
		else{
			ItemBitmap = imageProperty.mBitmap;
			ImageFilePath = imageProperty.mImageFilePath;
			ImageProcessingType = imageProperty.mImageProcessingType;
		}

		if(textProperty == null){
			ItemTexts = "";
			// These fallbacks differ from VMTextItemProperty's own defaults: here the spacings are
			// 1 and 1 and the direction is false, while there they are 3, 5 and true.
			LineSpacing = 1;
			WordSpacing = 1;
			TextDirection = false;
			TextAlignment = VMTextAlignment.AlignCenter;
			mFont = "";
		}
		else{
			ItemTexts = textProperty.mText;
			LineSpacing = textProperty.mLineSpacing;
			WordSpacing = textProperty.mWordSpacing;
			TextDirection = textProperty.mTextDirection;
			TextAlignment = textProperty.mAlignment;
			mFont = textProperty.mFont;
		}
	}

	public VMItemType getItemType() {
		return ItemType;
	}

	public void setItemType(VMItemType itemType) {
		ItemType = itemType;
	}

	public PointF getCoordinate() {
		return Coordinate;
	}

	public void setCoordinate(PointF coordinate) {
		Coordinate = coordinate;
	}

	public VMItemScanAttributes getScanAttributes() {
		return ScanAttributes;
	}

	public void setScanAttributes(VMItemScanAttributes scanAttributes) {
		ScanAttributes = scanAttributes;
	}

	public Matrix getItemMatrix() {
		// Returns the held matrix itself, so changing it changes this state.
		return ItemMatrix;
	}

	public void setItemMatrix(Matrix itemMatrix) {
		// Replaces the held reference, unlike setVMItemPropertyTransfer, which copies values into
		// it.
		ItemMatrix = itemMatrix;
	}

	public Path getItemPath() {
		return ItemPath;
	}

	public void setItemPath(Path itemPath) {
		ItemPath = itemPath;
	}

	public Bitmap getItemBitmap() {
		return ItemBitmap;
	}

	public void setItemBitmap(Bitmap itemBitmap) {
		ItemBitmap = itemBitmap;
	}

	public String getImageFilePath() {
		return ImageFilePath;
	}

	public void setImageFilePath(String imageFilePath) {
		ImageFilePath = imageFilePath;
	}

	public VMImageProcessingType getImageProcessingType() {
		return ImageProcessingType;
	}

	public void setImageProcessingType(VMImageProcessingType imageProcessingType) {
		ImageProcessingType = imageProcessingType;
	}

	public String getItemTexts() {
		return ItemTexts;
	}

	public void setItemTexts(String itemTexts) {
		ItemTexts = itemTexts;
	}

	public int getLineSpacing() {
		return LineSpacing;
	}

	public void setLineSpacing(int lineSpacing) {
		LineSpacing = lineSpacing;
	}

	public int getWordSpacing() {
		return WordSpacing;
	}

	public void setWordSpacing(int wordSpacing) {
		WordSpacing = wordSpacing;
	}

	public boolean getTextDirection() {
		return TextDirection;
	}

	public void setTextDirection(boolean textDirection) {
		TextDirection = textDirection;
	}

	public VMTextAlignment getTextAlignment() {
		return TextAlignment;
	}

	public void setTextAlignment(VMTextAlignment TextAlignment) {
		this.TextAlignment = TextAlignment;
	}

	/**
	 * Returns the value stored by setFont or taken from the text property's mFont.
	 */
	public String getTextFont() {
		return mFont;
	}

	public void setFont( String fontPath ) {
		mFont = fontPath;
	}

	/**
	 * Returns the stored list, which is null until a setter runs.
	 */
	public List<MirrorType> getMirrorTypeList() {
		return MirrorTypeList;
	}

	public void setMirrorTypeList(List<MirrorType> mirrorTypeList) {
		MirrorTypeList = mirrorTypeList;
	}

	/**
	 * Returns the live map, so callers can add fonts to it directly.
	 */
	public Map<String, Typeface> getFontList() {
		return mFontList;
	}

	public void setFontList(Map<String, Typeface> fontList) {
		this.mFontList = fontList;
	}

	public List<String> getFontNameList() {
		return mFontNameList;
	}

	public void setFontNameList(List<String> fontNameList) {
		this.mFontNameList = fontNameList;
	}

	public boolean isAdvancedPropertiesBarDisplay() {
		return AdvancedPropertiesBarDisplay;
	}

	public void setAdvancedPropertiesBarDisplay(boolean advancedPropertiesBarDisplay) {
		this.AdvancedPropertiesBarDisplay = advancedPropertiesBarDisplay;
	}

	public double getXMotorMovementError() {
		return mXMotorMovementError;
	}

	public void setXMotorMovementError(double xMotorMovementError) {
		mXMotorMovementError = xMotorMovementError;
	}

	public double getYMotorMovementError() {
		return mYMotorMovementError;
	}

	public void setYMotorMovementError(double yMotorMovementError) {
		mYMotorMovementError = yMotorMovementError;
	}

	public float getmLaserPower() {
		return mLaserPower;
	}

	public void setmLaserPower(float mLaserPower) {
		this.mLaserPower = mLaserPower;
	}

	public float getmLaserPowerAtIdle() {
		return mLaserPowerAtIdle;
	}

	public void setmLaserPowerAtIdle(float mLaserPowerAtIdle) {
		this.mLaserPowerAtIdle = mLaserPowerAtIdle;
	}

	public float getmSpeed() {
		return mSpeed;
	}

	public void setmSpeed(float mSpeed) {
		this.mSpeed = mSpeed;
	}

	public float getmSpeedDuringPositioning() {
		return mSpeedDuringPositioning;
	}

	public void setmSpeedDuringPositioning(float mSpeedDuringPositioning) {
		this.mSpeedDuringPositioning = mSpeedDuringPositioning;
	}

	public float getmPrintAreaWidth() {
		return mPrintAreaWidth;
	}

	public void setmPrintAreaWidth(float mPrintAreaWidth) {
		this.mPrintAreaWidth = mPrintAreaWidth;
	}

	public float getmPrintAreaHeight() {
		return mPrintAreaHeight;
	}

	public void setmPrintAreaHeight(float mPrintAreaHeight) {
		this.mPrintAreaHeight = mPrintAreaHeight;
	}

	public boolean ismAuxiliaryLaserSwitch() {
		return mAuxiliaryLaserSwitch;
	}

	public void setmAuxiliaryLaserSwitch(boolean mAuxiliaryLaserSwitch) {
		this.mAuxiliaryLaserSwitch = mAuxiliaryLaserSwitch;
	}

	public BlueToothController getBlueToothController(){
		return mBTController;
	}

	/**
	 * Stores the controller so that other code holding this application object can reach it.
	 */
	public void setBlueToothController( BlueToothController btController ){
		mBTController = btController;
	}

	public boolean isSendGZip(){
		return mIsSendGZip;
	}

	public void setSendGZip( boolean isSendGZip ){
		this.mIsSendGZip = isSendGZip;
	}

	/**
	 * Holds whatever was passed in; it is not checked against VMDefaultParameters.mMaxScanSpeed.
	 */
	public double getMaxScanSpeed(){
		return mMaxScanSpeed;
	}

	public void setMaxScanSpeed(double mMaxScanSpeed) {
		this.mMaxScanSpeed = mMaxScanSpeed;
	}

	/**
	 * This flag is read and written only through this pair; setSettingActivityTransfer does not
	 * touch it.
	 */
	public boolean isSettingRST() {
		return mIsSettingRST;
	}

	public void setSettingRST(boolean isSettingRST) {
		this.mIsSettingRST = isSettingRST;
	}

	public boolean isUseExternalMotor(){
		return mUseExternalMotor;
	}

	public void setUseExternalMotor( boolean useExternalMotor ){
		this.mUseExternalMotor = useExternalMotor;
	}
}
