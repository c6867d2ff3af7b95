package com.rendadex.voidmicrobt.Uodo;

/**
 * Undo模型(操作)的枚举类型
 */
public enum UndoModel {
    /**
     * VMOperateList casts each entry to the class that matches this value, so the two must agree.
     */
    Add,        //添加
    Remove,     //删除
    Property,   //顶层自身的属性
    Coordinate  //坐标
}
