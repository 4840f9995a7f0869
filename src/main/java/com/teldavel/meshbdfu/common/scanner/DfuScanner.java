package com.teldavel.meshbdfu.common.scanner;

import android.bluetooth.BluetoothAdapter;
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
import com.teldavel.meshbdfu.common.event.DfuEvents;
import com.teldavel.meshbdfu.common.event.ProcessEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>
 * scans with a {@link ScanCallback } for the Dfu device of the current process device
 */
public class DfuScanner {
    private String TAG = this.getClass().getSimpleName();
    private Context context;
    private ProcessEvents processEvents;
    private DfuEvents dfuEvents;
    private boolean mDfuScanning;
    private BluetoothAdapter ba;
    private DfuScanningTimer dfuScanningTimer;
    private Timer timer;
    private boolean isDfuFound;

    public DfuScanner(Context context, ProcessEvents processEvents, DfuEvents dfuEvents) {
        TextFile.addData(TAG + " DfuScanner: ");
        this.context = context;
        this.processEvents = processEvents;
        this.dfuEvents = dfuEvents;
        // The adapter is looked up once and reused for every start and stop.
        ba = getBluetoothAdapter();
    }

    /**
     * method to start dfu scanning
     */
    public void onStartDfuScanning() {
        // With Bluetooth off, nothing is started: no scan, no timer, no event.
        if (Utils.isBleEnabled(context))   // Checks if ble is enabled on the device
        {
            if (!isDfuScanningRunning()) // Check if scanning is already running
            {
                Log.e(TAG, "onStartDfuScanning: " + processEvents.getDevice().getAddress());
                TextFile.addData(TAG + " onStartDfuScanning: ");
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)    // scan mode
                        .build();
                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                // Only advertisements from the current process device's address reach the
                // callback. The name check below must also pass.
                scanFilterBuilder.setDeviceAddress(processEvents.getDevice().getAddress());
                ScanFilter scanFilter = scanFilterBuilder.build();
                List<ScanFilter> scanFilters = new ArrayList<>();
                scanFilters.add(scanFilter);         // adding filters
                // The flag is set before the scan starts because onStopDfuScanning does nothing
                // while it is false. isDfuFound is reset so each scan can report once.
                mDfuScanning = true;    // changing the scan status to running
                isDfuFound = false;
                ba.getBluetoothLeScanner()     // starting scanning
                        .startScan(scanFilters,
                                scanSettings,
                                scanCallback);
                startDfuScanningTimer();
            }
        }
    }

    /**
     * method to stop dfu scanning
     */
    public void onStopDfuScanning() {
        if (isDfuScanningRunning()) {
            // When the adapter is off, the system has already ended the scan; only the flag is
            // cleared.
            if (ba.isEnabled()) {
                TextFile.addData(TAG + " onStopDfuScanning: ");
                Log.e(TAG, "onStopDfuScanning: ");
                ba.getBluetoothLeScanner().stopScan(scanCallback);   // stop Scanning
            }
            mDfuScanning = false; // set mDfuScanning Status to false
        }
    }

    /**
     * method to check if scanning is running already
     *
     * @return returns true if scanning is running
     */
    public boolean isDfuScanningRunning() {
        return mDfuScanning;
    }


    // ScanCallback object for scanning device
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.e(TAG, "onScanResult: " + processEvents.getDevice().getAddress());
            // Devices without a known name are skipped, since the check is on the name prefix.
            if (result.getDevice().getName() == null) {
                return;
            }
            Log.e(TAG, "onScanResult: " + isDfuFound);
            Log.e(TAG, "onScanResult: " + result.getDevice().getName().startsWith(Protocol.DFU_BC));
            Log.e(TAG, "onScanResult: " + result.getDevice().getName());
            if ((result.getDevice().getName().startsWith(Protocol.DFU_BC))) {
                // Results can still arrive before stopScan takes effect. This guard makes sure
                // only one DFU_DEVICE_FOUND event is posted per scan.
                if (!isDfuFound) {
                    Log.e(TAG, "onScanResult: ");
                    TextFile.addData(TAG + " onScanResult: " + result.getDevice().getAddress());
                    isDfuFound = true;
                    // The scan and the timer are stopped before the found event is posted, so this
                    // scan will not also report a timeout.
                    onStopDfuScanning();
                    stopDfuScanningTimer();
                    dfuEvents.setEventType(Protocol.DFU_DEVICE_FOUND);
                    EventBus.getDefault().postSticky(dfuEvents);
                }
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
     * method to get bluetooth adapter of the device on which the app is running
     *
     * @return returns respective bluetooth adapter
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
                Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    private void startDfuScanningTimer() {
        stopDfuScanningTimer();
        TextFile.addData(TAG + " startDfuScanningTimer: ");
        Log.e(TAG, "startDfuScanningTimer: ");
        timer = new Timer();
        dfuScanningTimer = new DfuScanningTimer();
        // The first run comes after 30 s and cancels its own timer. In effect this is a one-shot
        // 30 s timeout.
        timer.scheduleAtFixedRate(dfuScanningTimer, 30000L, 30000L);

    }

    public synchronized void stopDfuScanningTimer() {
        if (timer != null) {
            TextFile.addData(TAG + " stopDfuScanningTimer: ");
            Log.e(TAG, "stopDfuScanningTimer: ");
            timer.cancel();
            dfuScanningTimer.cancel();
            timer = null;
        }
    }

    // stops scanning and reports a time out when no dfu device was found in time
    class DfuScanningTimer extends TimerTask {
        @Override
        public void run() {
            TextFile.addData(TAG + " DfuScanningTimer run: ");
            // This runs on the Timer thread, so the stop and the DFU_DEVICE_FOUND_ERROR post
            // happen there.
            // Cancelling the Timer from inside its own task is allowed.
            stopDfuScanningTimer();
            onStopDfuScanning();
            dfuEvents.setEventType(Protocol.DFU_DEVICE_FOUND_ERROR);
            EventBus.getDefault().postSticky(dfuEvents);
        }
    }
}
