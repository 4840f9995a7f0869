package com.teldavel.meshbdfu.common.constant;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Static helpers shared by the screens, services and scanners.
 */
public class Utils {
    /**
     * Used until MainActivity saves a bit value: the 3 bit nodes (MESHB, BSTRG).
     */
    public static final int DEFAULT_BIT_VALUE = Protocol.BIT_3;
    /**
     * Used until MainActivity saves a threshold. Only nodes advertising above it are taken.
     */
    public static final int DEFAULT_RSSI_VALUE = -100;

    public static boolean checkIfVersionIsOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean checkIfVersionIsNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean checkIfVersionIsMarshMallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBleEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Only the GPS provider counts, as in the location broadcasts of the screens and ProcessService.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Example: {0x0D, 0xAA} gives "0D AA". A null array gives "".
     */
    public static String hexToString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                builder.append(String.format("%02X ", b));
            }
        }
        return builder.toString().trim();
    }

    public static int getBitValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(Protocol.BIT_VALUE, DEFAULT_BIT_VALUE);
    }

    public static int getRssiValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(Protocol.RSSI_VALUE, DEFAULT_RSSI_VALUE);
    }

    /**
     * "AA:BB:CC:DD:EE:FF" gives the six bytes AA BB CC DD EE FF, in that order.
     */
    public static byte[] getMacAddress(String macAddress) {
        String[] parts = macAddress.split(":");
        byte[] mac = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
