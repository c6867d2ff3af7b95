/*
 * Enumerates signal kinds as bare constants with no fields or methods, so only their names and
 * declared order tell them apart, and each ordinal follows the listed order.
 */
package com.rendadex.voidmicrobt.Bluetooth;

public enum  SendSignalType {
    /**
     * 测试
     */
    Test,
    /**
     * 发送打印数据
     */
    PrintData,
    /**
     * Enum names are case-sensitive, so Init and INIT further down are distinct constants with
     * different ordinals.
     */
    PaintPause,
    PaintStop,
    DataSendingCompleted,
    /**
     * 发送定位数据
     */
    Location,
    /**
     * 初始化
     */
    Init,
    /**
     * 初始化时的控制
     */
    Init2,
    /**
     * 打印停止后初始位置（电机零点）
     */
    PaintStopAndI,
    /**
     * 发送初始点位置
     */
    SENDI,
    /**
     * 发送终点位置
     */
    SENDH,
    /**
     * 发送选择点
     */
    SENDX,
    /**
     * 发送打印图片数据
     */
    PAINTIMAGE, PAINTCONTINUE,
    /**
     * 强度设置
     */
    STRENGTH,
    /**
     * 速度
     */
    SPEED,
    /**
     * 初始化
     */
    INIT,
    /**
     * 图像大小
     */
    IMAGESIZE,
    /**
     * 发送WIFI帐号密码
     */
    WIFI,
    /**
     * 接收到的错误
     */
    SENDERR,
    /**
     * 设置起点（一打印则电机零点）
     */
    STARTPOINT,
    /**
     * 设置起点开始
     */
    STARTPOINTSTART,

    CENTRELOCATION,
    TOPLOCATION,
    BOTTOMLOCATION,
    LEFTLOCATION,
    RIGHYLOCATION,
    STARTPOINTMOVE,
    POINTNUM,
    CANDELAFREE,
    FINDSPEED,
    PositionLight
}
