/*
 * Scans every nearby BLE advertisement and reports the first device that fits the current process
 * device type. The match depends on the device name, a signal strength threshold and, for DFU-type
 * scanning, manufacturer data and past statistics. On a match the scan and its timer are stopped,
 * and the shared ProcessEvents object, now holding the found device, is posted as a sticky
 * EventBus event. onStartProcessScanning starts the scan and arms a 15-second timer, and if that
 * timer fires with nothing found the scan is stopped and started again. The flags mScanning,
 * isFound and foundCount are read and written both by the scan callback and by the Timer thread.
 */
package com.teldavel.meshbdfu.common.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;
import com.teldavel.meshbdfu.common.event.ProcessEvents;
import com.teldavel.meshbdfu.common.event.ProcessSection;
import com.teldavel.meshbdfu.ui.Activity.Statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * scans with a {@link ScanCallback } for all ble devices and picks the one matching the process device type
 */
public class ProcessScanner {
    private String TAG = this.getClass().getSimpleName();
    private Context context;
    private ProcessEvents events;
    private Statistics statistics;
    /**
     * True from a successful start until onStopProcessScanning, and it makes a second start
     * request do nothing while a scan runs.
     */
    private boolean mScanning;
    private BluetoothAdapter ba;
    private Timer timer;
    private ScanningIssue scanningIssue;
    private ProcessSection section;
    /**
     * Set on the first match and reset on each start, so results that arrive before stopScan takes
     * effect cannot post a second event.
     */
    private boolean isFound;
    /**
     * Counts matches since the last start; the timer task restarts the scan only while this is
     * still zero.
     */
    private int foundCount = 0;

    public ProcessScanner(Context context, ProcessEvents events, Statistics statistics, ProcessSection section) {
        TextFile.addData(TAG + " ProcessScanner: ");
        this.context = context;
        this.events = events;
        this.statistics = statistics;
        this.section = section;
        ba = getBluetoothAdapter();
    }

