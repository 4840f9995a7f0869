/*
 * Runs a Bluetooth LE scan for the scanner screen and passes found devices to an NSScannerView.
 * Before scanning it checks that Bluetooth and location are enabled, reporting the first one that
 * is off. It always stops a running scan before starting a new one, and tracks its state in
 * nsScanning. Results arrive in timed batches, and filtering by device name is left to
 * NSScannerAdapter.
 */
package com.teldavel.meshbdfu.NSConnection.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class NSScanner implements NSScannerPresenter {

    private String TAG = getClass().getSimpleName();

    /**
     * Set true right after startScan, and set false only when stopScan actually runs, which
     * requires an enabled adapter.
     */
    private boolean nsScanning;
    private Context context;
    private NSScannerView scannerView;

    public NSScanner(Context context, NSScannerView scannerView) {
        TextFile.addData(TAG + " NSScanner: ");
        this.context = context;
        this.scannerView = scannerView;
    }

    @Override
    public void onStartScanning() {
        // A null adapter skips the Bluetooth check and goes straight to the location check.
        if (getBluetoothAdapter() != null) {
            if (!getBluetoothAdapter().isEnabled()) {
                scannerView.onBluetoothOff();
                return;
            }
        }

        if (!Utils.isLocationEnabled(context)) {
            scannerView.onLocationOff();
            return;
        }
        // Stopping first turns a repeated start into a restart, so the check below normally passes
        // and a new scan begins.
        onStopScanning();
        if (!isScanningRunning()) {

            Log.e(TAG, "onStartNSScanning: ");
            TextFile.addData(TAG + " onStartNSScanning: ");
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            // With a 750 ms report delay, results come in batches through onBatchScanResults
            // instead of one at a time. Hardware batching and filtering are turned off, so the
            // library does both in software.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(750)
                    .setUseHardwareBatchingIfSupported(false)
                    .setUseHardwareFilteringIfSupported(false)
                    .build();

            // A filter built with no criteria matches every advertising device.
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder()
                    .build());

            scanner.startScan(filters, settings, scanCallback);
            nsScanning = true;
        }
    }

    @Override
    public void onStopScanning() {
        if (isScanningRunning()) {
            if (getBluetoothAdapter() != null) {
                if (getBluetoothAdapter().isEnabled()) {

                    TextFile.addData(TAG + " onStopNSScanning: ");
                    Log.e(TAG, "onStopNSScanning: ");
                    BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                    scanner.stopScan(scanCallback);
                    nsScanning = false;
                }
            }
        }
    }

    @Override
    public boolean isScanningRunning() {
        return nsScanning;
    }

    /**
     * Data reaches the view only through onBatchScanResults. The other two overrides just call
     * super.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.e(TAG, "onBatchScanResults: " + results);
            // Empty batches are dropped, so onDeviceFound only ever receives non-empty lists.
            if (results.size() > 0) {
                scannerView.onDeviceFound(results);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    private BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
