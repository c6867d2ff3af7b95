package com.rendadex.voidmicrobt.Uodo;

/**
 * Undo类型的枚举类型
 */
public enum UndoType {
    /**
     * Gives the direction the next execute() applies; each call flips it.
     */
    Undo,   //撤销
    Redo    //恢复
}
