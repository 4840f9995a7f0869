package com.teldavel.meshbdfu.common.event;

import android.bluetooth.BluetoothDevice;

/**
 * The device a scan picked for the running process. deviceType is 1 for DFU, 2 for normal and 3
 * for storage. lastValue is byte 10 of the device's manufacturer data, sent back in the
 * connection-alive frame.
 */
public class ProcessEvents {
    private BluetoothDevice device;
    private int deviceType;
    private byte lastValue;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public byte getLastValue() {
        return lastValue;
    }

    public void setLastValue(byte lastValue) {
        this.lastValue = lastValue;
    }
}
