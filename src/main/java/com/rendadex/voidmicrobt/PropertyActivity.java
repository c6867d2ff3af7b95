/*
 * Edits one drawable item's properties (position, size, mirroring and rotation, image processing
 * mode, text layout and scan settings) while a VMPreviewView shows the result live. Item state is
 * read from the application object, cast to VMItemPropertyTransfer, in onCreate and written back
 * to it in onPause, so edits reach the rest of the program only through that object. onCreate must
 * load state, build views, fill them and only then attach listeners, because the fill step
 * measures the item and sets mAspectRatio, which the size watchers divide by. Geometry edits end
 * in setMirrorTransform, which rebuilds the mirror matrix from the recorded mirror steps and
 * re-measures the item into the size boxes. Fields hold pixels; the boxes show millimetres,
 * converted through the CONFIG_PIX_TO_MM and CONFIG_MM_TO_PIX factors.
 */
package com.rendadex.voidmicrobt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.rendadex.voidmicrobt.Auxiliary.ImageProcess;
import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Auxiliary.VMItemPropertyTransfer;
import com.rendadex.voidmicrobt.Item.VMImageProcessingType;
import com.rendadex.voidmicrobt.Item.VMItemScanAttributes;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Item.VMTextAlignment;
import com.rendadex.voidmicrobt.Util.Util;
import com.rendadex.voidmicrobt.View.VMPreviewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for one item's properties. Views are grouped into bars (text, translate, mirror, image,
 * character, paint), and the item type decides which bars stay visible.
 */
public class PropertyActivity extends Activity {
    private ImageView mBackButton;
    private TextView mTitleTexts;
    private FrameLayout mPreview;
    private VMPreviewView mPreviewView;

    private View mTextBar;
    private EditText mTextContentInputBox;

    private View mTranslateBar;
    private EditText mLocationBarXEditBox;
    private EditText mLocationBarYEditBox;
    private EditText mSizeBarWidthEditBox;
    private EditText mSizeBarHeightEditBox;
    /**
     * Drives isRatioLock; its listener is attached in setView after the switch has been set to the
     * starting value.
     */
    private Switch mRatioLockSwitch;
    /**
     * When true, editing one size box rewrites the other from mAspectRatio, and a committed size
     * change scales both axes equally.
     */
    private boolean isRatioLock;

    private View mMirrorBar;
    private Button mMirrorBarHorizontalButton;
    private Button mMirrorBarVerticalButton;
    private Button mMirrorBarTurnRightButton;
    private Button mMirrorBarTurnLeftButton;

    private View mImageBar;
    private Spinner mImageBarModeSpinner;

    private View mCharacterBar;
    private Spinner mCharacterBarFontSpinner;
    private Spinner mCharacterBarDirectionSpinner;
    private Spinner mCharacterBarAlignSpinner;
    private EditText mCharacterBarWordSpaceEditBox;
    private EditText mCharacterBarLineSpaceEditBox;

    private View mPaintBar;
    private View mPaintBarAdvancedPropertiesView;
    private Button mPaintBarAdvancedPropertiesDisplayButton;
    private Button mPaintBarSetAsDefaultButton;
    private Button mPaintDefaultSettingsButton;
    private Spinner mPaintBarModeSpinner;
    private EditText mPaintBarTimesEditBox;
    private EditText mPaintBarAccuracyEditBox;
    private EditText mPaintBarAngleEditBox;
    private EditText mPaintBarErrorEditBox;
    private EditText mPaintBarOverScanningEditBox;
    private EditText mPaintBarPowerEditBox;
    private EditText mPaintBarSpeedEditBox;
    private EditText mXMotorMovementErrorEditBox;
    private EditText mYMotorMovementErrorEditBox;

    private TextWatcher mLocationBarXEditBoxWatcher;
    private TextWatcher mLocationBarYEditBoxWatcher;
    private TextWatcher mSizeBarHeightEditBoxWatcher;
    private TextWatcher mSizeBarWidthEditBoxWatcher;
    private TextWatcher mTextContentInputBoxWatcher;
    private TextWatcher mCharacterBarWordSpaceEditBoxWatcher;
    private TextWatcher mCharacterBarLineSpaceEditBoxWatcher;
    private TextWatcher mPaintBarTimesEditBoxWatcher;
    private TextWatcher mPaintBarAccuracyEditBoxWatcher;
    private TextWatcher mPaintBarAngleEditBoxWatcher;
    private TextWatcher mPaintBarErrorEditBoxWatcher;
    private TextWatcher mPaintBarOverScanningEditBoxWatcher;
    private TextWatcher mPaintBarPowerEditBoxWatcher;
    private TextWatcher mPaintBarSpeedEditBoxWatcher;
    private TextWatcher mXMotorMovementErrorEditBoxWatcher;
    private TextWatcher mYMotorMovementErrorEditBoxWatcher;

    /**
     * Chooses which bars are shown and where bounds come from: the bitmap rectangle for most image
     * modes, the path otherwise.
     */
    private VMItemType mItemType;
    /**
     * Bitmap produced from the file at mImageFilePath by the current processing mode; it is
     * rebuilt from the file on every mode change rather than edited in place.
     */
    private Bitmap mItemBitmap;
    /**
     * Motor movement errors are edited in the paint bar and written back in onPause; "Set as
     * default" also saves them.
     */
    private double mXMotorMovementError;
    private double mYMotorMovementError;
    /**
     * Item position in pixels; the location boxes show it in millimetres.
     */
    private PointF mCoordinate;
    /**
     * Scratch rectangle for the item's untransformed bounds, overwritten by every measuring and
     * mirroring method.
     */
    private RectF mItemBounds;
    /**
     * User transform. The size boxes' focus listeners post scales onto it about the origin, and it
     * is applied after the mirror matrix when the item is measured.
     */
    private Matrix mItemMatrix;
    /**
     * Item outline. Text items rebuild it in refreshString; images with an empty path get one
     * traced from the file bitmap.
     */
    private Path mItemPath;
    private VMItemScanAttributes mScanAttributes;
    /**
     * Current width in pixels. It is set both by measuring the transformed bounds and by parsing
     * the width box, so it tracks whichever happened last.
     */
    private double mWidth;
    private double mHeight;
    /**
     * Snapshot of the size taken when a size box gains focus; on focus loss the ratio of the new
     * size to this snapshot becomes the scale posted onto mItemMatrix.
     */
    private double scaleOriginalWidth;
    private double scaleOriginalHeight;
    /**
     * Width divided by height of the measured item. The size watchers use it to derive the linked
     * side and to cap the implied other side at 3000 mm.
     */
    private double mAspectRatio;
    private String mImageFilePath;
    private VMImageProcessingType mImageProcessingType;
    private String mItemTexts;
    /**
     * Line spacing, word spacing, direction and alignment are passed with the font to
     * Util.string2Path whenever the text outline is rebuilt.
     */
    private int mLineSpacing;
    private int mWordSpacing;
    /**
     * false selects direction spinner index 0, true selects index 1.
     */
    private boolean mTextDirection;
    private VMTextAlignment mTextAlignment;
    private String mFontName;
    /**
     * Font name to Typeface lookup used by refreshString; mFontNameList supplies the spinner
     * entries whose names are the keys looked up here.
     */
    private Map<String, Typeface> mFontList;
    private List<String> mFontNameList;
    /**
     * Ordered record of every mirror or rotation button press. setMirrorTransform replays the
     * whole list from identity, so order matters and entries are only appended here.
     */
    private List<MirrorType> mMirrorTypeList;
    /**
     * Accumulated mirror and rotation transform rebuilt from mMirrorTypeList; it is applied before
     * mItemMatrix when measuring.
     */
    private Matrix mMirrorMatrix;

