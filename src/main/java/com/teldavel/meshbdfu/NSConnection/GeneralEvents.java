/*
 * Lists the Bluetooth and location on/off callbacks a listener receives.
 */
package com.teldavel.meshbdfu.NSConnection;

public interface GeneralEvents {

    void onBluetoothOff();

    void onBluetoothOn();

    void onLocationOn();

    void onLocationOff();

}
