package cn.forward.androids;

import android.view.MotionEvent;

/**
 * Stand-in for the androids library's ScaleGestureDetectorApi27 (served by no registry reached
 * here): detects a pinch of two or more fingers from MotionEvents. The span is the spread of the
 * fingers about their focus; a pinch begins once the span has moved more than the span slop from
 * where the fingers were put down, with at least the minimum span.
 */
public class ScaleGestureDetectorApi27 {

    public interface OnScaleGestureListener {
        boolean onScaleBegin(ScaleGestureDetectorApi27 detector);

        boolean onScale(ScaleGestureDetectorApi27 detector);

        void onScaleEnd(ScaleGestureDetectorApi27 detector);
    }

    private final OnScaleGestureListener mListener;
    private float mSpanSlop = 16;
    private float mMinSpan = 16;
    private boolean mInProgress;
    private float mFocusX, mFocusY;
    private float mInitialSpan, mPrevSpan, mCurrSpan;

    public ScaleGestureDetectorApi27(OnScaleGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        int skipIndex = pointerUp ? event.getActionIndex() : -1;
        int count = event.getPointerCount();
        int fingers = pointerUp ? count - 1 : count;

        float sumX = 0, sumY = 0;
        for (int i = 0; i < count; i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
            }
        }
        mFocusX = sumX / fingers;
        mFocusY = sumY / fingers;
        float devX = 0, devY = 0;
        for (int i = 0; i < count; i++) {
            if (i != skipIndex) {
                devX += Math.abs(event.getX(i) - mFocusX);
                devY += Math.abs(event.getY(i) - mFocusY);
            }
        }
        float span = (float) Math.hypot(devX / fingers * 2, devY / fingers * 2);

        boolean ends = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_DOWN || pointerUp;
        // A pinch ends here only on these actions, not when its span falls below the minimum span,
        // as Android's ScaleGestureDetector ends it.
        if (ends && mInProgress) {
            mListener.onScaleEnd(this);
            mInProgress = false;
        }
        if (ends || action == MotionEvent.ACTION_POINTER_DOWN) {
            mInitialSpan = mPrevSpan = mCurrSpan = span;
            return true;
        }
        if (action != MotionEvent.ACTION_MOVE || fingers < 2) {
            return true;
        }
        mCurrSpan = span;
        if (!mInProgress) {
            if (span >= mMinSpan && Math.abs(span - mInitialSpan) > mSpanSlop) {
                mPrevSpan = span;
                mInProgress = mListener.onScaleBegin(this);
            }
        } else if (mListener.onScale(this)) {
            mPrevSpan = mCurrSpan;
        }
        return true;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public float getScaleFactor() {
        return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1;
    }

    public void setSpanSlop(int spanSlop) {
        mSpanSlop = spanSlop;
    }

    public void setMinSpan(int minSpan) {
        mMinSpan = minSpan;
    }
}
