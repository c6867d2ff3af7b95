/*
 * Records an item's earlier position and swaps it with the current position each time execute()
 * runs, so one object serves both undo and redo of a move.
 */
package com.rendadex.voidmicrobt.Uodo;

import android.graphics.PointF;

import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.View.IMapView;

/**
 * 移动操作的具体实现类，继承VMUndo类，组合VMItem类
 */
public class VMCoordinateUndo extends VMUndo {
    /**
     * Holds the position to restore next; after each execute() it holds the position just
     * replaced.
     */
    private PointF mCoordinate = new PointF(0, 0); //保存移动前的坐标

    private IVMItem mItem;

    public VMCoordinateUndo(IMapView view, IVMItem item, PointF coordinate) {
        super(view);
        setModel(UndoModel.Coordinate);
        // Copied, so later changes to the caller's PointF leave the record alone.
        mCoordinate = new PointF(coordinate.x, coordinate.y);
        mItem = item;
    }

    @Override
    public void execute() {
        // The current position is copied before setCoordinate, because mCoordinate is overwritten
        // with it afterwards. For example, with (0,0) saved and the item at (5,3), the item moves
        // to (0,0) and the record becomes (5,3).
        PointF coordinate = new PointF(mItem.getCoordinate().x, mItem.getCoordinate().y);
        switch (type()) {
            case Undo: {
                mItem.setCoordinate(new PointF(mCoordinate.x, mCoordinate.y));
                mCoordinate.set(coordinate);
                setType(UndoType.Redo);
            }
            break;
            case Redo: {
                // Same swap as Undo; only the next type differs.
                mItem.setCoordinate(new PointF(mCoordinate.x, mCoordinate.y));
                mCoordinate.set(coordinate);
                setType(UndoType.Undo);
            }
            break;
            default:
                break;
        }
    }
}
