/*
 * Holds a single Bluetooth LE connection to a device and uses it to write one mode byte to a
 * custom characteristic, then drops the link and reports whether the write succeeded. A client
 * binds, gets the instance through BTLeServiceBinder, sets an NSConnectionView listener and then
 * calls initConnection. After that the GATT callbacks drive a fixed chain: connected,
 * discoverServices, onServicesDiscovered writes PUT_STORAGE or PUT_NORMAL, onCharacteristicWrite
 * records isSuccess and disconnects, and STATE_DISCONNECTED reports to the listener and closes.
 * The fields mBluetoothGatt, type, isSuccess and retryCount carry state between these callbacks.
 * The service runs in the foreground so it can keep working while the connection is open.
 */
package com.teldavel.meshbdfu.NSConnection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.teldavel.meshbdfu.NSConnection.connection.NSConnectionView;
import com.teldavel.meshbdfu.common.constant.NotificationUtils;
import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;

public class NSService extends Service {

    private String TAG = getClass().getSimpleName();
    /**
     * Non-null from the connectGatt call until the final STATE_DISCONNECTED, where it is reset.
     * While it is set, initConnection does not open a second connection.
     */
    private BluetoothGatt mBluetoothGatt;
    private NSConnectionView connectionView;

    /**
     * Set by initConnection and read in onServicesDiscovered. Protocol.NORMAL leads to a
     * PUT_STORAGE write, and any other value leads to PUT_NORMAL.
     */
    private int type = 0;
    /**
     * Cleared at the start of each initConnection, set only in onCharacteristicWrite, and handed
     * to onDisconnected as the outcome of the attempt.
     */
    private boolean isSuccess = false;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Reconnect attempts for the current connection. The limit check `retryCount < 2` allows two
     * reconnects after the first failure, so there are at most three attempts before
     * onDisconnected is called.
     */
    private int retryCount = 0;
    private NotificationUtils mNotificationUtils;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind: ");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind: ");
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationUtils = new NotificationUtils(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Utils.checkIfVersionIsOreoOrAbove()) {
            // The foreground notification uses NOTIFICATION_ID on both branches. START_NOT_STICKY
            // keeps the system from recreating the service after it is killed.
            startForeground(Protocol.NOTIFICATION_ID, mNotificationUtils.getAndroidChannelNotification());
        } else {
            startForeground(Protocol.NOTIFICATION_ID, mNotificationUtils.onForegroundNotification());
        }
        return START_NOT_STICKY;
    }

    /**
     * Call this before initConnection, because every GATT callback calls connectionView without
     * checking it for null.
     */
    public void setConnectionListener(NSConnectionView connectionListener) {
        connectionView = connectionListener;
    }

    /**
     * Returns without telling the listener when the device or its address is null. Otherwise it
     * resets isSuccess and stores type for onServicesDiscovered, then queues the connect.
     */
    public void initConnection(int type, BluetoothDevice device) {
        if (device == null || device.getAddress() == null) {
            return;
        }
        isSuccess = false;
        TextFile.addData(TAG + " onConnectionInitiate: " + device.getAddress());
        Log.e(TAG, "onConnectionInitiate: " + device.getAddress() + "," + type);
        this.type = type;
        Log.e(TAG, "onConnectionInitiate getDevice: " + device);

        // connectGatt runs on the main thread whatever thread called initConnection. The null
        // check also runs there, so a call made while a connection exists only updates type and
        // isSuccess.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt == null) {
                    if (Utils.checkIfVersionIsMarshMallowOrAbove()) {
                        // On API 23 and above the LE transport is requested explicitly.
                        // autoConnect is false, so this is a direct connection attempt.
                        mBluetoothGatt = device.connectGatt(NSService.this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = device.connectGatt(NSService.this, false, mGattCallback);
                    }
                }
            }
        });
    }

    /**
     * Only asks for a disconnect. Closing the connection, resetting mBluetoothGatt and calling
     * onDisconnected happen later, in the STATE_DISCONNECTED callback.
     */
    public void initDisconnection() {
        if (mBluetoothGatt != null) {
            TextFile.addData(TAG + " initDisconnection: ");
            mBluetoothGatt.disconnect();
        }
    }

    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    TextFile.addData(TAG + " onConnectionStateChange: STATE_DISCONNECTED " + gatt.getDevice().getAddress() + ", " + String.valueOf(status));
                    // Retry a limited number of times on transient connection errors
                    if ((status == Protocol.GATT_ERROR || status == Protocol.GATT_CONN_FAIL_ESTABLISH) && retryCount < 2) {

                        Log.e(TAG, "onConnectionStateChange: Reattempt " + gatt.getDevice().getAddress() + ", " + String.valueOf(status));
                        TextFile.addData(TAG + " onConnectionStateChange: Reattempt " + gatt.getDevice().getAddress() + ", " + String.valueOf(status));
                        retryCount++;
                        // Reconnects on the same BluetoothGatt object, so the same callback and
                        // stored field stay in use.
                        mBluetoothGatt.connect();
                    } else {
                        // Clearing the field lets the next initConnection open a fresh connection,
                        // and resetting retryCount gives that device its own retry budget.
                        mBluetoothGatt = null;
                        retryCount = 0;

                        Log.e(TAG, "onConnectionStateChange: STATE_DISCONNECTED " + gatt.getDevice().getAddress() + ", " + String.valueOf(status));
                        // The listener is told before gatt.close(), so it still gets the address
                        // from a live object.
                        connectionView.onDisconnected(isSuccess, status, gatt.getDevice().getAddress());
                        gatt.close();
                    }
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // onConnected fires before service discovery. If discoverServices cannot
                    // start, the disconnect leads to onDisconnected with isSuccess still false.
                    connectionView.onConnected(gatt);

                    TextFile.addData(TAG + " onConnectionStateChange: STATE_CONNECTED " + gatt.getDevice().getAddress() + ", " + status);
                    Log.e(TAG, "onConnectionStateChange: STATE_CONNECTED " + gatt.getDevice().getAddress() + ", " + status);
                    if (!gatt.discoverServices()) {
                        gatt.disconnect();
                    }
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.e(TAG, "onConnectionStateChange: STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.e(TAG, "onConnectionStateChange: STATE_DISCONNECTING");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery and a missing custom service both end in disconnect, which
            // reports onDisconnected with isSuccess false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onServicesDiscovered: ");
                TextFile.addData(TAG + " onServicesDiscovered:  " + gatt.getDevice().getAddress());
                BluetoothGattService mGattServiceCustom = gatt.getService(Protocol.CUSTOM_SERVICE_UUID);
                if (mGattServiceCustom == null) {
                    gatt.disconnect();
                    return;
                }
                characteristic = mGattServiceCustom.getCharacteristic(Protocol.CUSTOM_CHARACTERISTICS_WRITE_UUID);
                // A node in normal mode is put into storage mode, any other into normal mode
                if (type == Protocol.NORMAL) {
                    TextFile.addData(TAG + " onServicesDiscovered PUT_STORAGE:  " + gatt.getDevice().getAddress());
                    characteristic.setValue(new byte[]{Protocol.PUT_STORAGE});
                } else {
                    TextFile.addData(TAG + " onServicesDiscovered PUT_NORMAL:  " + gatt.getDevice().getAddress());
                    characteristic.setValue(new byte[]{Protocol.PUT_NORMAL});
                }
                // The device's answer arrives in onCharacteristicWrite, which decides success and
                // ends the connection.
                gatt.writeCharacteristic(characteristic);
            } else {
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // UUIDs are compared as strings, so a write on any other characteristic is ignored
            // here.
            if (characteristic.getUuid().toString().equals(Protocol.CUSTOM_CHARACTERISTICS_WRITE_UUID.toString())) {
                // Success is set only when the device accepted the write and the value reads back
                // as a mode byte. The link is then dropped deliberately, so the outcome travels in
                // onDisconnected, not here.
                if (isWrite(characteristic)) {
                    isSuccess = status == BluetoothGatt.GATT_SUCCESS;

                    TextFile.addData(TAG + " onCharacteristicWrite: ");
                    gatt.disconnect();
                }
            }
        }
    };

    /**
     * Checks the cached characteristic value: a null characteristic or null value gives false, and
     * otherwise the first byte must be PUT_NORMAL or PUT_STORAGE. For example, a value of
     * {PUT_STORAGE} returns true.
     */
    private boolean isWrite(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return false;
        }
        byte[] data = characteristic.getValue();
        if (data != null) {
            Log.e(TAG, "isWrite: " + data[0]);

            TextFile.addData(TAG + " isWrite: " + data[0]);
            int dfuValue = data[0];
            return (dfuValue == Protocol.PUT_NORMAL || dfuValue == Protocol.PUT_STORAGE);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects any open link when the service is destroyed. The disconnect callback then
        // closes the connection and notifies the listener.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    private final IBinder mBinder = new BTLeServiceBinder();

    /**
     * Returns the service object itself, so clients bound in the same process call its methods
     * directly.
     */
    public class BTLeServiceBinder extends Binder {
        public NSService getService() {
            return NSService.this;
        }
    }

    private BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
