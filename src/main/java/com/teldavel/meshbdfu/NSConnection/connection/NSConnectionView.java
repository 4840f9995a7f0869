/*
 * Callback pair NSService uses to report link up and final outcome.
 */
package com.teldavel.meshbdfu.NSConnection.connection;

import android.bluetooth.BluetoothGatt;

public interface NSConnectionView {
    void onConnected(BluetoothGatt gatt);
    void onDisconnected(boolean isSuccess,int status,String address);
}