    /**
     * Opens this screen from another activity; the caller gets the result under requestCode.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PropertyActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Clearing focus first runs the focused box's focus listener, which commits the value still
     * being typed. Without it the last edit would be missing from the state handed back below.
     */
    @Override
    protected void onPause() {
        cancelTextEditFocus();
        ((VMItemPropertyTransfer) getApplication()).setItemType(mItemType);
        ((VMItemPropertyTransfer) getApplication()).setCoordinate(mCoordinate);
        ((VMItemPropertyTransfer) getApplication()).setScanAttributes(mScanAttributes);
        ((VMItemPropertyTransfer) getApplication()).setItemMatrix(mItemMatrix);
        ((VMItemPropertyTransfer) getApplication()).setItemPath(mItemPath);
        ((VMItemPropertyTransfer) getApplication()).setXMotorMovementError(mXMotorMovementError);
        ((VMItemPropertyTransfer) getApplication()).setYMotorMovementError(mYMotorMovementError);
        ((VMItemPropertyTransfer) getApplication()).setItemBitmap(mItemBitmap);
        ((VMItemPropertyTransfer) getApplication()).setImageFilePath(mImageFilePath);
        ((VMItemPropertyTransfer) getApplication()).setImageProcessingType(mImageProcessingType);
        ((VMItemPropertyTransfer) getApplication()).setItemTexts(mItemTexts);
        ((VMItemPropertyTransfer) getApplication()).setLineSpacing(mLineSpacing);
        ((VMItemPropertyTransfer) getApplication()).setWordSpacing(mWordSpacing);
        ((VMItemPropertyTransfer) getApplication()).setTextDirection(mTextDirection);
        ((VMItemPropertyTransfer) getApplication()).setTextAlignment(mTextAlignment);
        ((VMItemPropertyTransfer) getApplication()).setFont(mFontName);
        // The state is written back on every pause, not only when finishing, so a paused screen
        // has already published its edits.
        super.onPause();
    }

    /**
     * Sets safe defaults, loads the item state, then builds and fills the views before any
     * listener exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_modification);

        // Several of these defaults are replaced by getItemPropertyTransfer; mItemBounds and
        // mMirrorMatrix are not transferred and keep the objects created here.
        mItemType = VMItemType.Image;
        mCoordinate = new PointF();
        mItemBounds = new RectF();
        mItemMatrix = new Matrix();
        mItemPath = new Path();
        mFontList = new HashMap<>();
        mFontNameList = new ArrayList<>();
        // Tiny nonzero starting ratio. getItemSizeAndWrite2SizeBarEditBox keeps the previous ratio
        // when a measured side is zero, and the size watchers divide by this value.
        mAspectRatio = 0.00000001;
        mMirrorTypeList = new ArrayList<>();
        mMirrorMatrix = new Matrix();
        isRatioLock = true;

        // Order matters: initView needs the loaded state for the preview, setView needs the views,
        // and the listeners come last so filling the views does not trigger them.
        getItemPropertyTransfer();
        initView();
        setView();
        setSpinnerListener();
        setTextEditWatcher();
        setButtonListener();
        Log.v("MainActivity", "onCreate");
    }

    /**
     * Reads every item property from the application object into this activity's fields.
     */
    private void getItemPropertyTransfer() {
        mItemType = ((VMItemPropertyTransfer) getApplication()).getItemType();
        mCoordinate = ((VMItemPropertyTransfer) getApplication()).getCoordinate();
        mScanAttributes = ((VMItemPropertyTransfer) getApplication()).getScanAttributes();
        // Matrix.set copies the values, so scales posted later act on this activity's own matrix
        // until onPause hands it back.
        mItemMatrix.set(((VMItemPropertyTransfer) getApplication()).getItemMatrix());
        mItemPath = ((VMItemPropertyTransfer) getApplication()).getItemPath();
        mItemBitmap = ((VMItemPropertyTransfer) getApplication()).getItemBitmap();
        mImageFilePath = ((VMItemPropertyTransfer) getApplication()).getImageFilePath();
        mImageProcessingType = ((VMItemPropertyTransfer) getApplication()).getImageProcessingType();
        mItemTexts = ((VMItemPropertyTransfer) getApplication()).getItemTexts();
        mLineSpacing = ((VMItemPropertyTransfer) getApplication()).getLineSpacing();
        mWordSpacing = ((VMItemPropertyTransfer) getApplication()).getWordSpacing();
        mTextDirection = ((VMItemPropertyTransfer) getApplication()).getTextDirection();
        mTextAlignment = ((VMItemPropertyTransfer) getApplication()).getTextAlignment();
        mFontName = ((VMItemPropertyTransfer) getApplication()).getTextFont();
        mFontList = ((VMItemPropertyTransfer) getApplication()).getFontList();
        mFontNameList = ((VMItemPropertyTransfer) getApplication()).getFontNameList();
        mMirrorTypeList = ((VMItemPropertyTransfer) getApplication()).getMirrorTypeList();
        mXMotorMovementError = ((VMItemPropertyTransfer) getApplication()).getXMotorMovementError();
        mYMotorMovementError = ((VMItemPropertyTransfer) getApplication()).getYMotorMovementError();

        // An image whose path is still empty gets an outline traced from the unprocessed file
        // bitmap; Threshold-mode sizing measures this path.
        if (mItemType == VMItemType.Image) {
            if (mItemPath.isEmpty()) {
                mItemPath = ImageProcess.bitmap2Path(Util.getBitmapFromFilePath(mImageFilePath));
            }
        }
    }

