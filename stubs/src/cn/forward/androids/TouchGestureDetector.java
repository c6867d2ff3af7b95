package cn.forward.androids;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Stand-in for the androids library's TouchGestureDetector (served by no registry reached here).
 * Taps, double taps and drags come from android.view.GestureDetector; a drag is reported as
 * onScrollBegin once with the event that put the finger down, onScroll with the distance since the last event, and onScrollEnd when the
 * last finger lifts. Pinches come from ScaleGestureDetectorApi27, and no drag is reported while
 * one is in progress, nor after one in the same gesture unless scroll after scale is allowed.
 */
public class TouchGestureDetector {

    /**
     * Only these callbacks exist here; the library's listener also has long-press and fling ones,
     * among others.
     */
    public interface IOnTouchGestureListener extends ScaleGestureDetectorApi27.OnScaleGestureListener {
        boolean onDown(MotionEvent e);

        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        void onScrollBegin(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onScrollEnd(MotionEvent e);
    }

    public static abstract class OnTouchGestureListener implements IOnTouchGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public void onScrollBegin(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onScrollEnd(MotionEvent e) {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetectorApi27 detector) {
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetectorApi27 detector) {
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetectorApi27 detector) {
        }
    }

    private final IOnTouchGestureListener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetectorApi27 mScaleGestureDetector;
    private boolean mIsScrollAfterScaled = true;
    private boolean mIsScrolling;
    private boolean mScaledInGesture;

    public TouchGestureDetector(Context context, IOnTouchGestureListener listener) {
        mListener = listener;
        mScaleGestureDetector = new ScaleGestureDetectorApi27(listener);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return mListener.onDown(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mListener.onDoubleTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleGestureDetector.isInProgress() || (mScaledInGesture && !mIsScrollAfterScaled)) {
                    return false;
                }
                if (!mIsScrolling) {
                    mIsScrolling = true;
                    mListener.onScrollBegin(e1);
                }
                return mListener.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        if (mScaleGestureDetector.isInProgress()) {
            mScaledInGesture = true;
        }
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mIsScrolling) {
                mIsScrolling = false;
                mListener.onScrollEnd(event);
            }
            mScaledInGesture = false;
        }
        return handled;
    }

    public void setScaleSpanSlop(int spanSlop) {
        mScaleGestureDetector.setSpanSlop(spanSlop);
    }

    public void setScaleMinSpan(int minSpan) {
        mScaleGestureDetector.setMinSpan(minSpan);
    }

    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
        // Long presses are never passed to the listener here, so this only changes how
        // GestureDetector treats a held finger.
        mGestureDetector.setIsLongpressEnabled(isLongpressEnabled);
    }

    public void setIsScrollAfterScaled(boolean isScrollAfterScaled) {
        mIsScrollAfterScaled = isScrollAfterScaled;
    }
}
