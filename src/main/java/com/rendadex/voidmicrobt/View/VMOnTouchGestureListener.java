/*
 * Turns touch gestures on a map view into actions chosen by the view's operating mode. In Select
 * mode a tap picks the first item under the finger, and a drag moves that item or, when the drag
 * starts over no item, translates the map. In Rect, Circle and Doodle modes a drag starts a new
 * path item and rebuilds its shape on every move. A pinch scales the view around the focus it had
 * when it began. Drag state runs from onScrollBegin through onScroll to onScrollEnd, which clears
 * the dragged item, and the selection listener is told of each step.
 */
package com.rendadex.voidmicrobt.View;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import cn.forward.androids.ScaleGestureDetectorApi27;
import cn.forward.androids.TouchGestureDetector;

import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMPathItem;
import com.rendadex.voidmicrobt.Util.Util;

public class VMOnTouchGestureListener extends TouchGestureDetector.OnTouchGestureListener {
    private IMapView mView;

    private float mTouchDownX;
    private float mTouchDownY;

    private float mTouchX;
    private float mTouchY;
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Raw event position where a drawing drag began; the rectangle's corner and the circle's
     * centre stay fixed here.
     */
    private float mDrawTouchDownX;
    private float mDrawTouchDownY;
    /**
     * Doodle stroke in raw event coordinates, extended on each move; the item only ever gets a
     * copy shifted to the origin.
     */
    private Path mDrawPath;

    private float mTouchCentreX;
    private float mTouchCentreY;
    /**
     * Pinch focus at onScaleBegin after Util.pointTransform; onScale scales around this point, not
     * around the moving focus.
     */
    private float mCentreX;
    private float mCentreY;

    private Float mLastFocusX;
    private Float mLastFocusY;

    /**
     * Item being dragged in Select mode; it is null when the drag began over no item, and then the
     * map is translated instead.
     */
    IVMItem mScrollItem;

    ISelectionListener mListener;
    /**
     * pendingScale holds scale factors that are too small to apply yet (see onScale).
     */
    private float pendingScale = 1, pendingX = 0, pendingY = 0;

    public VMOnTouchGestureListener(IMapView view, ISelectionListener listener){
        mView = view;
        mListener = listener;
    }

    /**
     * Callbacks for selection and for the start, steps and end of drags and pinches; the item
     * passed to the scroll callbacks may be null.
     */
    public interface ISelectionListener{
        void onSelectedItem(IMapView view, IVMItem item, boolean beSelected);
        void ScrollBegin(IVMItem item);
        void Scroll(IVMItem item);
        void ScrollEnd(IVMItem item);
        void ScaleBegin(IMapView view);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mTouchX = mTouchDownX = e.getX();
        mTouchY = mTouchDownY = e.getY();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        VMOperatingMode mode = mView.getOperatingMode();
        switch (mode){
            // Items are tested with the raw event position, and the first hit in list order wins;
            // a tap on empty space reports a deselection with a null item.
            case Select:
                for (IVMItem item:mView.getItemList()) {
                    if (item.contains(e.getX(), e.getY())){
                        mListener.onSelectedItem(mView, item, true);
                        return true;
                    }
                }
                mListener.onSelectedItem(mView, null, false);
                break;
            case Rect:
                break;
            case Circle:
                break;
            case Doodle:
                break;
        }


        // Reached on a miss or in a non-Select mode, so true is returned only when an item was
        // hit.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.v("MotionEvent", "onDoubleTap");
        return true;
    }

