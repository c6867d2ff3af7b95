/*
 * Carries one text item's string, spacing, direction, alignment and font, with a copy constructor
 * and defaults.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import com.rendadex.voidmicrobt.Item.VMTextAlignment;

public class VMTextItemProperty {
	public String mText = "";
	public int mLineSpacing;
	public int mWordSpacing;
	public boolean mTextDirection;
	public VMTextAlignment mAlignment;
	public String mFont;

	public VMTextItemProperty( String text, int lineSpacing, int wordSpacing,
								 boolean textDirection, VMTextAlignment alignment, String font ){
		mText = text;
		mLineSpacing = lineSpacing;
		mWordSpacing = wordSpacing;
		mTextDirection = textDirection;
		mAlignment = alignment;
		mFont = font;
	}

	/**
	 * The copy shares the same String and enum objects, which are immutable.
	 */
	public VMTextItemProperty( VMTextItemProperty property ){
		this(
				property.mText,
				property.mLineSpacing,
				property.mWordSpacing,
				property.mTextDirection,
				property.mAlignment,
				property.mFont
			);
	}

	/**
	 * These defaults differ from the fallback VMItemPropertyTransfer uses for a null text
	 * property, which is spacing 1 and 1 with direction false.
	 */
	public VMTextItemProperty(){
		this(
				"",
				3,
				5,
				true,
				VMTextAlignment.AlignCenter,
				""
			);
	}
}
