/*
 * Holds a text item's string and its layout settings (line spacing, word spacing, a direction
 * flag, alignment and font), and keeps its outline path in step with them. Each setter stores its
 * value first and then rebuilds the whole path through Util.string2Path from all the current
 * fields. After any of these calls, the path matches the settings.
 */
package com.rendadex.voidmicrobt.Item;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.rendadex.voidmicrobt.Util.Util;
import com.rendadex.voidmicrobt.View.IMapView;

/**
 * 文字类型图像显示的具体实现类，继承VMPathItem类。
 */
public class VMTextItem extends VMPathItem{
    /**
     * Kept so the path can be rebuilt from it when only a layout setting changes.
     */
    private String mText;
    private int mLineSpacing;
    private int mWordSpacing;
    private boolean mTextDirection;
    private VMTextAlignment mAlignment = VMTextAlignment.AlignCenter;
    /**
     * Only reported back by getFontName; the layout reads mFont instead.
     */
    private String mFontName = "";
    /**
     * Stays null until setFontName supplies one, and is passed to string2Path as is.
     */
    private Typeface mFont = null;

    public VMTextItem(IMapView view, PointF coordinate, String text){
        // The parent gets an empty Path here; the real outline is built at the end of the
        // constructor.
        super(view, coordinate,new Path());
        setType(VMItemType.Text);
        mText = text;
        mLineSpacing = 5;
        mWordSpacing = 10;
        mTextDirection = true;
        // Must come after the defaults above, because stringPath reads every layout field.
        setTextPath(stringPath(text));
    }

    public void setText(String text){
        mText = text;
        setTextPath(stringPath(text));
    }

    public String getText(){
        return mText;
    }

    public int getLineSpacing(){
        return mLineSpacing;
    }

    public void setLineSpacing(int lineSpacing){
        mLineSpacing = lineSpacing;
        setTextPath(stringPath(mText));
    }

    public int getWordSpacing(){
        return mWordSpacing;
    }

    public void setmWordSpacing(int wordSpacing){
        mWordSpacing = wordSpacing;
        setTextPath(stringPath(mText));
    }

    public boolean getTextDirection(){
        return mTextDirection;
    }

    public void setTextDirection(boolean textDirection){
        mTextDirection = textDirection;
        setTextPath(stringPath(mText));
    }

    public VMTextAlignment getTextAlignment(){
        return mAlignment;
    }

    public void setTextAlignment(VMTextAlignment alignment){
        mAlignment = alignment;
        setTextPath(stringPath(mText));
    }

    public String getFontName(){
        return mFontName;
    }

    /**
     * Name and Typeface are stored together. Only the Typeface shapes the path; the name lets
     * VMPropertyUndo find the Typeface again through its font map.
     */
    public void setFontName(String fontName, Typeface font){
        mFontName = fontName;
        mFont = font;
        setTextPath(stringPath(mText));
    }

    /**
     * Builds the outline from the given text plus the current direction, spacing, alignment and
     * font fields.
     */
    private Path stringPath(String text){
        return Util.string2Path(text, mTextDirection, mWordSpacing, mLineSpacing, mAlignment, mFont);
    }


}