    /**
     * Creates the preview from the current bitmap, path, scanning type, item type and matrix, then
     * looks up every control.
     */
    private void initView() {
        mPreviewView = new VMPreviewView(this, mItemBitmap, mItemPath, mScanAttributes.getItemScanningType(), mItemType
                , mItemMatrix);

        mBackButton = findViewById(R.id.vm_property_modification_back_button);
        mTitleTexts = findViewById(R.id.vm_property_modification_title_texts);

        mPreview = findViewById(R.id.vm_preview_bar);
        // The preview fills the preview frame in both directions.
        mPreview.addView(mPreviewView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mTextBar = findViewById(R.id.vm_property_modification_texts_bar);
        mTextContentInputBox = findViewById(R.id.vm_text_content_input_box_edit);

        mTranslateBar = findViewById(R.id.vm_property_modification_translate_bar);
        mLocationBarXEditBox = findViewById(R.id.vm_translate_bar_location_bar_x_edit);
        mLocationBarYEditBox = findViewById(R.id.vm_translate_bar_location_bar_y_edit);
        mSizeBarWidthEditBox = findViewById(R.id.vm_translate_bar_size_bar_width_edit);
        mSizeBarHeightEditBox = findViewById(R.id.vm_translate_bar_size_bar_height_edit);
        mRatioLockSwitch = findViewById(R.id.vm_translate_bar_ratio_lock_switch);

        mMirrorBar = findViewById(R.id.vm_property_modification_mirror_bar);
        mMirrorBarHorizontalButton = findViewById(R.id.vm_mirror_bar_horizontal_button);
        mMirrorBarVerticalButton = findViewById(R.id.vm_mirror_bar_vertical_button);
        mMirrorBarTurnRightButton = findViewById(R.id.vm_mirror_bar_turn_right_button);
        mMirrorBarTurnLeftButton = findViewById(R.id.vm_mirror_bar_turn_left_button);

        mImageBar = findViewById(R.id.vm_property_modification_image_bar);
        mImageBarModeSpinner = findViewById(R.id.vm_image_bar_mode);

        mCharacterBar = findViewById(R.id.vm_property_modification_character_bar);
        mCharacterBarFontSpinner = findViewById(R.id.vm_character_bar_font_bar);
        mCharacterBarDirectionSpinner = findViewById(R.id.vm_character_bar_direction_bar);
        mCharacterBarAlignSpinner = findViewById(R.id.vm_character_bar_align_bar);
        mCharacterBarWordSpaceEditBox = findViewById(R.id.vm_character_bar_word_space_edit);
        mCharacterBarLineSpaceEditBox = findViewById(R.id.vm_character_bar_line_space_edit);

        mPaintBar = findViewById(R.id.vm_property_modification_paint_bar);
        mPaintBarAdvancedPropertiesView = findViewById(R.id.vm_paint_bar_advanced_properties_view);
        mPaintBarAdvancedPropertiesDisplayButton =
                findViewById(R.id.vm_paint_bar_advanced_properties_display_button);
        mPaintDefaultSettingsButton = findViewById(R.id.vm_paint_default_settings_button);
        mPaintBarSetAsDefaultButton = findViewById(R.id.vm_paint_bar_set_as_default_button);
        // The advanced panel starts hidden; setView then applies the stored display flag.
        mPaintBarAdvancedPropertiesView.setVisibility(View.GONE);
        mPaintBarModeSpinner = findViewById(R.id.vm_paint_bar_mode_bar);
        mPaintBarTimesEditBox = findViewById(R.id.vm_paint_bar_times_edit);
        mPaintBarAccuracyEditBox = findViewById(R.id.vm_paint_bar_accuracy_edit);
        mPaintBarAngleEditBox = findViewById(R.id.vm_paint_bar_angle_edit);
        mPaintBarErrorEditBox = findViewById(R.id.vm_paint_bar_error_edit);
        mPaintBarOverScanningEditBox = findViewById(R.id.vm_paint_bar_over_scanning_edit);
        mPaintBarPowerEditBox = findViewById(R.id.vm_paint_bar_power_edit);
        mPaintBarSpeedEditBox = findViewById(R.id.vm_paint_bar_speed_edit);
        mXMotorMovementErrorEditBox = findViewById(R.id.vm_paint_bar_x_motor_movement_error_edit);
        mYMotorMovementErrorEditBox = findViewById(R.id.vm_paint_bar_y_motor_movement_error_edit);
        mPreviewView.resetBounds();
    }

    private void setView() {
        // This also sets mAspectRatio, which the size watchers need once they are attached.
        getItemSizeAndWrite2SizeBarEditBox();
        // Position is shown in millimetres with two decimals, for example x = 100 px becomes 100
        // times CONFIG_PIX_TO_MM.
        mLocationBarXEditBox.setText(Util.decimalPlaces2(mCoordinate.x * VMDefaultParameters.CONFIG_PIX_TO_MM));
        mLocationBarYEditBox.setText(Util.decimalPlaces2(mCoordinate.y * VMDefaultParameters.CONFIG_PIX_TO_MM));
        mSizeBarWidthEditBox.setText(Util.decimalPlaces2(mWidth * VMDefaultParameters.CONFIG_PIX_TO_MM));
        mSizeBarHeightEditBox.setText(Util.decimalPlaces2(mHeight * VMDefaultParameters.CONFIG_PIX_TO_MM));
        // The listener is attached only after this, so setting the starting state does not run it.
        mRatioLockSwitch.setChecked(isRatioLock);
        mRatioLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isRatioLock = b;
                Log.e("mRatioLock", "mRatioLock = " + isRatioLock);
            }
        });
        // Filling maps to paint mode index 0 and Edge to index 1; other scanning types leave the
        // spinner as it is.
        switch (mScanAttributes.getItemScanningType()) {
            case Filling:
                mPaintBarModeSpinner.setSelection(0);
                break;
            case Edge:
                mPaintBarModeSpinner.setSelection(1);
            default:
                break;
        }
        // Scan settings are copied into their boxes. Accuracy shows four decimals, and the others
        // show two.
        mPaintBarTimesEditBox.setText(String.valueOf(mScanAttributes.getScanTimes()));
        mPaintBarAccuracyEditBox.setText(Util.decimalPlaces4(mScanAttributes.getScanAccuracy()));
        mPaintBarAngleEditBox.setText(Util.decimalPlaces2(mScanAttributes.getScanAngle()));
        mPaintBarErrorEditBox.setText(Util.decimalPlaces2(mScanAttributes.getScanError()));
        mPaintBarOverScanningEditBox.setText(Util.decimalPlaces2(mScanAttributes.getScanBuffer()));
        // Power and speed are stored as fractions and shown as percentages, so 0.85 appears as
        // "85.00"; their focus listeners multiply by 0.01 on the way back.
        mPaintBarPowerEditBox.setText(Util.decimalPlaces2(mScanAttributes.getScanPower() * 100));
        mPaintBarSpeedEditBox.setText(Util.decimalPlaces2(mScanAttributes.getScanSpeed() * 100));
        mXMotorMovementErrorEditBox.setText(Util.decimalPlaces2(mXMotorMovementError));
        mYMotorMovementErrorEditBox.setText(Util.decimalPlaces2(mYMotorMovementError));
        // Path items hide the text, character and image bars. Text items hide only the image bar.
        // Image items hide the text and character bars.
        switch (mItemType) {
            case Path:
                mTextBar.setVisibility(View.GONE);
                mCharacterBar.setVisibility(View.GONE);
                mImageBar.setVisibility(View.GONE);
                break;
            case Text:
                ArrayAdapter<String> stringArrayAdapter =
                        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mFontNameList);
                stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mCharacterBarFontSpinner.setAdapter(stringArrayAdapter);
                // Adapter positions follow mFontNameList order, which the font spinner listener
                // relies on when it maps a position back to a name.
                mCharacterBarFontSpinner.setSelection(stringArrayAdapter.getPosition(mFontName), true);
                mTextContentInputBox.setText(mItemTexts);
                switch (mTextAlignment) {
                    case AlignLeft:
                        mCharacterBarAlignSpinner.setSelection(0);
                        break;
                    case AlignCenter:
                        mCharacterBarAlignSpinner.setSelection(1);
                        break;
                    case AlignRight:
                        mCharacterBarAlignSpinner.setSelection(2);
                        break;
                    default:
                        break;
                }
                // Direction false shows index 0 and true shows index 1, matching the direction
                // spinner listener.
                if (!mTextDirection) {
                    mCharacterBarDirectionSpinner.setSelection(0);
                } else {
                    mCharacterBarDirectionSpinner.setSelection(1);
                }
                mCharacterBarWordSpaceEditBox.setText(String.valueOf(mWordSpacing));
                mCharacterBarLineSpaceEditBox.setText(String.valueOf(mLineSpacing));
                mImageBar.setVisibility(View.GONE);
                break;
            case Image:
                // Each image mode sets its spinner index and reprocesses the file bitmap. The
                // Threshold conversion here uses the same argument 125 as the image mode listener.
                switch (mImageProcessingType) {
                    case Threshold:
                        mImageBarModeSpinner.setSelection(0);
                        mItemBitmap = ImageProcess.convertbw(Util.getBitmapFromFilePath(mImageFilePath), 125);
                        break;
                    case Halftone:
                        mImageBarModeSpinner.setSelection(1);
                        mItemBitmap = ImageProcess.Halftone(Util.getBitmapFromFilePath(mImageFilePath));
                        break;
                    case Grey:
                        mImageBarModeSpinner.setSelection(2);
                        mItemBitmap = ImageProcess.convertGray(Util.getBitmapFromFilePath(mImageFilePath));
                        break;
                    case Negative:
                        mImageBarModeSpinner.setSelection(3);
                        mItemBitmap = ImageProcess.convertNegative(Util.getBitmapFromFilePath(mImageFilePath));
                        break;
                    default:
                        break;
                }
                mTextBar.setVisibility(View.GONE);
                mCharacterBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // The advanced panel's visibility lives in the application object, so it carries over
        // between openings of this screen.
        setAdvancedPropertiesBarDisplay(((VMItemPropertyTransfer) getApplication()).isAdvancedPropertiesBarDisplay());
        mPaintBarAdvancedPropertiesDisplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the panel and stores the new state.
                if (((VMItemPropertyTransfer) getApplication()).isAdvancedPropertiesBarDisplay()) {
                    setAdvancedPropertiesBarDisplay(false);
                    ((VMItemPropertyTransfer) getApplication()).setAdvancedPropertiesBarDisplay(false);
                } else {
                    setAdvancedPropertiesBarDisplay(true);
                    ((VMItemPropertyTransfer) getApplication()).setAdvancedPropertiesBarDisplay(true);
                }
            }
        });
    }

    /**
     * Shows or hides the advanced panel and switches the button label to match.
     */
    private void setAdvancedPropertiesBarDisplay(boolean display) {
        if (display) {
            mPaintBarAdvancedPropertiesView.setVisibility(View.VISIBLE);
            mPaintBarAdvancedPropertiesDisplayButton.setText(
                    getResources().getString(R.string.vm_paint_bar_advanced_properties_hidder));
        } else {
            mPaintBarAdvancedPropertiesView.setVisibility(View.GONE);
            mPaintBarAdvancedPropertiesDisplayButton.setText(
                    getResources().getString(R.string.vm_paint_bar_advanced_properties_display));
        }
    }

    /**
     * Measures the item as drawn and writes its size to the size boxes. It takes the untransformed
     * bounds (path bounds for Threshold images and non-image items, the bitmap rectangle for other
     * image modes), maps them through the mirror matrix and then the item matrix. Example: a
     * 200×100 bitmap turned right becomes 100×200, and an item scale of 2 gives mWidth 200 and
     * mHeight 400, so mAspectRatio is 0.5.
     */
    void getItemSizeAndWrite2SizeBarEditBox() {
        RectF bounds = new RectF();
        switch (mItemType) {
            case Image:
                switch (mImageProcessingType) {
                    case Threshold:
                        // Threshold images are sized by their traced outline rather than by the
                        // full bitmap rectangle.
                        mItemPath.computeBounds(mItemBounds, false);
                        Log.e("Write2SizeBarEditBox", "mItemBounds = " + mItemBounds);
                        mMirrorMatrix.mapRect(bounds, mItemBounds);
                        // Mapping a rectangle onto itself is allowed, so the second transform is
                        // applied in place.
                        mItemMatrix.mapRect(bounds, bounds);
                        Log.e("Write2SizeBarEditBox", "bounds = " + bounds);
                        break;
                    default:
                        mItemBounds.set(new RectF(0, 0, mItemBitmap.getWidth(), mItemBitmap.getHeight()));
                        mMirrorMatrix.mapRect(bounds, mItemBounds);
                        mItemMatrix.mapRect(bounds, bounds);
                        break;
                }
                break;
            default:
                mItemPath.computeBounds(mItemBounds, false);
                mMirrorMatrix.mapRect(bounds, mItemBounds);
                mItemMatrix.mapRect(bounds, bounds);
                break;
        }
        mWidth = Math.abs(bounds.left - bounds.right);
        mHeight = Math.abs(bounds.top - bounds.bottom);
        // keep the previous ratio when one side is zero
        if (mHeight != 0 && mWidth != 0) {
            mAspectRatio = mWidth / mHeight;
        }

        // Once the watchers are attached, these setText calls run their onTextChanged, which sets
        // mWidth and mHeight again from the rounded millimetre text. afterTextChanged does nothing
        // because the boxes are not focused during this update.
        mSizeBarWidthEditBox.setText(Util.decimalPlaces2(mWidth * VMDefaultParameters.CONFIG_PIX_TO_MM));
        mSizeBarHeightEditBox.setText(Util.decimalPlaces2(mHeight * VMDefaultParameters.CONFIG_PIX_TO_MM));
    }

    /**
     * Attaches the spinner listeners. Each one updates the matching field, rebuilds whatever
     * depends on it, and calls setMirrorTransform, because the mirror translations depend on the
     * item's size.
     */
    private void setSpinnerListener() {
        mPaintBarModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is Filling and any other index is Edge, matching the order set in
                // setView.
                if (i == 0) {
                    mScanAttributes.setItemScanningType(VMItemScanningType.Filling);
                    getItemSizeAndWrite2SizeBarEditBox();
                    setMirrorTransform();
                    mPreviewView.setItemScanningType(VMItemScanningType.Filling);
                } else {
                    mScanAttributes.setItemScanningType(VMItemScanningType.Edge);
                    getItemSizeAndWrite2SizeBarEditBox();
                    setMirrorTransform();
                    mPreviewView.setItemScanningType(VMItemScanningType.Edge);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Indices 0 to 3 are Threshold, Halftone, Grey and Negative. Each branch decodes the file
        // again, processes it, re-measures, rebuilds the mirror matrix and gives the new bitmap to
        // the preview.
        mImageBarModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    Log.e("mImageBarModeSpinner", "onItemSelected Threshold");
                    mImageProcessingType = VMImageProcessingType.Threshold;
                    mItemBitmap = ImageProcess.convertbw(Util.getBitmapFromFilePath(mImageFilePath), 125);
                    getItemSizeAndWrite2SizeBarEditBox();
                    setMirrorTransform();
                    mPreviewView.setBitmapContent(mItemBitmap);
                } else if (i == 1) {
                    Log.e("mImageBarModeSpinner", "onItemSelected Halftone");
                    mImageProcessingType = VMImageProcessingType.Halftone;
                    mItemBitmap = ImageProcess.Halftone(Util.getBitmapFromFilePath(mImageFilePath));
                    getItemSizeAndWrite2SizeBarEditBox();
                    setMirrorTransform();
                    mPreviewView.setBitmapContent(mItemBitmap);
                } else if (i == 2) {
                    Log.e("mImageBarModeSpinner", "onItemSelected Grey");
                    mImageProcessingType = VMImageProcessingType.Grey;
                    mItemBitmap = ImageProcess.convertGray(Util.getBitmapFromFilePath(mImageFilePath));
                    getItemSizeAndWrite2SizeBarEditBox();
                    setMirrorTransform();
                    mPreviewView.setBitmapContent(mItemBitmap);
                } else if (i == 3) {
                    Log.e("mImageBarModeSpinner", "onItemSelected Negative");
                    mImageProcessingType = VMImageProcessingType.Negative;
                    mItemBitmap = ImageProcess.convertNegative(Util.getBitmapFromFilePath(mImageFilePath));
                    getItemSizeAndWrite2SizeBarEditBox();
                    setMirrorTransform();
                    mPreviewView.setBitmapContent(mItemBitmap);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The position indexes mFontNameList. The new font changes the outline's size, so the path
        // is rebuilt before the mirror matrix is replayed.
        mCharacterBarFontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mFontName = mFontNameList.get(i);
                refreshString();
                setMirrorTransform();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // 0 is left, 1 is center, and any other index is right.
        mCharacterBarAlignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    mTextAlignment = VMTextAlignment.AlignLeft;
                    refreshString();
                    setMirrorTransform();
                } else if (i == 1) {
                    mTextAlignment = VMTextAlignment.AlignCenter;
                    refreshString();
                    setMirrorTransform();
                } else {
                    mTextAlignment = VMTextAlignment.AlignRight;
                    refreshString();
                    setMirrorTransform();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Index 0 means direction false and any other index means true, the reverse of the mapping
        // in setView.
        mCharacterBarDirectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    mTextDirection = false;
                    refreshString();
                    setMirrorTransform();
                } else {
                    mTextDirection = true;
                    refreshString();
                    setMirrorTransform();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Attaches the box listeners. Position, spacing and scan boxes commit on any focus change, in
     * or out, and clamp the text to a range. The size boxes also react to each keystroke.
     */
    private void setTextEditWatcher() {
        mLocationBarXEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Clamped to 0 through the print area width in millimetres, then converted to
                // pixels; a focus gain commits the unchanged text again.
                mCoordinate.x = (float) (Util.maxAndMinLimit(mLocationBarXEditBox.getText().toString()
                        , VMDefaultParameters.mPrintAreaWidth, 0.0f, mLocationBarXEditBox) * VMDefaultParameters.CONFIG_MM_TO_PIX);
            }
        });

        mLocationBarYEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mCoordinate.y = (float) (Util.maxAndMinLimit(mLocationBarYEditBox.getText().toString()
                        , VMDefaultParameters.mPrintAreaHeight, 0.0f, mLocationBarYEditBox) * VMDefaultParameters.CONFIG_MM_TO_PIX);
            }
        });

        // Converts the typed width in millimetres to pixels and caps it at 3000 mm, both directly
        // and through the height implied by mAspectRatio.
        mSizeBarWidthEditBoxWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (i >= 0) {
                    try {
                        String temp = charSequence.toString();
                        // An empty box counts as 0 mm, so clearing it gives a width of 0.
                        if (temp.isEmpty()) {
                            temp = "0";
                        }
                        if (temp.charAt(0) == '.') {
                            Util.stringInsert(temp, 0, "0");
                        }
                        // Text that cannot be parsed, such as "-" or ".", throws and is ignored by
                        // the catch below, leaving mWidth as it was.
                        double typedSize = Double.parseDouble(temp);
                        mWidth = typedSize * VMDefaultParameters.CONFIG_MM_TO_PIX;
                        // Over 3000 mm the pixel width is fixed at 37500.0 and the box is
                        // rewritten. That setText runs this watcher again with 3000.00, which
                        // passes every check.
                        if (typedSize > 3000.0) {
                            mWidth = 37500.0;
                            mSizeBarWidthEditBox.setText(Util.decimalPlaces2(3000.0));
                        } else if (typedSize < 0) {
                            mWidth = 0;
                            mSizeBarWidthEditBox.setText(Util.decimalPlaces2(0.0));
                        } else if (typedSize / mAspectRatio > 3000.0) {
                            mWidth = mAspectRatio * 3000.0 * VMDefaultParameters.CONFIG_MM_TO_PIX;
                            mSizeBarWidthEditBox.setText(Util.decimalPlaces2(mAspectRatio * 3000.0));
                        } else if (typedSize / mAspectRatio < 0) {
                            mWidth = 0;
                            mSizeBarWidthEditBox.setText(Util.decimalPlaces2(mAspectRatio * 0.0));
                        }
                    } catch (NumberFormatException e) {

                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the box being typed in drives the other box, and only with the ratio
                // locked. The height box it rewrites is not focused, so its own afterTextChanged
                // does nothing and the two watchers do not feed each other in a loop.
                if (mSizeBarWidthEditBox.isFocused() && isRatioLock) {
                    String temp2 = mSizeBarWidthEditBox.getText().toString();
                    // A lone point or minus, as a value is begun, counts as 0 like an empty box.
                    if (temp2.isEmpty() || temp2.equals(".") || temp2.equals("-")) {
                        temp2 = "0";
                    }
                    double temp3 = Double.parseDouble(temp2);
                    mHeight = temp3;
                    // Example: with ratio 2, typing 40 writes 20.00 into the height box, whose
                    // onTextChanged then sets mHeight from that text.
                    mSizeBarHeightEditBox.setText(Util.decimalPlaces2(temp3 / mAspectRatio));
                }
            }
        };
        mSizeBarWidthEditBox.addTextChangedListener(mSizeBarWidthEditBoxWatcher);
        // Typing only changes numbers. The transform changes when the box loses focus: the new
        // width divided by the width at focus gain becomes the scale.
        mSizeBarWidthEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Snapshot of the starting size; it is compared with the typed size when focus
                    // leaves.
                    scaleOriginalWidth = mWidth;
                    scaleOriginalHeight = mHeight;
                } else {
                    double scale = 1;
                    Log.v("onFocusChange", "!hasFocus");

                    // A zero current or starting size leaves the scale at 1, so the matrix never
                    // collapses or divides by zero. Example: 100 px at focus gain and 150 px now
                    // gives 1.5.
                    if (mWidth != 0 && mHeight != 0) {
                        if (scaleOriginalHeight == 0 || scaleOriginalWidth == 0) {
                            scale = 1;
                        } else {
                            scale = mWidth / scaleOriginalWidth;
                        }
                    }
                    // With the ratio locked both axes scale by the same factor; unlocked, only x
                    // is scaled. Scaling is about the origin.
                    if (isRatioLock) {
                        mItemMatrix.postScale((float) scale, (float) scale, 0, 0);
                    } else {
                        mItemMatrix.postScale((float) scale, 1, 0, 0);
                    }
                    mPreviewView.setMatrix(mItemMatrix);
                    // Replays the mirror steps for the new size, then re-measures and rewrites
                    // both size boxes from the matrices.
                    setMirrorTransform();
                }
            }
        });
        // Same rules as the width watcher with the axes swapped. The implied width here is the
        // height times mAspectRatio.
        mSizeBarHeightEditBoxWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (i >= 0) {
                    try {
                        String temp = charSequence.toString();
                        if (temp.isEmpty()) {
                            temp = "0";
                        }
                        if (temp.charAt(0) == '.') {
                            Util.stringInsert(temp, 0, "0");
                        }
                        double typedSize = Double.parseDouble(temp);
                        mHeight = typedSize * VMDefaultParameters.CONFIG_MM_TO_PIX;
                        if (typedSize > 3000.0) {
                            mHeight = 37500.0;
                            mSizeBarHeightEditBox.setText(Util.decimalPlaces2(3000.0));
                        } else if (typedSize < 0) {
                            mHeight = 0;
                            mSizeBarHeightEditBox.setText(Util.decimalPlaces2(0.0));
                        } else if (typedSize * mAspectRatio > 3000.0) {
                            mHeight = 3000.0 / mAspectRatio * VMDefaultParameters.CONFIG_MM_TO_PIX;
                            mSizeBarHeightEditBox.setText(Util.decimalPlaces2(3000.0 / mAspectRatio));
                        } else if (typedSize / mAspectRatio < 0) {
                            mHeight = 0;
                            mSizeBarHeightEditBox.setText(Util.decimalPlaces2(0.0 / mAspectRatio));
                        }
                    } catch (NumberFormatException e) {

                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mSizeBarHeightEditBox.isFocused() && isRatioLock) {
                    String temp2 = mSizeBarHeightEditBox.getText().toString();
                    // A lone point or minus, as a value is begun, counts as 0 like an empty box.
                    if (temp2.isEmpty() || temp2.equals(".") || temp2.equals("-")) {
                        temp2 = "0";
                    }
                    double temp3 = Double.parseDouble(temp2);
                    mWidth = VMDefaultParameters.CONFIG_MM_TO_PIX * temp3;
                    // Example: with ratio 2, typing 15 writes 30.00 into the width box, whose
                    // onTextChanged then sets mWidth from that text.
                    mSizeBarWidthEditBox.setText(Util.decimalPlaces2(temp3 * mAspectRatio));
                }
            }
        };
        mSizeBarHeightEditBox.addTextChangedListener(mSizeBarHeightEditBoxWatcher);
        // Mirrors the width box's commit: the height ratio gives the scale, applied to both axes
        // when locked and only to y when unlocked.
        mSizeBarHeightEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    scaleOriginalWidth = mWidth;
                    scaleOriginalHeight = mHeight;
                } else {
                    double scale = 1;

                    if (mWidth != 0 && mHeight != 0) {
                        if (scaleOriginalHeight == 0 || scaleOriginalWidth == 0) {
                            scale = 1;
                        } else {
                            scale = mHeight / scaleOriginalHeight;
                        }
                    }
                    if (isRatioLock) {
                        mItemMatrix.postScale((float) scale, (float) scale, 0, 0);
                    } else {
                        mItemMatrix.postScale(1, (float) scale, 0, 0);
                    }
                    mPreviewView.setMatrix(mItemMatrix);
                    setMirrorTransform();
                }
            }
        });
        // Text-only listeners: the content box, and the word and line spacing boxes.
        if (mItemType == VMItemType.Text) {
            mTextContentInputBoxWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (i >= 0) {
                        try {
                            // Only stores the new text; the outline is rebuilt in afterTextChanged
                            // once the edit is complete.
                            mItemTexts = charSequence.toString();
                        } catch (NumberFormatException e) {

                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every keystroke rebuilds the outline, re-measures it and replays the mirror
                    // steps, so the preview follows the typing.
                    refreshString();
                    setMirrorTransform();
                }
            };
            mTextContentInputBox.addTextChangedListener(mTextContentInputBoxWatcher);
            // A text item opens with the content box focused and the soft keyboard shown.
            mTextContentInputBox.setFocusable(true);
            mTextContentInputBox.setFocusableInTouchMode(true);
            mTextContentInputBox.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mCharacterBarWordSpaceEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Spacing is clamped between 0 and its maximum, and the outline is rebuilt
                    // even when focus is only gained.
                    mWordSpacing = Util.maxAndMinLimit(mCharacterBarWordSpaceEditBox.getText().toString(), VMDefaultParameters.mMaxWordSpacing, 0, mCharacterBarWordSpaceEditBox);
                    refreshString();
                    setMirrorTransform();
                }
            });
            mCharacterBarLineSpaceEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    mLineSpacing = Util.maxAndMinLimit(mCharacterBarLineSpaceEditBox.getText().toString(), VMDefaultParameters.mMaxLineSpacing, 0, mCharacterBarLineSpaceEditBox);
                    refreshString();
                    setMirrorTransform();
                }
            });
        }
        // Scan settings go straight into mScanAttributes on each focus change. Scan times has a
        // lower limit of 1; the others use the limits from VMDefaultParameters.
        mPaintBarTimesEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mScanAttributes.setScanTimes(
                        Util.maxAndMinLimit(mPaintBarTimesEditBox.getText().toString(), VMDefaultParameters.mMaxScanTimes, 1, mPaintBarTimesEditBox));
            }
        });
        mPaintBarAccuracyEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mScanAttributes.setScanAccuracy(
                        Util.maxAndMinLimit(mPaintBarAccuracyEditBox.getText().toString(), VMDefaultParameters.mMaxScanAccuracy, VMDefaultParameters.mMinScanAccuracy, mPaintBarAccuracyEditBox));
            }
        });
        mPaintBarAngleEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mScanAttributes.setScanAngle(
                        Util.maxAndMinLimit(mPaintBarAngleEditBox.getText().toString(), VMDefaultParameters.mMaxScanAngle, 0.0, mPaintBarAngleEditBox));
            }
        });
        mPaintBarErrorEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mScanAttributes.setScanError(
                        Util.maxAndMinLimit(mPaintBarErrorEditBox.getText().toString(), VMDefaultParameters.mMaxScanError, VMDefaultParameters.mMinScanError, mPaintBarErrorEditBox));
            }
        });
        mPaintBarOverScanningEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mScanAttributes.setScanBuffer(
                        Util.maxAndMinLimit(mPaintBarOverScanningEditBox.getText().toString(), VMDefaultParameters.mMaxScanBuffer, 0.0, mPaintBarOverScanningEditBox));
            }
        });
        mPaintBarPowerEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The box holds a percentage and the attribute a fraction, so 75 is stored as
                // 0.75.
                mScanAttributes.setScanPower(
                        Util.maxAndMinLimit(mPaintBarPowerEditBox.getText().toString(), VMDefaultParameters.mMaxScanPower, 0.0, mPaintBarPowerEditBox) * 0.01);
            }
        });
        mPaintBarSpeedEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mScanAttributes.setScanSpeed(
                        Util.maxAndMinLimit(mPaintBarSpeedEditBox.getText().toString(), VMDefaultParameters.mMaxScanSpeed, 0.0, mPaintBarSpeedEditBox) * 0.01);
            }
        });
        mXMotorMovementErrorEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Motor errors stay in fields here and are handed back in onPause.
                mXMotorMovementError =
                        Util.maxAndMinLimit(mXMotorMovementErrorEditBox.getText().toString(), VMDefaultParameters.mMaxXMotorMovementError, VMDefaultParameters.mMinXMotorMovementError, mXMotorMovementErrorEditBox);

            }
        });
        mYMotorMovementErrorEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mYMotorMovementError =
                        Util.maxAndMinLimit(mYMotorMovementErrorEditBox.getText().toString(), VMDefaultParameters.mMaxYMotorMovementError, VMDefaultParameters.mMinYMotorMovementError, mYMotorMovementErrorEditBox);
            }
        });
    }

    /**
     * Attaches the mirror, default-settings and save-as-default button listeners.
     */
    private void setButtonListener() {
        mMirrorBarHorizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press is recorded and the whole history is replayed, so repeated presses
                // compose in order.
                mMirrorTypeList.add(MirrorType.Horizontal);
                setMirrorTransform();
            }
        });
        mMirrorBarVerticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMirrorTypeList.add(MirrorType.Vertical);
                setMirrorTransform();
            }
        });
        mMirrorBarTurnRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMirrorTypeList.add(MirrorType.TurnRight);
                setMirrorTransform();
            }
        });
        mMirrorBarTurnLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMirrorTypeList.add(MirrorType.TurnLeft);
                setMirrorTransform();
            }
        });
        // Restores accuracy, speed, power, buffer, error, angle and both motor errors to their
        // defaults and rewrites their boxes. Scan times and mode are left unchanged.
        mPaintDefaultSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mScanAttributes.setScanAccuracy(VMDefaultParameters.mScanAccuracyDefault);
                mScanAttributes.setScanSpeed(VMDefaultParameters.mScanSpeedDefault);
                mScanAttributes.setScanPower(VMDefaultParameters.mScanPowerDefault);
                mScanAttributes.setScanBuffer(VMDefaultParameters.mScanBufferDefault);
                mScanAttributes.setScanError(VMDefaultParameters.mScanErrorDefault);
                mScanAttributes.setScanAngle(VMDefaultParameters.mScanAngleDefault);
                Log.e("mScanAccuracy", String.valueOf((float) (VMDefaultParameters.mScanAccuracy)));
                Log.e("mScanAccuracy", String.valueOf(VMDefaultParameters.mScanAccuracyDefault));
                Log.e("getScanAccuracy()", String.valueOf(mScanAttributes.getScanAccuracy()));
                mXMotorMovementError = VMDefaultParameters.mXMotorMovementErrorDefault;
                mYMotorMovementError = VMDefaultParameters.mYMotorMovementErrorDefault;
                mPaintBarAccuracyEditBox.setText(Util.decimalPlaces4(VMDefaultParameters.mScanAccuracyDefault));
                mPaintBarAngleEditBox.setText(Util.decimalPlaces2(VMDefaultParameters.mScanAngleDefault));
                mPaintBarErrorEditBox.setText(Util.decimalPlaces2(VMDefaultParameters.mScanErrorDefault));
                mPaintBarOverScanningEditBox.setText(Util.decimalPlaces2(VMDefaultParameters.mScanBufferDefault));
                // The power and speed boxes are written as 100.00 directly rather than from the
                // default fields.
                mPaintBarPowerEditBox.setText(Util.decimalPlaces2(100.0));
                mPaintBarSpeedEditBox.setText(Util.decimalPlaces2(100.0));
                mXMotorMovementErrorEditBox.setText(Util.decimalPlaces2(VMDefaultParameters.mXMotorMovementErrorDefault));
                mYMotorMovementErrorEditBox.setText(Util.decimalPlaces2(VMDefaultParameters.mYMotorMovementErrorDefault));
            }
        });
        // Copies the current scan settings and motor errors into the shared VMDefaultParameters
        // fields and saves them, narrowed to float, in the "lock" preferences file; apply() writes
        // asynchronously.
        mPaintBarSetAsDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VMDefaultParameters.mScanAngle = mScanAttributes.getScanAngle();
                VMDefaultParameters.mScanBuffer = mScanAttributes.getScanBuffer();
                VMDefaultParameters.mScanError = mScanAttributes.getScanError();
                VMDefaultParameters.mScanPower = mScanAttributes.getScanPower();
                VMDefaultParameters.mScanSpeed = mScanAttributes.getScanSpeed();
                VMDefaultParameters.mScanAccuracy = mScanAttributes.getScanAccuracy();
                VMDefaultParameters.mXMotorMovementError = mXMotorMovementError;
                VMDefaultParameters.mYMotorMovementError = mYMotorMovementError;
                SharedPreferences myPreferences =
                        getSharedPreferences("lock", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = myPreferences.edit();
                editor.putFloat("ScanAngle", (float) VMDefaultParameters.mScanAngle);
                editor.putFloat("ScanBuffer", (float) VMDefaultParameters.mScanBuffer);
                editor.putFloat("ScanError", (float) VMDefaultParameters.mScanError);
                editor.putFloat("ScanPower", (float) VMDefaultParameters.mScanPower);
                editor.putFloat("ScanSpeed", (float) VMDefaultParameters.mScanSpeed);
                editor.putFloat("ScanAccuracy", (float) VMDefaultParameters.mScanAccuracy);
                editor.putFloat("XMotorMovementError", (float) VMDefaultParameters.mXMotorMovementError);
                editor.putFloat("YMotorMovementError", (float) VMDefaultParameters.mYMotorMovementError);
                editor.apply();
            }
        });
    }

    /**
     * Appends a vertical flip to the mirror matrix and shifts it back into view. The item's bounds
     * are taken through the item matrix, flipped, and then moved down by their height. Example:
     * (0,0,100,50) flips to (0,-50,100,0) and the 50 px shift returns it to (0,0,100,50).
     */
    private void verticalMirror() {
        RectF tempRectF = new RectF();
        switch (mItemType) {
            case Image:
                mItemBounds.set(new RectF(0, 0, mItemBitmap.getWidth(), mItemBitmap.getHeight()));
                mItemMatrix.mapRect(tempRectF, mItemBounds);
                break;
            default:
                mItemPath.computeBounds(mItemBounds, false);
                mItemMatrix.mapRect(tempRectF, mItemBounds);
                break;
        }
        Matrix mirrorMatrix = new Matrix();
        mirrorMatrix.setValues(new float[]{1, 0, 0, 0, -1, 0, 0, 0, 1});
        mMirrorMatrix.postConcat(mirrorMatrix);
        // The rectangle goes through the whole accumulated mirror matrix, so earlier steps affect
        // how far this step shifts.
        mMirrorMatrix.mapRect(tempRectF);
        mMirrorMatrix.postTranslate(0, tempRectF.height());
    }

    /**
     * Appends a horizontal flip and shifts right by the mapped width. Example: (0,0,100,50) flips
     * to (-100,0,0,50) and moving 100 px right returns it to (0,0,100,50).
     */
    private void horizontalMirror() {
        RectF tempRectF = new RectF();
        switch (mItemType) {
            case Image:
                mItemBounds.set(new RectF(0, 0, mItemBitmap.getWidth(), mItemBitmap.getHeight()));
                mItemMatrix.mapRect(tempRectF, mItemBounds);
                break;
            default:
                mItemPath.computeBounds(mItemBounds, false);
                mItemMatrix.mapRect(tempRectF, mItemBounds);
                break;
        }
        Matrix mirrorMatrix = new Matrix();
        mirrorMatrix.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
        mMirrorMatrix.postConcat(mirrorMatrix);
        mMirrorMatrix.mapRect(tempRectF);
        mMirrorMatrix.postTranslate(tempRectF.width(), 0);
    }

    /**
     * Appends a 90° rotation, which maps (x,y) to (-y,x). Example: (0,0,100,50) becomes
     * (-50,0,0,100), and shifting right by its width of 50 gives (0,0,50,100).
     */
    private void turnRight() {
        RectF tempRectF = new RectF();
        switch (mItemType) {
            case Image:
                mItemBounds.set(new RectF(0, 0, mItemBitmap.getWidth(), mItemBitmap.getHeight()));
                mItemMatrix.mapRect(tempRectF, mItemBounds);
                break;
            default:
                mItemPath.computeBounds(mItemBounds, false);
                mItemMatrix.mapRect(tempRectF, mItemBounds);
                break;
        }
        Matrix mirrorMatrix = new Matrix();
        mirrorMatrix.setRotate(90);
        mMirrorMatrix.postConcat(mirrorMatrix);
        mMirrorMatrix.mapRect(tempRectF);
        mMirrorMatrix.postTranslate(tempRectF.width(), 0);
    }

    /**
     * Appends a 270° rotation, which maps (x,y) to (y,-x). Example: (0,0,100,50) becomes
     * (0,-100,50,0), and shifting down by its height of 100 gives (0,0,50,100).
     */
    private void turnLeft() {
        RectF tempRectF = new RectF();
        switch (mItemType) {
            case Image:
                mItemBounds.set(new RectF(0, 0, mItemBitmap.getWidth(), mItemBitmap.getHeight()));
                mItemMatrix.mapRect(tempRectF, mItemBounds);
                break;
            default:
                mItemPath.computeBounds(mItemBounds, false);
                mItemMatrix.mapRect(tempRectF, mItemBounds);
                break;
        }
        Matrix mirrorMatrix = new Matrix();
        mirrorMatrix.setRotate(270);
        mMirrorMatrix.postConcat(mirrorMatrix);
        mMirrorMatrix.mapRect(tempRectF);
        mMirrorMatrix.postTranslate(0, tempRectF.height());
    }

    /**
     * Rebuilds the mirror matrix from identity by replaying every recorded step in order, since
     * each step's shift depends on the matrix built so far and on the current size. Example: two
     * horizontal flips on a 100 px wide item give x→-x+100 and then x→x, so the result is back to
     * identity.
     */
    private void setMirrorTransform() {
        mMirrorMatrix.reset();
        for (MirrorType type : mMirrorTypeList) {
            switch (type) {
                case Vertical:
                    verticalMirror();
                    break;
                case Horizontal:
                    horizontalMirror();
                    break;
                case TurnLeft:
                    turnLeft();
                    break;
                case TurnRight:
                    turnRight();
                    break;
                default:
                    break;
            }
        }
        // The preview gets the new matrix, then the size boxes are rewritten, because rotations
        // swap width and height.
        mPreviewView.setMirrorMatrix(mMirrorMatrix);
        getItemSizeAndWrite2SizeBarEditBox();
    }

    /**
     * Rebuilds the text outline from the current text, direction, spacing, alignment and the
     * Typeface looked up by font name, then re-measures and shows it. Callers then run
     * setMirrorTransform.
     */
    private void refreshString() {
        mItemPath = Util.string2Path(mItemTexts, mTextDirection, mWordSpacing, mLineSpacing, mTextAlignment,
                mFontList.get(mFontName));
        getItemSizeAndWrite2SizeBarEditBox();
        mPreviewView.setPathContent(mItemPath);
    }

    /**
     * The back button returns result code 101 with an empty bundle. The edited state is not in the
     * intent; onPause writes it to the application object as the activity finishes.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.vm_property_modification_back_button) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            setResult(101, intent);
            finish();
        }
    }

    /**
     * Clears focus on whichever box has it, checked in a fixed order. Losing focus runs that box's
     * focus listener, which commits its value.
     */
    private void cancelTextEditFocus() {
        if (mTextContentInputBox.isFocused()) {
            mTextContentInputBox.clearFocus();
        } else if (mLocationBarXEditBox.isFocused()) {
            mLocationBarXEditBox.clearFocus();
        } else if (mLocationBarYEditBox.isFocused()) {
            mLocationBarYEditBox.clearFocus();
        } else if (mSizeBarWidthEditBox.isFocused()) {
            mSizeBarWidthEditBox.clearFocus();
        } else if (mSizeBarHeightEditBox.isFocused()) {
            mSizeBarHeightEditBox.clearFocus();
        } else if (mCharacterBarWordSpaceEditBox.isFocused()) {
            mCharacterBarWordSpaceEditBox.clearFocus();
        } else if (mCharacterBarLineSpaceEditBox.isFocused()) {
            mCharacterBarLineSpaceEditBox.clearFocus();
        } else if (mPaintBarTimesEditBox.isFocused()) {
            mPaintBarTimesEditBox.clearFocus();
        } else if (mPaintBarAccuracyEditBox.isFocused()) {
            mPaintBarAccuracyEditBox.clearFocus();
        } else if (mPaintBarAngleEditBox.isFocused()) {
            mPaintBarAngleEditBox.clearFocus();
        } else if (mPaintBarErrorEditBox.isFocused()) {
            mPaintBarErrorEditBox.clearFocus();
        } else if (mPaintBarOverScanningEditBox.isFocused()) {
            mPaintBarOverScanningEditBox.clearFocus();
        } else if (mPaintBarPowerEditBox.isFocused()) {
            mPaintBarPowerEditBox.clearFocus();
        } else if (mPaintBarSpeedEditBox.isFocused()) {
            mPaintBarSpeedEditBox.clearFocus();
        } else if (mXMotorMovementErrorEditBox.isFocused()) {
            mXMotorMovementErrorEditBox.clearFocus();
        } else if (mYMotorMovementErrorEditBox.isFocused()) {
            mYMotorMovementErrorEditBox.clearFocus();
        }
    }

    /**
     * On each finger-down, commits the focused box and hides the keyboard when the touch lands
     * outside that box. The event is then passed on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //获取当前获得焦点的View(EditText)
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The focused view is read before focus is cleared, because clearing changes what
            // getCurrentFocus returns.
            View v = getCurrentFocus();
            cancelTextEditFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    //判断是否隐藏软键盘
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Only an EditText can keep the keyboard open. A touch within its window rectangle returns
        // false, and anything else returns true.
        if (v != null && v instanceof EditText) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The comparisons are strict, so a touch exactly on an edge counts as outside.
            // Example: a box with left 20 and width 100 treats x = 120 as outside.
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }

        return false;
    }

    private void hideSoftInput(IBinder token) {
        // A view without a window has a null token, and then nothing is hidden.
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
