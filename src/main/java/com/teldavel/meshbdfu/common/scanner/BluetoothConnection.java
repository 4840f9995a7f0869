package com.teldavel.meshbdfu.common.scanner;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;
import com.teldavel.meshbdfu.common.event.BluetoothHandler;
import com.teldavel.meshbdfu.ui.Service.ProcessService;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>
 * it is implementation of {@link BluetoothGattCallback } that reports the connection state of the respective bluetooth module through a sticky {@link BluetoothHandler} event
 */
public class BluetoothConnection extends BluetoothGattCallback {

    private String TAG = this.getClass().getSimpleName();
    private ProcessService processService;
    private BluetoothHandler bluetoothHandler;


    /**
     * The one handler is shared by every callback below. Each callback changes its fields and
     * posts it again, so a subscriber sees the fields as the latest callback left them.
     */
    public BluetoothConnection(ProcessService processService, BluetoothHandler bluetoothHandler) {
        this.processService = processService;
        this.bluetoothHandler = bluetoothHandler;
    }

    /**
     * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
     *
     * @param gatt     GATT client
     * @param status   Status of the connect or disconnect operation.
     *                 {@link android.bluetooth.BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
     * @param newState Returns the new connection state. Can be one of
     *                 {@link android.bluetooth.BluetoothProfile#STATE_DISCONNECTED} or
     *                 {@link android.bluetooth.BluetoothProfile#STATE_CONNECTED}
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        TextFile.addData(TAG + " onConnectionStateChange: status: " + status + "\nnewState: " + newState);
        Log.e(TAG, "onConnectionStateChange: status: " + status + "\nnewState: " + newState);
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.e(TAG, "onConnectionStateChange STATE_CONNECTED: ");
                TextFile.addData(TAG + " STATE_CONNECTED: " + gatt.getDevice().getAddress());
                // The gatt is stored before posting so subscribers of the sticky event can use it
                // at once.
                bluetoothHandler.setGatt(gatt);
                bluetoothHandler.setConnectionStatus(Protocol.DEVICE_CONNECTED);
                // EventBus keeps only the last sticky event per type. A late subscriber sees only
                // the newest connection status, not the earlier ones.
                EventBus.getDefault().postSticky(bluetoothHandler);
                break;
            // BluetoothGatt implements BluetoothProfile, so this is the same constant as
            // BluetoothProfile.STATE_DISCONNECTED. Other states and the status value only reach
            // the log.
            case BluetoothGatt.STATE_DISCONNECTED:
                TextFile.addData(TAG + " STATE_DISCONNECTED: " + gatt.getDevice().getAddress());
                bluetoothHandler.setConnectionStatus(Protocol.DEVICE_DISCONNECTED);
                EventBus.getDefault().postSticky(bluetoothHandler);
                // The gatt is closed after the event is posted. The gatt the handler already holds
                // must not be used once DEVICE_DISCONNECTED is seen.
                gatt.close();
                break;
        }
    }

    /**
     * Callback invoked when the list of remote services, characteristics and descriptors
     * for the remote device have been updated, ie new services have been discovered.
     *
     * @param gatt   GATT client invoked {@link BluetoothGatt#discoverServices}
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
     *               has been explored successfully.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            TextFile.addData(TAG + " onServicesDiscovered: " + gatt.getDevice().getAddress());
            // The write and notify characteristics are looked up on the service stored here, so it
            // has to be set first.
            bluetoothHandler.setCustomGattService(gatt.getService(Protocol.CUSTOM_SERVICE_UUID));
            bluetoothHandler.setCustomWriteCharacteristic(bluetoothHandler.getCustomGattService().getCharacteristic(Protocol.CUSTOM_CHARACTERISTICS_WRITE_UUID));
            bluetoothHandler.setCustomNotifyCharacteristic(bluetoothHandler.getCustomGattService().getCharacteristic(Protocol.CUSTOM_CHARACTERISTICS_NOTIFY_UUID));
            bluetoothHandler.setGatt(gatt);
            bluetoothHandler.setConnectionStatus(Protocol.DEVICE_SERVICE_DISCOVERY);
            EventBus.getDefault().postSticky(bluetoothHandler);
        } else {
            // Disconnecting leads to onConnectionStateChange with STATE_DISCONNECTED, which posts
            // DEVICE_DISCONNECTED and closes the gatt.
            gatt.disconnect();
        }
    }

    /**
     * Callback reporting the result of a descriptor read operation.
     *
     * @param gatt       GATT client invoked {@link BluetoothGatt#readDescriptor}
     * @param descriptor Descriptor that was read from the associated remote device.
     * @param status     {@link BluetoothGatt#GATT_SUCCESS} if the read operation
     *                   was completed successfully
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor read results are not forwarded to subscribers.
        super.onDescriptorRead(gatt, descriptor, status);
    }

    /**
     * Callback indicating the result of a descriptor write operation.
     *
     * @param gatt       GATT client invoked {@link BluetoothGatt#writeDescriptor}
     * @param descriptor Descriptor that was written to the associated remote device.
     * @param status     The result of the write operation
     *                   {@link BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The status is not checked here. Every descriptor write result is posted as
        // DEVICE_DESCRIPTOR_WRITE.
        TextFile.addData(TAG + " onDescriptorWrite: " + gatt.getDevice().getAddress());
        bluetoothHandler.setGatt(gatt);
        bluetoothHandler.setBluetoothGattDescriptor(descriptor);
        bluetoothHandler.setConnectionStatus(Protocol.DEVICE_DESCRIPTOR_WRITE);
        EventBus.getDefault().postSticky(bluetoothHandler);
    }

    /**
     * Callback indicating the result of a characteristic write operation.
     *
     * @param gatt           GATT client invoked {@link BluetoothGatt#writeCharacteristic}
     * @param characteristic Characteristic that was written to the associated
     *                       remote device.
     * @param status         The result of the write operation
     *                       {@link BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A write the device rejected drops the link, which posts DEVICE_DISCONNECTED. Every
        // accepted write is posted as DEVICE_CHARACTERISTIC_WRITE.
        Log.e(TAG, "onCharacteristicWrite: " + Utils.hexToString(characteristic.getValue()));
        TextFile.addData(TAG + " onCharacteristicWrite: " + gatt.getDevice().getAddress() + ", " + gatt.getDevice().getName());
        TextFile.addData(TAG + " onCharacteristicWrite: " + Utils.hexToString(characteristic.getValue()));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt.disconnect();
            return;
        }
        bluetoothHandler.setGatt(gatt);
        bluetoothHandler.setConnectionStatus(Protocol.DEVICE_CHARACTERISTIC_WRITE);
        EventBus.getDefault().postSticky(bluetoothHandler);
    }

    /**
     * Callback triggered as a result of a remote characteristic notification.
     *
     * @param gatt           GATT client the characteristic is associated with
     * @param characteristic Characteristic that has been updated as a result
     *                       of a remote notification event.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The handler stores no characteristic. The notified bytes are only logged here.
        Log.e(TAG, "onCharacteristicChanged: " + Utils.hexToString(characteristic.getValue()));
        TextFile.addData(TAG + " onCharacteristicChanged: " + gatt.getDevice().getAddress());
        TextFile.addData(TAG + " onCharacteristicChanged: " + Utils.hexToString(characteristic.getValue()));
        bluetoothHandler.setGatt(gatt);
        bluetoothHandler.setConnectionStatus(Protocol.DEVICE_CHARACTERISTIC_CHANGED_NOTIFY);
        EventBus.getDefault().postSticky(bluetoothHandler);
    }
}
