package com.teldavel.meshbdfu.NSConnection.scanner;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * One row of the NS screen: a scanned device with the name it advertised and its last RSSI.
 */
public class ScanDeviceModel {
    private final BluetoothDevice device;
    private String name;
    private int rssi;

    public ScanDeviceModel(ScanResult scanResult) {
        device = scanResult.getDevice();
        name = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        rssi = scanResult.getRssi();
    }

    /**
     * The same device advertises again under the same address.
     */
    public boolean matches(ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