    /**
     * method to start normal process scanning
     */
    public void onStartProcessScanning() {
        // With BLE disabled nothing is started: no timer is armed and no event is ever posted.
        if (Utils.isBleEnabled(context))   // Checks if ble is enabled on the device
        {
            if (!isScanningRunning()) // Check if scanning is already running
            {
                Log.e(TAG, "onStartProcessScanning: ");
                TextFile.addData(TAG + " onStartProcessScanning: ");
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)    // scan mode
                        .build();
                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                // A builder with no criteria set gives a filter that matches every device, so all
                // advertisements reach the callback and the name checks below do the selecting.
                ScanFilter scanFilter = scanFilterBuilder.build();
                List<ScanFilter> scanFilters = new ArrayList<>();
                scanFilters.add(scanFilter);         // adding filters
                mScanning = true;    // changing the scan status to running
                // Reset before startScan so results from this scan can be reported; left true from
                // the last match, it would block every result.
                isFound = false;
                ba.getBluetoothLeScanner()     // starting scanning
                        .startScan(scanFilters,
                                scanSettings,
                                scanCallback);
                foundCount = 0;
                // Arming the timer right after the start lets ScanningIssue restart a scan that
                // found nothing within 15 seconds.
                startScanTimer();
            }
        }
    }

    /**
     * method to stop normal process scanning
     */
    public void onStopProcessScanning() {
        if (isScanningRunning()) {
            if (ba.isEnabled()) {
                TextFile.addData(TAG + " onStopProcessScanning: ");
                Log.e(TAG, "onStopProcessScanning: ");
                ba.getBluetoothLeScanner().stopScan(scanCallback);   // stop Scanning
            }
            // With Bluetooth off the system has already ended the scan.
            mScanning = false; // set mScanning Status to false
        }
    }

    /**
     * method to check if scanning is running already
     *
     * @return returns true if scanning is running
     */
    public boolean isScanningRunning() {
        return mScanning;
    }


    // ScanCallback object for scanning device
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Unnamed devices are dropped here, so every check below may call getName without a
            // null test.
            if (result.getDevice().getName() == null) {
                return;
            }
            Log.e(TAG, "onScanResult: " + result.getRssi() + ", " + result.getDevice().getName());
            // Any other device type ignores every result.
            switch (events.getDeviceType()) {
                case Protocol.DFU:
                    checkDfuDevice(result);
                    break;
                case Protocol.NORMAL:
                    checkNormalDevice(result);
                    break;
                case Protocol.STORAGE:
                    checkStorageDevice(result);
                    break;
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * For the DFU type the logged values are only diagnostic; the actual decision is made in
     * checkBitValueForScanning.
     */
    private void checkDfuDevice(ScanResult result) {
        Log.e(TAG, "checkDfuDevice: " + (result.getDevice().getName().equals(Protocol.MESHB) || result.getDevice().getName().equals(Protocol.BSTRG)) + "," + section.isCheckMode() + "," + isFound +","+checkPast(result.getDevice().getAddress()));
        checkBitValueForScanning(result);
    }

    private void checkBitValueForScanning(ScanResult result) {
        // Any other bit value matches nothing, so the scan runs until the timer restarts it.
        switch (Utils.getBitValue(context)) {
            case Protocol.BIT_3:
                decideToScanStorageOrNormal(result, Protocol.MESHB, Protocol.BSTRG);
                break;
            case Protocol.BIT_4:
                decideToScanStorageOrNormal(result, Protocol.MES4B, Protocol.BSTR4);
                break;
            default:
                break;
        }
    }

    /**
     * Outside check mode only meshType names qualify, while in check mode storageType names
     * qualify too. Both paths then require no match yet in this scan, an address not already in
     * the statistics, an RSSI strictly above the configured value and manufacturer data under id
     * 1069. For example, with a threshold of -80, a result at -80 is ignored and one at -79 is
     * accepted.
     */
    private void decideToScanStorageOrNormal(ScanResult result, String meshType, String storageType) {
        if (!section.isCheckMode()) {
            if (result.getDevice().getName().equals(meshType)) {
                if (!isFound && !checkPast(result.getDevice().getAddress())) {
                    if (result.getRssi()>Utils.getRssiValue(context)) {
                        // A device without manufacturer data for id 1069 is not one of the nodes.
                        if (result.getScanRecord() != null && result.getScanRecord().getManufacturerSpecificData(1069) != null) {
                            sendDeviceFoundEvent(result.getDevice(), result, Objects.requireNonNull(result.getScanRecord()
                                    .getManufacturerSpecificData(1069)));
                        }
                    }
                }
            }
        } else {
            if (result.getDevice().getName().equals(meshType) || result.getDevice().getName().equals(storageType)) {
                if (!isFound && !checkPast(result.getDevice().getAddress())) {
                    if (result.getRssi()>Utils.getRssiValue(context)) {
                        if (result.getScanRecord() != null && result.getScanRecord().getManufacturerSpecificData(1069) != null) {
                            sendDeviceFoundEvent(result.getDevice(), result, Objects.requireNonNull(result.getScanRecord()
                                    .getManufacturerSpecificData(1069)));
                        }
                    }
                }
            }
        }
    }


    private void checkNormalDevice(ScanResult result) {
        // Any bit value other than BIT_3 selects BSTR4. No statistics check is made here, so one
        // device can be reported again in later scans.
        if (Utils.getBitValue(context) == Protocol.BIT_3) {
            if (result.getDevice().getName().equals(Protocol.BSTRG)) {
                // Unlike the DFU path, no manufacturer data is read, so the event goes out with
                // null bytes and lastValue is left as it was.
                if (!isFound&&result.getRssi()>Utils.getRssiValue(context)) {
                    Log.e(TAG, "checkNormalDevice: " + result.getRssi()+", "+result.getDevice().getAddress());
                    sendDeviceFoundEvent(result.getDevice(), result, null);
                }
            }
        } else {
            if (result.getDevice().getName().equals(Protocol.BSTR4)) {
                if (!isFound&&result.getRssi()>Utils.getRssiValue(context)) {
                    Log.e(TAG, "checkNormalDevice: " + result.getRssi()+", "+result.getDevice().getAddress());
                    sendDeviceFoundEvent(result.getDevice(), result, null);
                }
            }
        }
    }

    /**
     * Mirrors checkNormalDevice with the mesh names: BIT_3 selects MESHB and any other bit value
     * selects MES4B, with the same isFound and RSSI checks and no statistics check.
     */
    private void checkStorageDevice(ScanResult result) {
        if (Utils.getBitValue(context) == Protocol.BIT_3) {
            if (result.getDevice().getName().equals(Protocol.MESHB)) {
                if (!isFound&&result.getRssi()>Utils.getRssiValue(context)) {
                    Log.e(TAG, "checkStorageDevice: " + result.getRssi()+", "+result.getDevice().getAddress());
                    sendDeviceFoundEvent(result.getDevice(), result, null);
                }
            }
        } else {
            if (result.getDevice().getName().equals(Protocol.MES4B)) {
                if (!isFound&&result.getRssi()>Utils.getRssiValue(context)) {
                    Log.e(TAG, "checkStorageDevice: " + result.getRssi()+", "+result.getDevice().getAddress());
                    sendDeviceFoundEvent(result.getDevice(), result, null);
                }
            }
        }
    }

    /**
     * Sets isFound, stops the scan and cancels the timer before posting, so neither a late result
     * nor the timer can act on this scan afterwards. The device is stored in the same events
     * object that was given to the constructor, and that object is what is posted.
     */
    private void sendDeviceFoundEvent(BluetoothDevice device, ScanResult result, byte[] bytes) {
        TextFile.addData(TAG + " onScanResult: " + device.getName() + "\n" + device.getAddress()+"\n"+result.getRssi());
        foundCount++;
        isFound = true;
        onStopProcessScanning();
        stopScanTimer();
        events.setDevice(device);
        // Null or empty data leaves lastValue untouched. Data of 11 or more bytes gives byte index
        // 10; a shorter payload, for example 8 bytes, sets lastValue to 0.
        if (bytes != null) {
            if (bytes.length > 0) {
                Log.e(TAG, "sendDeviceFoundEvent manufacturerSpecificData: " + bytes.length);
                Log.e(TAG, "sendDeviceFoundEvent manufacturerSpecificData: " + Arrays.toString(bytes));
                TextFile.addData(TAG + " sendDeviceFoundEvent: " + Arrays.toString(bytes));
                if (bytes.length >= 11) {
                    events.setLastValue(bytes[10]);
                } else {
                    events.setLastValue((byte) 0);
                }
            }
        }

        EventBus.getDefault().postSticky(events);
    }

    /**
     * method to get bluetooth adapter of the device on which the app is running
     *
     * @return returns respective bluetooth adapter
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
                Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    // for dfu devices, checks whether the address is already in the device statistics
    private boolean checkPast(String address) {
        // Only DFU-type scanning consults history; every other type treats each address as new, so
        // one device can be reported again.
        if (events.getDeviceType() != Protocol.DFU) {
            return false;
        }
        // A linear search over the stored entries, compared by their ADDRESS field. A
        // JSONException on any entry ends the search and returns false, which treats the address
        // as unseen.
        JSONArray deviceStatistics = statistics.getDeviceStatistics();
        for (int i = 0; i < deviceStatistics.length(); i++) {
            try {
                JSONObject jsonObject = deviceStatistics.getJSONObject(i);
                if (jsonObject.optString(Statistics.ADDRESS).equals(address)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Any earlier timer is cancelled first, so only one is ever pending. The first run comes 15
     * seconds after the start; the task cancels its own timer when it runs, so the fixed-rate
     * period never produces a second run.
     */
    private void startScanTimer() {
        stopScanTimer();
        TextFile.addData(TAG + " startScanTimer : ");
        timer = new Timer();
        scanningIssue = new ScanningIssue();
        timer.scheduleAtFixedRate(scanningIssue, 15000L, 15000L);
    }

    /**
     * Synchronized because the scan callback and the Timer thread both call this. A null timer
     * means none is armed, so a second call does nothing.
     */
    public synchronized void stopScanTimer() {
        if (timer != null) {
            TextFile.addData(TAG + " stopScanTimer : ");
            timer.cancel();
            scanningIssue.cancel();
            timer =null;
        }
    }

    // restarts scanning when no device was found in time
    class ScanningIssue extends TimerTask {
        @Override
        public void run() {
            // Cancelling first makes this a one-shot. A restart goes through
            // onStartProcessScanning, which arms a fresh timer.
            stopScanTimer();
            TextFile.addData(TAG + " ScanningIssue run: ");
            Log.e(TAG, "run: " + foundCount);
            // The stop must come before the start, since onStartProcessScanning does nothing while
            // mScanning is still true.
            if (foundCount <= 0) {
                onStopProcessScanning();
                onStartProcessScanning();
            }
        }
    }

}
