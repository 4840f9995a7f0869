/*
 * Receives scanner feedback: Bluetooth or location state, and each non-empty batch of found
 * devices.
 */
package com.teldavel.meshbdfu.NSConnection.scanner;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public interface NSScannerView {
    void onBluetoothOn();
    void onBluetoothOff();
    void onLocationOn();
    void onLocationOff();
    void onDeviceFound(final List<ScanResult> result);
}
