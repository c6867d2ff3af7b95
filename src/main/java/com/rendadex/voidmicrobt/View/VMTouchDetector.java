/*
 * Gesture detector with a pinch span slop and minimum span of 1, long press turned off, and no
 * scroll carrying on after a pinch.
 */
package com.rendadex.voidmicrobt.View;

import android.content.Context;

import cn.forward.androids.TouchGestureDetector;

public class VMTouchDetector extends TouchGestureDetector implements IVMTouchDetector {

    public VMTouchDetector(Context context, IOnTouchGestureListener listener) {
        super(context, listener);
        setScaleSpanSlop(1);
        setScaleMinSpan(1);
        setIsLongpressEnabled(false);
        setIsScrollAfterScaled(false);
    }
}
