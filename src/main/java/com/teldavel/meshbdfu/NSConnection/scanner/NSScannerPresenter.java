/*
 * Scan control: start, stop, and query whether scanning runs.
 */
package com.teldavel.meshbdfu.NSConnection.scanner;

public interface NSScannerPresenter {
    void onStartScanning();
    void onStopScanning();
    boolean isScanningRunning();
}
