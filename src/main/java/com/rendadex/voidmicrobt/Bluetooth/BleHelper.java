/*
 * Enables notifications from the device's notify characteristic. The steps run in a fixed order:
 * find the service, find the characteristic, set local notification, then write the descriptor.
 * The method returns false at the first step that fails, leaving any earlier steps in place.
 */
package com.rendadex.voidmicrobt.Bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleHelper {

    /**
     * Turns on notifications of the notify characteristic and writes its 0x2902 descriptor. True
     * when the descriptor write was started; onDescriptorWrite reports its end.
     */
    public static boolean enableIndicateNotification(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString(BleConstant.UUID_SERVER));
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BleConstant.UUID_NOTIFY));
        // setCharacteristicNotification only changes what the local stack delivers; the device
        // starts sending only after the descriptor write below.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleConstant.DESCRIPTOR_UUID));
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Returns false when the stack does not start the write, for example while another GATT
        // operation is still pending.
        return gatt.writeDescriptor(descriptor);
    }
}
