/*
 * UUID strings for the device's GATT service, its write, read and notify characteristics, and the
 * standard client characteristic configuration descriptor used to switch notifications on.
 */
package com.rendadex.voidmicrobt.Bluetooth;

/**
 * 存放和蓝牙相关通信的常量
 */
public class BleConstant {

    public final static String UUID_SERVER = "00000001-8c26-476f-89a7-a108033a69c7";
    public final static String UUID_CHAR_WRITE = "0000000b-8c26-476f-89a7-a108033a69c7";
    /**
     * Same characteristic as UUID_CHAR_WRITE.
     */
    public final static String UUID_CHAR_READ = "0000000b-8c26-476f-89a7-a108033a69c7";
    public final static String UUID_NOTIFY = "0000000a-8c26-476f-89a7-a108033a69c7";
    public final static String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
}
