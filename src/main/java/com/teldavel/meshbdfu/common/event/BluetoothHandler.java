/*
 * Mutable holder for the GATT objects of one Bluetooth connection: the BluetoothGatt, the custom
 * service, its write and notify characteristics, a descriptor, and an int connection status. It
 * has no logic: each setter replaces a reference, and each getter returns the last value set.
 * References stay null and the status stays 0 until a caller sets them.
 */
package com.teldavel.meshbdfu.common.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public class BluetoothHandler {
    /**
     * Holds whatever int code the caller stores, with no range checking.
     */
    private int connectionStatus;
    private BluetoothGatt gatt;
    private BluetoothGattService customGattService;
    /**
     * Kept apart from the notify characteristic, so writes and notifications can use different
     * characteristics.
     */
    private BluetoothGattCharacteristic customWriteCharacteristic;
    private BluetoothGattCharacteristic customNotifyCharacteristic;
    /**
     * Held separately from the characteristics, so a caller must set it itself.
     */
    private BluetoothGattDescriptor bluetoothGattDescriptor;

    public BluetoothGattDescriptor getBluetoothGattDescriptor() {
        return bluetoothGattDescriptor;
    }

    public void setBluetoothGattDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor) {
        this.bluetoothGattDescriptor = bluetoothGattDescriptor;
    }

    public BluetoothGattService getCustomGattService() {
        return customGattService;
    }

    public void setCustomGattService(BluetoothGattService customGattService) {
        this.customGattService = customGattService;
    }

    public BluetoothGattCharacteristic getCustomNotifyCharacteristic() {
        return customNotifyCharacteristic;
    }

    public void setCustomNotifyCharacteristic(BluetoothGattCharacteristic customNotifyCharacteristic) {
        this.customNotifyCharacteristic = customNotifyCharacteristic;
    }

    public BluetoothGattCharacteristic getCustomWriteCharacteristic() {
        return customWriteCharacteristic;
    }

    public void setCustomWriteCharacteristic(BluetoothGattCharacteristic customWriteCharacteristic) {
        this.customWriteCharacteristic = customWriteCharacteristic;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
}
