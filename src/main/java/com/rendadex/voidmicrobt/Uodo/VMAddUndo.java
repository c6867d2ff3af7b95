/*
 * Records that an item was added to a view, so it can be taken out again and put back; execute()
 * alternates between the two.
 */
package com.rendadex.voidmicrobt.Uodo;

import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.View.IMapView;

/**
 * 添加操作的具体实现类，继承VMUndo类，组合VMItem类
 */
public class VMAddUndo extends VMUndo {
    IVMItem mItem;

    public VMAddUndo(IMapView view, IVMItem item) {
        super(view);
        mItem = item;
        setModel(UndoModel.Add);
    }

    @Override
    public void execute() {
        // Undo removes the added item and Redo re-adds it. Each branch flips the type, so the next
        // call does the opposite.
        switch (type()) {
            case Undo: {
                getView().removeItem(mItem);
                setType(UndoType.Redo);
            }
            break;
            case Redo: {
                getView().addItem(mItem);
                setType(UndoType.Undo);
            }
            break;
            default:
                break;
        }
    }
}
