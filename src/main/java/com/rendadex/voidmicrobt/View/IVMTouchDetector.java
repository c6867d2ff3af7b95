/*
 * Receives touch events; returns true when it consumed the event.
 */
package com.rendadex.voidmicrobt.View;

import android.view.MotionEvent;

public interface IVMTouchDetector {

    boolean onTouchEvent(MotionEvent event);
}
