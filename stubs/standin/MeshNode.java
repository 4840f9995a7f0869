/*
 * Stand-in for one of the company's BLE mesh nodes, a device that can't be had here. It plugs into
 * Robolectric's Bluetooth shadows: it advertises its name, address, RSSI and manufacturer data to
 * the scans that the app has running, and answers a GATT link by the app's own protocol
 * (common/constant/Protocol): the custom service with its write and notify characteristics, the
 * version reply (0x12, version in bytes 16 and 17) to a version request (0x0F), and a new name
 * after a mode byte once the link drops (0x01 DFU_BC:..., 0x02 MESHB/MES4B, 0x03 BSTRG/BSTR4).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.teldavel.meshbdfu.common.constant.Protocol;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class MeshNode {
    public static final int COMPANY_ID = 1069;
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final boolean fourBit;
    private final boolean customService;
    private final byte[] manufacturerData;
    private String name;
    private int rssi;
    private int version;
    private byte pendingMode;
    private boolean notifying;
    /** Every frame the app wrote to this node, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** Set: the node answers every write with GATT_WRITE_NOT_PERMITTED and keeps its mode. */
    public boolean refusesWrites;
    /** Cleared: the advertisement carries no manufacturer data, as a foreign device's may not. */
    public boolean advertisesData = true;

    /**
     * @param version the firmware version as the app shows it without dots, e.g. 1205
     */
    public MeshNode(String name, String address, int rssi, int version) {
        this(name, address, rssi, version, true);
    }

    public MeshNode(String name, String address, int rssi, int version, boolean customService) {
        this.name = name;
        this.rssi = rssi;
        this.version = version;
        this.customService = customService;
        fourBit = name.equals(Protocol.MES4B) || name.equals(Protocol.BSTR4);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        manufacturerData = new byte[11];
        for (int i = 0; i < manufacturerData.length; i++) {
            manufacturerData[i] = (byte) (address.hashCode() >> i);
        }
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public byte getLastValue() {
        return manufacturerData[10];
    }

    /**
     * Sends one advertisement to every scan running on the adapter whose filters let it through.
     */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingBytes()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, complete local name, and manufacturer data under COMPANY_ID (little endian). */
    private byte[] advertisingBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] nameBytes = name.getBytes();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        if (!advertisesData) {
            return out.toByteArray();
        }
        out.write(manufacturerData.length + 3);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write(COMPANY_ID >> 8);
        out.write(manufacturerData, 0, manufacturerData.length);
        return out.toByteArray();
    }

    /** The app called connectGatt: offer the services and connect, as the radio does, a moment later. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        notifying = false;
        pendingMode = 0;
        if (customService) {
            BluetoothGattService service = new BluetoothGattService(Protocol.CUSTOM_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Protocol.CUSTOM_CHARACTERISTICS_WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Protocol.CUSTOM_CHARACTERISTICS_NOTIFY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(Protocol.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
        } else {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(BATTERY_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    /** Stands between the shadow gatt and the app's callback: passes every event on, and answers. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                applyMode();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            notifying = value != null && value.length > 0 && value[0] == 0x01;
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            written.add(frame);
            if (refusesWrites) {
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                return;
            }
            if (frame[0] == Protocol.ReadDeviceConfig[0] && notifying) {
                new Handler(Looper.getMainLooper()).post(() -> sendVersion(gatt, app));
            } else if (frame.length == 1 && frame[0] >= Protocol.PUT_DFU && frame[0] <= Protocol.PUT_STORAGE) {
                pendingMode = frame[0];
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    private void sendVersion(BluetoothGatt gatt, BluetoothGattCallback app) {
        byte[] reply = new byte[20];
        reply[0] = Protocol.WRITE_FIRMWARE_RESPONSE;
        reply[16] = (byte) (version / 100);
        reply[17] = (byte) (version % 100);
        BluetoothGattCharacteristic notify = gatt.getService(Protocol.CUSTOM_SERVICE_UUID)
                .getCharacteristic(Protocol.CUSTOM_CHARACTERISTICS_NOTIFY_UUID);
        notify.setValue(reply);
        app.onCharacteristicChanged(gatt, notify, reply);
    }

    /** After the link drops the node restarts in the mode it was given, under that mode's name. */
    private void applyMode() {
        switch (pendingMode) {
            case Protocol.PUT_DFU:
                name = Protocol.DFU_BC + getAddress().replace(":", "").substring(6);
                break;
            case Protocol.PUT_NORMAL:
                name = fourBit ? Protocol.MES4B : Protocol.MESHB;
                break;
            case Protocol.PUT_STORAGE:
                name = fourBit ? Protocol.BSTR4 : Protocol.BSTRG;
                break;
            default:
                return;
        }
        pendingMode = 0;
        shadowOf(device).setName(name);
    }
}
