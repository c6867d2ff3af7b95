/*
 * Contract for a map canvas that owns a list of items and one selected item, holds a drawing
 * transform changed by translate, scale, transform and fitWindow, tracks an operating mode, and
 * sets the map's operable size; VMMapView implements it.
 */
package com.rendadex.voidmicrobt.View;

import android.graphics.Matrix;

import com.rendadex.voidmicrobt.Item.IVMItem;

import java.util.concurrent.CopyOnWriteArrayList;

public interface IMapView {

    /*
    添加一个item
     */
    void addItem(IVMItem item);

    /*
    删除一个item
     */
    void removeItem(IVMItem item);

    /*
    获得当前所有的item
     */
    CopyOnWriteArrayList<IVMItem> getItemList();

    /*
    设置当前选中的item,如果没有就设置为null
     */
    void setSelectedItem(IVMItem doodle);

    /*
    获取当前选择的item
     */
    IVMItem getSelectedItem();

    /*
    获取变化矩阵
     */
    Matrix getTransform();

    /*
    平移
     */
    void translate(float dx, float dy);

    /*
    缩放
     */
    void scale(float scale, float px, float py);

    VMOperatingMode getOperatingMode();

    void setOperatingMode(VMOperatingMode model);

    /*
    设置最大可操作地图大小
     */
    void setMaxMapSize(float maxSizeMMX, float maxSizeMMY);

    void refresh();

    /*
    变换
     */
    void transform(Matrix mMatrix);

    /*
    适应窗口
     */
    void fitWindow();
}
