/*
 * Wraps one Bluetooth LE link to a device, with the GATT callback driving setup as a fixed chain:
 * connect, ask for a 500-byte MTU, discover services, enable notifications, then fire
 * connectionEndCallback. Both sendData overloads allow one write in flight, and while mIsSending
 * or mWaitingToSend is set, bytes collect in a shared queue. onCharacteristicWrite sends that
 * queue as one packet after a successful write, and after a failed write it resends the last
 * packet until the failure limit is reached. Incoming notifications are decoded as UTF-8 and
 * passed to an overridable hook. A map keyed by address holds devices found during discovery.
 */
package com.rendadex.voidmicrobt.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Subclasses supply app behaviour by overriding the empty hooks at the end, which the GATT
 * callback invokes.
 */
public class BlueToothController {

    /**
     * Filled by deviceMapAppend and emptied by each searchDevice call; a repeated address replaces
     * the earlier device.
     */
    private Map<String, BluetoothDevice> mDeviceMap = new HashMap<String, BluetoothDevice>();
    /**
     * Null whenever no link is open; both sendData overloads then drop their data, neither writing
     * nor queueing it.
     */
    public BluetoothGatt bluetoothGatt = null;
    public BluetoothDevice mConnectedBluetoothDevice = null;
    /**
     * While true, both sendData overloads queue instead of writing; a notification containing "ok"
     * sets it back to false.
     */
    public boolean mWaitingToSend = false;
    /**
     * True from the moment a write is handed to the stack until its onCharacteristicWrite
     * callback, or cleared at once if the stack refuses the write.
     */
    public volatile boolean mIsSending = false;
    public boolean isActiveConnection = false;
    /**
     * Counts consecutive failed writes and is compared against
     * VMDefaultParameters.MaxBTWriteFailures before each resend.
     */
    int mWriteFailures = 0;
    /**
     * Boxed bytes from calls made while busy, concatenated with no separator; queued "G1" and "X"
     * later go out as one three-byte packet "G1X".
     */
    ArrayList<Byte> mMessagesWaitingToBeSent=new ArrayList<>();
    /**
     * The packet most recently passed to a sendData overload, resent by onCharacteristicWrite
     * after a failed write.
     */
    byte[] mLastData;
    //扫描
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Only logs each scan result; nothing is added to mDeviceMap here.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d("onLeScan", "device.getName()");
        }
    };
    public BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e("bluetoothGattCallback", "onConnectionStateChange 连接成功");
                // Service discovery waits for onMtuChanged, so nothing else is set up until the
                // MTU request answers.
                gatt.requestMtu(500);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.e("bluetoothGattCallback", "onConnectionStateChange 连接中......");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("bluetoothGattCallback", "onConnectionStateChange 连接断开");
                // Closing and dropping the link makes later sendData calls drop their data;
                // connectionEndCallback then fires for the disconnect as well.
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                connectionEndCallback();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.e("bluetoothGattCallback", "onConnectionStateChange 连接断开中......");
            }

        }

        // Status is not checked, so discovery runs whether or not the larger MTU was granted.
        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            //MTU扩大后，找服务：
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When BleHelper.enableIndicateNotification returns false the link is dropped, which
            // leads to the disconnected branch above.
            if (!BleHelper.enableIndicateNotification(gatt)) {
                Log.e("onServicesDiscovered", "开启通知属性异常 ");
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the client configuration descriptor counts. Its successful write is the last
            // setup step, so connectionEndCallback here marks the link ready. A failed write only
            // logs and leaves the link open without the callback.
            if (BleConstant.DESCRIPTOR_UUID.equals(descriptor.getUuid().toString().toLowerCase())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("onDescriptorWrite", "通知开启成功");
                    // readPhy exists only from Android 8.0, so older releases skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        gatt.readPhy();//通知开启后访问
                    }
                    connectionEndCallback();
                } else {
                    Log.e("onDescriptorWrite", "通知开启失败");
                }
            }

        }
        //写入蓝牙
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String sCharacteristic = ByteUtils.bytesToHexString(characteristic.getValue());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The flush holds the controller, so sendData cannot queue between copy and clear.
                synchronized (BlueToothController.this) {
                    mIsSending=false;
                    mWriteFailures=0;
                    // Queued bytes are copied into one array and passed to sendData(byte[]).
                    // Because mIsSending was just cleared, that call writes rather than queues,
                    // unless mWaitingToSend is set.
                    if(!mMessagesWaitingToBeSent.isEmpty()){
                        Log.d("onCharacteristicWrite", "发送被阻塞的信息!");
                        byte[] data=new byte[mMessagesWaitingToBeSent.size()];
                        for(int i=0;i<mMessagesWaitingToBeSent.size();i++)
                            data[i]=mMessagesWaitingToBeSent.get(i);
                        sendData(data);
                        mMessagesWaitingToBeSent.clear();
                    }
                }
            } else {
                Log.d("onCharacteristicWrite", "写入失败: " + sCharacteristic);
                // After four consecutive failures, mLastData is no longer passed back to sendData.
                // The counter resets only on a successful write. mIsSending is cleared first, under
                // the controller, so the failed write goes out again at once, ahead of the queue.
                synchronized (BlueToothController.this) {
                    mIsSending = false;
                    // The test reads the count before incrementing, so with a limit of N the
                    // packet is resent up to N times in a row. After that the data is dropped and
                    // mIsSending stays false.
                    if (mWriteFailures++ < VMDefaultParameters.MaxBTWriteFailures)
                        sendData(mLastData);
                }
            }
        }
        //读取蓝牙设备发来的数据
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any chunk containing "ok", even inside a longer reply, clears mWaitingToSend. Queued
            // bytes are not sent here; they wait for the next successful write.
            String chars=new String(characteristic.getValue(),StandardCharsets.UTF_8);
            if(chars.contains("ok"))
                mWaitingToSend=false;
            onBTControllerCharacteristicChanged(chars);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String sCharacteristic = ByteUtils.bytesToHexString(characteristic.getValue());
        }


    };
    private BluetoothAdapter mAdapter;

    public BlueToothController() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and isSupportBlueTooth
        // reports that case.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns true whenever an adapter exists, even if it is switched off. In that case it calls
     * enableBT, which does nothing in this class.
     */
    public boolean isSupportBlueTooth() {
        if (mAdapter != null) {
            if (!mAdapter.isEnabled())
                enableBT();
            return true;
        } else {
            Log.v("BlueTooth", "不支持蓝牙");
            return false;
        }
    }

