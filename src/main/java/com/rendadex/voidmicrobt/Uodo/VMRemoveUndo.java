/*
 * Records that an item was removed from a view; execute() puts it back, and the next call removes
 * it again, alternating.
 */
package com.rendadex.voidmicrobt.Uodo;

import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.View.IMapView;

/**
 * 移除操作的具体实现类，继承VMUndo类，组合VMItem类
 */
public class VMRemoveUndo extends VMUndo {
    IVMItem mItem;

    public VMRemoveUndo(IMapView view, IVMItem item) {
        super(view);
        mItem = item;
        setModel(UndoModel.Remove);
    }

    @Override
    public void execute() {
        // Undo here calls addItem, the reverse of VMAddUndo. Each branch flips the type, so
        // successive calls alternate.
        switch(type()) {
            //undo
            case Undo: {
                getView().addItem(mItem);
                setType(UndoType.Redo);
            }
            break;
            //redo
            case Redo: {
                getView().removeItem(mItem);
                setType(UndoType.Undo);
            }
            break;
            default:
                break;
        }
    }
}
