/*
 * Records an item's properties from before an edit and swaps them with the item's current ones on
 * each execute(), so the same object undoes and redoes a property change. Public properties
 * (position, scan attributes, matrix, path, mirror list, motor errors) are swapped for path, image
 * and text items. Image items also restore their bitmap and processing type, and text items
 * restore their text and layout settings. Text fonts are restored by name through the font map
 * given at construction.
 */
package com.rendadex.voidmicrobt.Uodo;

import android.graphics.Typeface;
import android.util.Log;

import com.rendadex.voidmicrobt.Auxiliary.VMImageItemProperty;
import com.rendadex.voidmicrobt.Auxiliary.VMItemPublicProperty;
import com.rendadex.voidmicrobt.Auxiliary.VMTextItemProperty;
import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMImageItem;
import com.rendadex.voidmicrobt.Item.VMPathItem;
import com.rendadex.voidmicrobt.Item.VMTextItem;
import com.rendadex.voidmicrobt.View.IMapView;

import java.util.HashMap;
import java.util.Map;

/**
 * 属性修改操作的具体实现类，继承VMUndo类，组合VMItem类、VMItemPublicProperty类、VMTextItemProperty类、VMImageItemProperty类。
 * 其中VMItemPublicProperty类、VMTextItemProperty类和VMImageItemProperty类用以保存对象修改属性前的数据。
 * mFontList为所使用到的所有字体的集合，类型为Map<String, Typeface>。
 */
public class VMPropertyUndo extends VMUndo {
    private IVMItem mItem;

    /**
     * Snapshot to restore next; after each execute() it is replaced by the state that was just
     * overwritten.
     */
    private VMItemPublicProperty mItemPublicProperty;
    /**
     * Read only when the item is a text item, just as mImageItemProperty is read only for image
     * items.
     */
    private VMTextItemProperty mTextItemProperty;
    private VMImageItemProperty mImageItemProperty;

    /**
     * Maps the font names stored in text snapshots to Typefaces; a name not in the map gives null
     * to setFontName.
     */
    private Map<String, Typeface> mFontList = new HashMap<>();

    public VMPropertyUndo(IMapView view, IVMItem item, VMItemPublicProperty itemPublicProperty, VMImageItemProperty imageItemProperty,
                          VMTextItemProperty textItemProperty, Map<String, Typeface> fontList) {
        super(view);
        mItem = item;
        mItemPublicProperty = itemPublicProperty;
        mTextItemProperty = textItemProperty;
        mImageItemProperty = imageItemProperty;
        // Reads mItemPublicProperty.mMatrix, so a null public snapshot fails here at construction.
        Log.v("VMPropertyUndo", "mItemPublicProperty.M = " + mItemPublicProperty.mMatrix);
        mFontList = fontList;
        setModel(UndoModel.Property);
    }

