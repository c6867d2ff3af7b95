/*
 * Base for edit records, holding the edit kind, the next direction and the view the edit acts on.
 * Subclasses set the kind in their constructors and override execute(), whose base version does
 * nothing.
 */
package com.rendadex.voidmicrobt.Uodo;

import com.rendadex.voidmicrobt.View.IMapView;

/**
 * Undo类的具体实现类，实现了IUndo接口，组合了UndoType、UndoModel、IMapView类的变量。
 * 其中UndoType表明该Undo属于Undo或Redo，UndoModel表明Undo属于哪一种操作类型(添加、移动、删除、属性)，
 * IMapView表明该Undo是属于哪一个IMapView的操作记录。
 */
public class VMUndo implements IUndo {
    /**
     * New records start as Undo, so the first execute() reverses the recorded action.
     */
    private UndoType mType = UndoType.Undo;
    /**
     * Null until a subclass calls setModel; VMOperateList switches on it, so each record must set
     * it.
     */
    private UndoModel mModel;
    /**
     * Fixed at construction, with no setter.
     */
    private IMapView mView;

    public VMUndo(IMapView view) {
        mView = view;
    }

    @Override
    public UndoType type() {
        return mType;
    }

    @Override
    public void setType(UndoType type) {
        mType = type;
    }

    @Override
    public UndoModel model(){
        return mModel;
    }

    @Override
    public void setModel(UndoModel model) {
        mModel = model;
    }

    @Override
    public IMapView getView() {
        return mView;
    }

    /**
     * Does nothing, so a record without an override leaves the view unchanged.
     */
    @Override
    public void execute() {

    }
}
