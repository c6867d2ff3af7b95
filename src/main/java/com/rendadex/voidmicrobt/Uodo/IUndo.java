/*
 * Contract for one recorded map-view edit: its kind, its next direction, and an execute() that
 * applies it.
 */
package com.rendadex.voidmicrobt.Uodo;

import com.rendadex.voidmicrobt.View.IMapView;

/**
 * Undo类型的接口 函数说明见实现类
 */
public interface IUndo {
    void setModel(UndoModel model);

    void setType(UndoType type);

    UndoType type();

    UndoModel model();

    IMapView getView();

    void execute();
}