//写入数据，异步
    public synchronized void sendData(String msg) {
        // While busy, the string's bytes in the platform default charset join the queue and go out
        // later together with anything else queued.
        if (mIsSending || mWaitingToSend) {
            if (bluetoothGatt != null) {
               byte[] data=msg.getBytes();
               for(byte b:data){
                   mMessagesWaitingToBeSent.add(b);
               }
            }
        } else if (bluetoothGatt != null) {
            // Only the data actually written is recorded, as that is what a failure resends.
            mLastData = msg.getBytes();//记录最后一次发送的数据，发送失败的话则重新发送
            // Service and characteristic are looked up on every call. If either is missing, the
            // data is dropped before mIsSending is set, so later calls are not blocked.
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(BleConstant.UUID_SERVER));
            if (service == null) {
                Log.i("sendData", "服务器未找到");
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BleConstant.UUID_CHAR_WRITE));
            if (characteristic == null) {
                Log.i("sendData", "特性未找到");
                return;
            }
            Log.e("sendData", "characteristic.getProperties() = " + characteristic.getProperties());
            mIsSending = true;
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            // Writes without response are used, so the only flow control is mIsSending and the
            // "ok" check in onCharacteristicChanged.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            characteristic.setValue(msg.getBytes());

            boolean isOK = bluetoothGatt.writeCharacteristic(characteristic);
            // A write the stack refuses gets no callback, so nothing else would clear the flag.
            if (!isOK) mIsSending = false;
            Log.d("sendData", (isOK == true ? "发送数据成功: " : "发送数据失败: ") + msg);
        }
    }

    /**
     * Byte-array form of sendData(String), also used by the write callback to send the queue and
     * to resend mLastData.
     */
    public synchronized void sendData(byte[] data) {
        if (mIsSending || mWaitingToSend) {
            if (bluetoothGatt != null) {
                for(byte b:data){
                    mMessagesWaitingToBeSent.add(b);
                }
            }
        } else if (bluetoothGatt != null) {
            // The caller's array is stored as is, so later changes to it alter what a failed write
            // resends.
            mLastData = data;
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(BleConstant.UUID_SERVER));
            if (service == null) {
                Log.i("sendData", "服务器未找到");
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BleConstant.UUID_CHAR_WRITE));
            if (characteristic == null) {
                Log.i("sendData", "特性未找到");
                return;
            }
            mIsSending = true;
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            characteristic.setValue(data);
            boolean isOK = bluetoothGatt.writeCharacteristic(characteristic);
            if (!isOK) mIsSending = false;
            Log.d("sendData", (isOK == true ? "发送数据成功: " : "发送数据失败: ") + new String(data, StandardCharsets.UTF_8));
        }
    }


    /**
     * Starts an asynchronous read of the same characteristic that sendData writes; the value
     * arrives in onCharacteristicRead.
     */
    public void readData() {
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(BleConstant.UUID_SERVER));
        if (service == null) {
            Log.i("sendData", "服务器未找到");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BleConstant.UUID_CHAR_READ));
        if (characteristic == null) {
            Log.i("sendData", "特性未找到");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Toggles discovery: a running scan is cancelled and false is returned; otherwise the result
     * of startDiscovery is returned. The device map is cleared in both cases.
     */
    public boolean searchDevice() {
        if (mAdapter == null) {
            Log.e("searchDevice", "mAdapter == null");
        }
        mDeviceMap.clear();
        if (mAdapter.isDiscovering()) {
            Log.v("findDevice", "isDiscovering()");
            mAdapter.cancelDiscovery(); //取消搜索
            return false;
        } else {
            Log.v("findDevice", "startDiscovery()");
            return mAdapter.startDiscovery();
        }
    }

    /**
     * Returns true only when a scan was running and has been asked to stop.
     */
    public boolean cancelSearch() {
        if (mAdapter.isDiscovering()) {
            Log.v("findDevice", "isDiscovering()");
            mAdapter.cancelDiscovery(); //取消搜索
            return true;
        } else {
            return false;
        }
    }

    public void deviceMapAppend(String address, BluetoothDevice device) {
        mDeviceMap.put(address, device);
    }

    /**
     * Returns null for an address that deviceMapAppend never stored or that a later search
     * cleared.
     */
    public BluetoothDevice getDevice(String address) {
        return mDeviceMap.get(address);
    }

    public void disconnect() {
        // With no open link this does nothing, so a second call has no effect.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            // close() ends the callbacks, so the closed link is let go here as well.
            bluetoothGatt = null;
        }
    }

    public void enableBT() {
    }

    //连接断开或通知开启成功后的回调，由子类覆盖
    public void connectionEndCallback(){

    };

    /**
     * Receives every decoded notification, including the "ok" replies that clear mWaitingToSend.
     */
    public void onBTControllerCharacteristicChanged(String message){

    }

    public void dataSendingFailedCallback(){

    }
}