    @Override
    public void execute() {
        // The type flips first. The swap below is the same in both directions, so the flip only
        // records which direction comes next.
        switch(type()) {
            case Undo: {
                setType(UndoType.Redo);
            }
            break;
            case Redo: {
                setType(UndoType.Undo);
            }
            break;
            default:
                break;
        }
        // Works from a copy made by the copy constructor, since mItemPublicProperty is reassigned
        // at the end of each case.
        VMItemPublicProperty oldPublicProperty = new VMItemPublicProperty(mItemPublicProperty);

        // Each case first captures the item's current state, then writes the old state into it,
        // then keeps the captured state for the next call. Capturing must come first, or the
        // values kept would be the restored ones.
        switch(mItem.getType()) {
            case Path: {
                // Path items swap only their public properties.
                VMItemPublicProperty itemPublicProperty = new VMItemPublicProperty(mItem.getType(), mItem.getCoordinate(),
                        mItem.getScanAttributes(), mItem.getTransform(),
                        ((VMPathItem)mItem).getPath(),
                        mItem.getMirrorList(),
                        mItem.getXMotorMovementError(), mItem.getYMotorMovementError());

                mItem.setCoordinate(oldPublicProperty.mCoordinate);
                mItem.setScanAttributes(oldPublicProperty.mScanAttributes);
                mItem.setTransform(oldPublicProperty.mMatrix);
                mItem.setXMotorMovementError(oldPublicProperty.mXMotorMovementError);
                mItem.setYMotorMovementError(oldPublicProperty.mYMotorMovementError);
                ((VMPathItem)mItem).setPath(oldPublicProperty.mPath);
                mItem.setMirrorList(oldPublicProperty.mMirrorTypeList);

                mItemPublicProperty = itemPublicProperty;
            }
            break;
            case Image: {
                VMItemPublicProperty itemPublicProperty = new VMItemPublicProperty(mItem.getType(), mItem.getCoordinate(),
                        mItem.getScanAttributes(), mItem.getTransform(),
                        ((VMImageItem)mItem).getPath(),
                        mItem.getMirrorList(),
                        mItem.getXMotorMovementError(), mItem.getYMotorMovementError());
                // Captures the current bitmap, file path and processing type before they are
                // overwritten.
                VMImageItemProperty imageItemProperty = new VMImageItemProperty(((VMImageItem) mItem).getBitmap(),
                        ((VMImageItem) mItem).getFilePath(),
                        ((VMImageItem) mItem).getImageProcessingType());
                // The old image snapshot is copied before mImageItemProperty is replaced below.
                VMImageItemProperty oldImageItemProperty = new VMImageItemProperty(mImageItemProperty);
                mItem.setCoordinate(oldPublicProperty.mCoordinate);
                mItem.setScanAttributes(oldPublicProperty.mScanAttributes);
                mItem.setTransform(oldPublicProperty.mMatrix);
                ((VMImageItem)mItem).setPath(oldPublicProperty.mPath);
                mItem.setMirrorList(oldPublicProperty.mMirrorTypeList);
                mItem.setXMotorMovementError(oldPublicProperty.mXMotorMovementError);
                mItem.setYMotorMovementError(oldPublicProperty.mYMotorMovementError);

                ((VMImageItem) mItem).setBitmap(oldImageItemProperty.mBitmap);

                ((VMImageItem) mItem).setImageProcessingType(oldImageItemProperty.mImageProcessingType);
                Log.v("VMPropertyUndo", "mItemPublicProperty.M = " + mItemPublicProperty.mMatrix + ", itemPublicProperty.M = " + itemPublicProperty.mMatrix);

                // The captured current state becomes the snapshot for the next execute().
                mItemPublicProperty = itemPublicProperty;
                mImageItemProperty = imageItemProperty;
            }
            break;
            // Worked case: the stored text is "A" and the item shows "B". Execute sets the item to
            // "A" and stores "B"; the next execute sets "B" again.
            case Text: {
                VMItemPublicProperty itemPublicProperty = new VMItemPublicProperty(mItem.getType(), mItem.getCoordinate(),
                        mItem.getScanAttributes(), mItem.getTransform(),
                        ((VMTextItem)mItem).getPath(),
                        mItem.getMirrorList(),
                        mItem.getXMotorMovementError(), mItem.getYMotorMovementError());
                // The text snapshot records the font only by name; the Typeface is looked up again
                // in mFontList on restore.
                VMTextItemProperty textItemProperty = new VMTextItemProperty(((VMTextItem)mItem).getText(),
                        ((VMTextItem)mItem).getLineSpacing(),
                        ((VMTextItem)mItem).getWordSpacing(),
                        ((VMTextItem)mItem).getTextDirection(),
                        ((VMTextItem)mItem).getTextAlignment(),
                        ((VMTextItem)mItem).getFontName());
                // The old text snapshot is copied before mTextItemProperty is replaced below.
                VMTextItemProperty oldTextItemProperty = new VMTextItemProperty(mTextItemProperty);

                // Public properties, including the path, are restored first. Each text setter that
                // follows calls setTextPath with a path rebuilt from the restored text settings.
                mItem.setCoordinate(oldPublicProperty.mCoordinate);
                mItem.setScanAttributes(oldPublicProperty.mScanAttributes);
                mItem.setTransform(oldPublicProperty.mMatrix);
                ((VMTextItem)mItem).setPath(oldPublicProperty.mPath);
                mItem.setMirrorList(oldPublicProperty.mMirrorTypeList);
                mItem.setXMotorMovementError(oldPublicProperty.mXMotorMovementError);
                mItem.setYMotorMovementError(oldPublicProperty.mYMotorMovementError);

                ((VMTextItem)mItem).setText(oldTextItemProperty.mText);
                ((VMTextItem)mItem).setLineSpacing(oldTextItemProperty.mLineSpacing);
                ((VMTextItem)mItem).setmWordSpacing(oldTextItemProperty.mWordSpacing);
                ((VMTextItem)mItem).setTextDirection(oldTextItemProperty.mTextDirection);
                ((VMTextItem)mItem).setTextAlignment(oldTextItemProperty.mAlignment);
                ((VMTextItem)mItem).setFontName(oldTextItemProperty.mFont, mFontList.get(oldTextItemProperty.mFont));

                Log.v("VMPropertyUndo", "oldPublicProperty.mCoordinate = " + oldPublicProperty.mCoordinate + ", mItem.getCoordinate() = " + mItem.getCoordinate() + ", mItemPublicProperty.mCoordinate = " + mItemPublicProperty.mCoordinate);
                // Both snapshots now hold the state just replaced, ready for the opposite
                // direction.
                mItemPublicProperty = itemPublicProperty;
                mTextItemProperty = textItemProperty;
                Log.v("VMPropertyUndo", "oldPublicProperty.mCoordinate = " + oldPublicProperty.mCoordinate + ", mItem.getCoordinate() = " + mItem.getCoordinate() + ", mItemPublicProperty.mCoordinate = " + mItemPublicProperty.mCoordinate);
            }
            break;
            // Other item types keep their properties, though the type has already flipped above.
            default:
                break;
        }
    }
}