    @Override
    public void onScrollBegin(MotionEvent e) {
        VMOperatingMode mode = mView.getOperatingMode();


        // Touch positions are stored after Util.pointTransform with the view's transform, so dx
        // and dy in onScroll are measured in that space.
        PointF point = Util.pointTransform(new PointF(e.getX(),e.getY()), mView.getTransform());
        mLastTouchX = mTouchDownX = mTouchX = point.x;
        mLastTouchY = mTouchDownY = mTouchY = point.y;
        switch (mode){
            case Select:
                for (IVMItem item:mView.getItemList()) {
                    // Hit testing uses raw coordinates; if no item contains the point, mScrollItem
                    // stays null, as it starts out and as onScrollEnd leaves it.
                    if (item.contains(e.getX(), e.getY())){
                        mScrollItem = item;
                        break;
                    }
                }
                mListener.ScrollBegin(mScrollItem);
                break;
            case Rect:
            case Circle:
            case Doodle:

                // Each drawing drag adds a new, empty path item at (0, 0) with Edge scanning and
                // selects it; onScroll then reshapes it through getSelectedItem.
                mDrawTouchDownX = e.getX();
                mDrawTouchDownY = e.getY();
                mDrawPath = new Path();
                mDrawPath.moveTo(mDrawTouchDownX, mDrawTouchDownY);
                VMPathItem item = new VMPathItem(mView, new PointF(0, 0), new Path());
                item.setItemScanningType(VMItemScanningType.Edge);
                mView.setSelectedItem(item);
                mView.addItem(item);
                break;
            case Position:
                break;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {


        PointF point = Util.pointTransform(new PointF(e2.getX(),e2.getY()), mView.getTransform());
        mTouchX = point.x;
        mTouchY = point.y;

        // dx and dy are the movement since the previous Select-mode step; the last position is
        // updated only in that mode.
        float dx = mTouchX - mLastTouchX;
        float dy = mTouchY - mLastTouchY;

        VMOperatingMode mode = mView.getOperatingMode();

        switch (mode) {
            case Select:
                if (mScrollItem != null) {
                    PointF coordinate = mScrollItem.getCoordinate();
                    // The item moves by the negated distanceX and distanceY rather than by dx and
                    // dy, so it follows the raw event movement.
                    coordinate.set(mScrollItem.getCoordinate().x - distanceX, mScrollItem.getCoordinate().y - distanceY);
                    mScrollItem.setCoordinate(coordinate);
                }else {
                    mView.translate(dx, dy);
                }
                mListener.Scroll(mScrollItem);
                mLastTouchX = mTouchX;
                mLastTouchY = mTouchY;
                break;
            case Rect:
                // The cast further down relies on the selected item being the VMPathItem created
                // in onScrollBegin.
                IVMItem rectItem = mView.getSelectedItem();

                // Min and max give the same rectangle whichever way the finger moves. For example,
                // a drag from (100, 50) to (40, 90) gives left 40, top 50, right 100 and bottom
                // 90.
                float lefttop_y = Math.min(mDrawTouchDownY, e2.getY());
                float lefttop_x = Math.min(mDrawTouchDownX, e2.getX());
                float rightbottom_x = Math.max(mDrawTouchDownX, e2.getX());
                float rightbottom_y = Math.max(mDrawTouchDownY, e2.getY());

                Path rectPath = new Path();
                rectPath.addRect(lefttop_x, lefttop_y, rightbottom_x, rightbottom_y, Path.Direction.CCW);
                Matrix matrix = new Matrix();
                // The path is shifted so its corner sits at the origin and the item coordinate
                // carries the position: here a 60 x 40 rectangle placed at (40, 50).
                matrix.postTranslate(-lefttop_x, -lefttop_y);
                rectPath.transform(matrix);
                rectItem.setCoordinate(new PointF(lefttop_x, lefttop_y));
                ((VMPathItem)rectItem).setPath(rectPath);
                break;

            case Circle:
                IVMItem selectedItem = mView.getSelectedItem();

                // The radius is the larger of the two axis distances from the down point, which
                // stays the centre. For example, down at (100, 100) and now at (130, 80) give
                // radius 30, a corner at (70, 70) and a path circle centred at (30, 30).
                float radius = Math.max(Math.abs(mDrawTouchDownY - e2.getY()), Math.abs(mDrawTouchDownX - e2.getX()));

                float lefttop_yc = mDrawTouchDownY - radius;
                float lefttop_xc = mDrawTouchDownX - radius;

                Path circlePath = new Path();
                circlePath.addCircle(mDrawTouchDownX, mDrawTouchDownY, radius, Path.Direction.CCW);
                Matrix circlematrix = new Matrix();
                circlematrix.postTranslate(-lefttop_xc, -lefttop_yc);
                circlePath.transform(circlematrix);
                selectedItem.setCoordinate(new PointF(lefttop_xc, lefttop_yc));
                ((VMPathItem)selectedItem).setPath(circlePath);
                break;

            case Doodle:
                IVMItem doodleItem = mView.getSelectedItem();
                // The stroke keeps growing in raw coordinates; a copy is measured with exact
                // bounds and shifted so its top-left is at the origin, which leaves mDrawPath
                // ready for the next segment.
                mDrawPath.lineTo(e2.getX(), e2.getY());

                Path tmpPath = new Path();
                tmpPath.addPath(mDrawPath);
                RectF r = new RectF();
                tmpPath.computeBounds(r, true);
                float dlefttop_y = r.top;
                float dlefttop_x = r.left;
                Matrix dlmatrix = new Matrix();
                dlmatrix.postTranslate(-dlefttop_x, -dlefttop_y);
                tmpPath.transform(dlmatrix);
                doodleItem.setCoordinate(new PointF(dlefttop_x, dlefttop_y));
                ((VMPathItem)doodleItem).setPath(tmpPath);
                break;
        }
        return true;
    }

    @Override
    public void onScrollEnd(MotionEvent e) {
        // The listener is told before the item is cleared; clearing matters because the next drag
        // only sets the item when it hits one.
        mListener.ScrollEnd(mScrollItem);
        if (mScrollItem != null){

            mScrollItem = null;

        }

    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetectorApi27 detector) {

        // mLastFocusX and mLastFocusY are cleared at the start of each pinch and set again by
        // onScale.
        mLastFocusX = null;
        mLastFocusY = null;

        // The focus is fixed here for the whole pinch.
        PointF centrePoint = Util.pointTransform(new PointF(detector.getFocusX(), detector.getFocusY()), mView.getTransform());

        mCentreX = centrePoint.x;
        mCentreY = centrePoint.y;

        mListener.ScaleBegin(mView);

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetectorApi27 detector) {

        // The current focus is recorded, but scaling uses the centre saved in onScaleBegin.
        PointF centrePoint = Util.pointTransform(new PointF(detector.getFocusX(), detector.getFocusY()), mView.getTransform());

        mTouchCentreX = centrePoint.x;
        mTouchCentreY = centrePoint.y;


        // Factors are accumulated until together they are more than 0.5% from 1, then applied at
        // once. For example, pending 0.998 and factor 1.01 scale by 1.00798 and reset pending to
        // 1. onScaleBegin does not reset pending, so a remainder carries into the next pinch.
        if (Math.abs(1 - pendingScale * detector.getScaleFactor()) > 0.005f) {
            float tmpScale = 1 * pendingScale* detector.getScaleFactor();
            mView.scale(tmpScale, mCentreX, mCentreY);
            pendingScale = 1;
        }else {
            // 变化过小时先累积，下次一起缩放
            pendingScale *= detector.getScaleFactor();
        }
        mLastFocusX = mTouchCentreX;
        mLastFocusY = mTouchCentreY;

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetectorApi27 detector) {
    }
}
