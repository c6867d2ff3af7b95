/*
 * Keeps the ordered history of edits and a cursor to the last applied one. append() drops any
 * undone entries after the cursor before adding. undo() runs the entry at the cursor and then
 * steps back; redo() steps forward and then runs that entry. Each entry's own type flip makes the
 * same execute() reverse or reapply it.
 */
package com.rendadex.voidmicrobt.Uodo;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作列表的具体实现类，组合List<IUndo>
 */
public class VMOperateList {
    List<IUndo> mOperateList = new ArrayList<>();
    /**
     * Index of the newest applied entry, where -1 means nothing is left to undo. Entries after it
     * have been undone and form the redo range.
     */
    int mWhichOperate = -1;     //操作指针

    /**
     * 将所添加的操作记录在OperateList的尾部
     *
     * @param operate 操作保存
     */
    public void append(IUndo operate) {
        // Trims the redo range. For example, with size 5 and cursor 2, indexes 3 and 4 are
        // cleared, then the new entry lands at index 3 with the cursor at 3.
        mOperateList.subList(mWhichOperate + 1, mOperateList.size()).clear();
        mWhichOperate++;
        mOperateList.add(operate);
    }

    /**
     * 按操作指针处进行撤销
     */
    public void undo() {
        Log.v("undo", "mOperateList.size() = " + mOperateList.size() + ", mWhichOperate = " + mWhichOperate);
        if (mWhichOperate >= 0) {
            // The model picks the cast, so a model that does not match the object's class throws
            // ClassCastException, and a null model throws NullPointerException.
            switch (mOperateList.get(mWhichOperate).model()) {
                case Add:
                    ((VMAddUndo) mOperateList.get(mWhichOperate)).execute();
                    break;

                case Remove:
                    ((VMRemoveUndo) mOperateList.get(mWhichOperate)).execute();
                    break;

                case Property:
                    ((VMPropertyUndo) mOperateList.get(mWhichOperate)).execute();
                    break;

                case Coordinate:
                    ((VMCoordinateUndo) mOperateList.get(mWhichOperate)).execute();
                    break;
                default:
                    break;
            }
            // The cursor moves only after running, so the next undo targets the previous entry.
            mWhichOperate--;
        }
    }

    /**
     * 按操作指针处进行恢复
     */
    public void redo() {
        // True while an undone entry sits after the cursor. For example, with size 3 and cursor 0,
        // redo runs index 1.
        if (mWhichOperate < mOperateList.size() - 1 || (mWhichOperate == -1 && mOperateList.size() > 0)) {
            mWhichOperate++;
            switch (mOperateList.get(mWhichOperate).model()) {
                case Add:
                    ((VMAddUndo) mOperateList.get(mWhichOperate)).execute();
                    break;

                case Remove:
                    ((VMRemoveUndo) mOperateList.get(mWhichOperate)).execute();
                    break;

                case Property:
                    ((VMPropertyUndo) mOperateList.get(mWhichOperate)).execute();
                    break;

                case Coordinate:
                    ((VMCoordinateUndo) mOperateList.get(mWhichOperate)).execute();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the live list, so changes made through it bypass the cursor.
     */
    public List<IUndo> getOperateList() {
        return mOperateList;
    }
}
