/*
 * Runs a foreground Android service that takes BLE devices found by a scan, one at a time, and
 * sets them to a normal, storage or firmware-update mode, driven by EventBus events. A
 * ProcessSection event chooses the process type and starts scanning. A ProcessEvents event
 * carrying a found device opens a GATT link. BluetoothHandler events then relay GATT callbacks
 * through service discovery, enabling notifications and writing commands, and every write goes
 * through a queue that keeps one request in flight. On the DFU path a version check leads to a
 * DFU-mode command, a delayed DFU scan and a Nordic DFU library run with restarts, and each
 * finished device returns to scanning unless the dialog was cancelled. The handlers share events,
 * dialogEvents, dfuEvents, mBluetoothGatt and the statistics store, and the dialog is driven by
 * reposting one mutable DialogEvents object.
 */
package com.teldavel.meshbdfu.ui.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.teldavel.meshbdfu.R;
import com.teldavel.meshbdfu.common.constant.NotificationUtils;
import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;
import com.teldavel.meshbdfu.common.event.BluetoothHandler;
import com.teldavel.meshbdfu.common.event.DfuEvents;
import com.teldavel.meshbdfu.common.event.DialogEvents;
import com.teldavel.meshbdfu.common.event.GeneralEvent;
import com.teldavel.meshbdfu.common.event.ProcessEvents;
import com.teldavel.meshbdfu.common.event.ProcessSection;
import com.teldavel.meshbdfu.common.event.ServiceEvent;
import com.teldavel.meshbdfu.common.event.StatisticsEvent;
import com.teldavel.meshbdfu.common.scanner.BluetoothConnection;
import com.teldavel.meshbdfu.common.scanner.DfuScanner;
import com.teldavel.meshbdfu.common.scanner.ProcessScanner;
import com.teldavel.meshbdfu.ui.Activity.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service lifecycle: onStartCommand puts it in the foreground, EventBus events drive it, and
 * onDestroy tears everything down.
 */
public class ProcessService extends Service {

    /**
     * Kinds of queued GATT operation. This file itself enqueues only WRITE_DESCRIPTOR, to enable
     * notifications, and WRITE_CHARACTERISTIC, for commands.
     */
    public enum RequestType {READ_CHARACTERISTIC, READ_DESCRIPTOR, WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR}

    private String TAG = getClass().getSimpleName();

    /**
     * handleOnce makes the firmware-version notification act only once per connection and is reset
     * in onHandlerDisconnected. isDFURetry is true while a started DFU may be restarted, and
     * completion, an abort from onStopProcess, or running out of retries clears it.
     */
    private boolean handleOnce = false, isDFURetry = false;
    /**
     * version is the device firmware version read from the notification as an integer, e.g. bytes
     * 12 and 5 become 1205, and it is reused when onDfuCompleted records statistics.
     */
    private int dfuRetryCount = 0, version = 0;

    /**
     * The current link. While it is non-null onInitiateConnection will not open another one. Each
     * BluetoothHandler event replaces it, and a disconnect clears it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * FIFO of pending GATT requests. The head is the request in flight, and it is removed only
     * when its write callback triggers processNext.
     */
    private Queue<Request> mQueue;
    /**
     * Created in onCreate, so posted tasks run later on the service's main thread and not inside
     * the event handler that posts them.
     */
    private Handler mHandler;

    private BluetoothConnection connection;
    private ProcessEvents events;
    private GeneralEvent generalEvent;
    private DialogEvents dialogEvents;
    private DfuEvents dfuEvents;
    /**
     * Settings of the current run: process type, target version string, check and force-down
     * flags, secure-DFU flag and firmware file.
     */
    private ProcessSection section;
    private BluetoothHandler bluetoothHandler;
    private StatisticsEvent statisticsEvent;

    private ProcessScanner processScanner;
    private DfuScanner dfuScanner;
    private Statistics statistics;

    /*DFU*/
    private DfuServiceController controller;

    private NotificationUtils mNotificationUtils;

    public ProcessService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: ");
        TextFile.addData(TAG + " onCreate:");
        // Registered before the event objects exist. None of the subscribers are sticky, so only
        // events posted from now on are delivered.
        EventBus.getDefault().register(this);

        statistics = new Statistics();
        generalEvent = new GeneralEvent();
        statisticsEvent = new StatisticsEvent();
        events = new ProcessEvents();
        mNotificationUtils = new NotificationUtils(this);
        dialogEvents = new DialogEvents();
        dfuEvents = new DfuEvents();
        bluetoothHandler = new BluetoothHandler();

        mQueue = new LinkedList<>();
        mHandler = new Handler();

        // Links the dialog object to the first ProcessEvents. onHandlerConnected and the delayed
        // DFU scan read the device address through dialogEvents.getEvents().
        dialogEvents.setEvents(events);
        // Sticky, so subscribers that register later still learn the service is running.
        EventBus.getDefault().postSticky(new ServiceEvent());

        // Adapter on/off changes are watched always, and location provider changes only from
        // Nougat. onDestroy unregisters with the same version check.
        registerReceiver(mBluetooth, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (Utils.checkIfVersionIsNougatOrAbove()) {
            registerReceiver(mLocationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TextFile.addData(TAG + " onStartCommand:");
        if (Utils.checkIfVersionIsOreoOrAbove()) {
            // Both branches use NOTIFICATION_ID. From Oreo the notification must belong to a
            // channel.
            startForeground(Protocol.NOTIFICATION_ID, mNotificationUtils.getAndroidChannelNotification());
        } else {
            startForeground(Protocol.NOTIFICATION_ID, mNotificationUtils.onForegroundNotification());
        }
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onProcessType(ProcessSection section) {
        this.section = section;
        // A fresh ProcessScanner is built for each section and shares events and statistics with
        // this service, so found devices and results flow through the same objects.
        processScanner = new ProcessScanner(this, events, statistics, section);

        // process type maps 1:1 onto device type
        switch (section.getProcessType()) {
            case Protocol.DFU:
                events.setDeviceType(Protocol.DFU);
                break;
            case Protocol.NORMAL:
                events.setDeviceType(Protocol.NORMAL);
                break;

            case Protocol.STORAGE:
                events.setDeviceType(Protocol.STORAGE);
                break;
        }
        // Scanning starts only if onStartProcess's guards pass, so a section received while
        // Bluetooth is off or the dialog is cancelled starts nothing.
        onStartProcess();
    }

    @Subscribe
    public void onDialogEvent(DialogEvents event) {
        // CLICK = cancel
        if (event.getDialogEvent() == Protocol.CLICK) {
            // NORMAL and STORAGE stop at once. DFU stops only when no transfer is running, and
            // otherwise the user is told to wait while the transfer continues.
            switch (events.getDeviceType()) {
                case Protocol.NORMAL:
                    onStopProcess();
                    break;

                case Protocol.STORAGE:
                    onStopProcess();
                    break;

                case Protocol.DFU:
                    if (dfuEvents.isDfuRunning()) {
                        TextFile.addData(TAG + " onDialogEvent: " + getString(R.string.wait_till));
                        Utils.toast(this, getString(R.string.wait_till));
                    } else {
                        onStopProcess();
                    }
                    break;
            }
        }
    }

    private void onStartProcess() {
        // Needs processScanner, which onProcessType creates before the first call. Nothing starts
        // while Bluetooth is off, a scan is already running, or the dialog's cancel flag is set,
        // which is how every rescan path is blocked after a cancel.
        if (Utils.isBleEnabled(this) && !processScanner.isScanningRunning() && !dialogEvents.isCheckCancel()) {
            TextFile.addData(TAG + " onStartProcess:");

            processScanner.onStartProcessScanning();
            onShowDialog(getString(R.string.scanning), getString(R.string.scanning_run));
        }
    }

    /**
     * Tears down in order: normal scan, GATT link, DFU scan, DFU transfer, then the dfuEnable
     * flag. Each step is null-checked, so this also runs from onDestroy or a Bluetooth-off
     * broadcast before any process started.
     */
    private void onStopProcess() {
        TextFile.addData(TAG + " onStopProcess isCheckCancel: " + dialogEvents.isCheckCancel());
        if (processScanner != null) {
            if (processScanner.isScanningRunning()) {
                processScanner.onStopProcessScanning();
                processScanner.stopScanTimer();
            }
        }

        if (bluetoothHandler != null) {
            if (bluetoothHandler.getGatt() != null) {
                // The disconnect event later reaches onHandlerDisconnected, which rescans only
                // when the dialog is not cancelled.
                bluetoothHandler.getGatt().disconnect();
            }
        }

        if (dfuScanner != null) {
            if (dfuScanner.isDfuScanningRunning()) {
                dfuScanner.onStopDfuScanning();
                dfuScanner.stopDfuScanningTimer();
            }
        }

        // Aborting reports back through onDfuAborted; retries are switched off first, so a stopped
        // update is not restarted.
        if (controller != null) {
            isDFURetry = false;
            controller.abort();
        }

        if (dfuEvents != null) {
            // Clearing dfuEnable also makes a pending delayed DFU scan in onHandlerDisconnected
            // return without scanning.
            dfuEvents.setDfuEnable(false);
        }

        if (dialogEvents != null) {
            // The statistics are sent with a STOP event only on a user cancel. Bluetooth and
            // location loss publish them through generalEvent instead.
            if (dialogEvents.isCheckCancel()) {
                // STOP = statistics data
                dialogEvents.setDialogEvent(Protocol.STOP);
                dialogEvents.setData(statistics.getDeviceStatistics());
                EventBus.getDefault().postSticky(dialogEvents);
            }
        }
    }

    @Subscribe
    public void onProcessEvents(ProcessEvents event) {
        // Replaces the shared events with the one carrying the found device, which the later
        // handlers read.
        this.events = event;
        TextFile.addData(TAG + " onProcessEvents: " + getString(R.string.trying_to_connect, event.getDevice().getAddress()));
        onUpdateDialog(getString(R.string.device_found), getString(R.string.trying_to_connect, event.getDevice().getAddress()));
        onInitiateConnection(event.getDevice().getAddress());
    }

    public void onInitiateConnection(String macAddress) {

        // Returns only when both the address and the adapter are null. The connection itself uses
        // events.getDevice(), and macAddress is only logged.
        if (macAddress == null && getBluetoothAdapter() == null) {
            return;
        }

        Log.e(TAG, "onInitiateConnection: " + macAddress);
        TextFile.addData(TAG + " onInitiateConnection: " + macAddress);
        // With autoConnect false connectGatt makes a direct attempt, and its callbacks come back
        // through BluetoothConnection and bluetoothHandler as BluetoothHandler events.
        if (mBluetoothGatt == null) {
            connection = new BluetoothConnection(this, bluetoothHandler);
            mBluetoothGatt = events.getDevice().connectGatt(this, false, connection);
            if (mBluetoothGatt == null) {
                TextFile.addData(TAG + " onInitiateConnection: if");
            } else {
                // Stored at once so onStopProcess can disconnect even before the first connection
                // callback.
                bluetoothHandler.setGatt(mBluetoothGatt);
            }
        } else {
            TextFile.addData(TAG + " onInitiateConnection: else");
            Log.e(TAG, "onInitiateConnection: else");
        }
    }

    @Subscribe
    public void onBluetoothHandler(BluetoothHandler handler) {
        // Every relayed callback refreshes the current link, which a connect event needs before
        // discoverServices is called.
        mBluetoothGatt = handler.getGatt();

        switch (handler.getConnectionStatus()) {
            case Protocol.DEVICE_CONNECTED:
                onHandlerConnected();
                break;

            case Protocol.DEVICE_DISCONNECTED:
                onHandlerDisconnected();
                break;

            case Protocol.DEVICE_SERVICE_DISCOVERY:
                onHandlerServiceDiscovery();
                break;

            case Protocol.DEVICE_DESCRIPTOR_WRITE:
                onHandlerDescriptorWrite();
                break;

            case Protocol.DEVICE_CHARACTERISTIC_WRITE:
                onHandlerCharacteristicsWrite();
                break;

            case Protocol.DEVICE_CHARACTERISTIC_CHANGED_NOTIFY:
                onHandlerCharacteristicsChangedNotify();
                break;
        }
    }

    private void onHandlerConnected() {
        Log.e(TAG, "onHandlerConnected: ");
        TextFile.addData(TAG + " onHandlerConnected: ");
        if (mQueue != null) {
            // Requests left from an earlier link would otherwise head the queue and block the new
            // link's writes.
            mQueue.clear();
        }
        onUpdateDialog(getString(R.string.connected), getString(R.string.connection_successful, dialogEvents.getEvents().getDevice().getAddress()));
        // The result returns as DEVICE_SERVICE_DISCOVERY, which leads to enabling notifications.
        mBluetoothGatt.discoverServices();
    }

    private void onHandlerDisconnected() {
        Log.e(TAG, "onHandlerDisconnected: ");
        TextFile.addData(TAG + " onHandlerDisconnected: ");
        // Clearing the link lets onInitiateConnection connect to the next device, and resetting
        // handleOnce lets that device's version notification be handled.
        connection = null;
        mBluetoothGatt = null;
        handleOnce = false;

        if (!dialogEvents.isCheckCancel()) {
            switch (events.getDeviceType()) {
                case Protocol.NORMAL:
                    onStartProcess();
                    break;

                case Protocol.STORAGE:
                    onStartProcess();
                    break;

                case Protocol.DFU:
                    // dfuEnable is set only when a DFU-mode write was acknowledged. The DFU scan
                    // then starts 10000 ms later on the main looper, unless onStopProcess cleared
                    // dfuEnable meanwhile. Any other disconnect of a DFU-type device goes straight
                    // back to the normal scan.
                    if (dfuEvents.isDfuEnable()) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!dfuEvents.isDfuEnable()) {
                                    return;
                                }
                                onUpdateDialog(getString(R.string.dfu_scanning), getString(R.string.scanning_run_dfu, dialogEvents.getEvents().getDevice().getAddress()));
                                // A new DfuScanner per attempt shares events and dfuEvents. Its
                                // result arrives as a DfuEvents event in onDfuEvents.
                                dfuScanner = new DfuScanner(ProcessService.this, events, dfuEvents);
                                dfuScanner.onStartDfuScanning();
                                TextFile.addData(TAG + " onHandlerDisconnected onStartDfuScanning: ");
                            }
                        }, 10000);
                    } else {
                        onStartProcess();
                    }
                    break;
            }
        }
    }

    private void onHandlerServiceDiscovery() {
        // Notifications must be on before any command, because the firmware version reply comes
        // back as a notification.
        setCharacteristicNotification();
    }

    private void onHandlerDescriptorWrite() {
        Log.e(TAG, "onDescriptorWrite: " + Arrays.toString(bluetoothHandler.getBluetoothGattDescriptor().getValue()));
        // Commands are sent only when the written descriptor's first byte is 0x01, so a failed or
        // different descriptor write sends nothing but still advances the queue.
        if (isNotificationsAlreadyEnabled(bluetoothHandler.getBluetoothGattDescriptor())) {
            switch (events.getDeviceType()) {
                case Protocol.NORMAL:
                    Log.e(TAG, "onHandlerDescriptorWrite NORMAL: ");
                    putInNormalMode();
                    break;

                case Protocol.STORAGE:
                    Log.e(TAG, "onHandlerDescriptorWrite STORAGE: ");
                    putInStorageMode();
                    break;

                case Protocol.DFU:
                    Log.e(TAG, "onHandlerDescriptorWrite DFU: " + section.isCheckMode() + ", " + events.getDevice().getName());
                    // In check mode a device whose name equals Protocol.BSTRG or Protocol.BSTR4 is
                    // only set to normal mode. Otherwise the DFU path starts with the
                    // connection-alive request.
                    if (section.isCheckMode() &&
                            (events.getDevice().getName().equals(Protocol.BSTRG) ||
                                    events.getDevice().getName().equals(Protocol.BSTR4))) {
                        putInNormalMode();
                    } else {
                        sendConnectionAliveRequest();
                    }
                    break;
            }
        }
        // Trace: the queue holds [descriptor write]. A command added above makes it [descriptor
        // write, command], which is not started because the size is 2. This posted processNext
        // then removes the descriptor write and starts the command.
        mHandler.post(mProcessNextTask);
    }

    private void setCharacteristicNotification() {
        if (getBluetoothAdapter() != null && mBluetoothGatt != null) {
            try {
                // Enables delivery locally first. The remote side needs the CCCD write below,
                // which goes through the queue and so waits for any request in flight.
                mBluetoothGatt.setCharacteristicNotification(bluetoothHandler.getCustomNotifyCharacteristic(), true);
                BluetoothGattDescriptor descriptor = bluetoothHandler.getCustomNotifyCharacteristic().getDescriptor(Protocol.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
                add(RequestType.WRITE_DESCRIPTOR, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
    }

    private boolean isNotificationsAlreadyEnabled(BluetoothGattDescriptor descriptor) {
        // A null descriptor or a null value counts as not enabled.
        if (descriptor == null) {
            return false;
        }
        byte[] data = descriptor.getValue();
        if (data != null) {
            // 0x01 is the first byte of ENABLE_NOTIFICATION_VALUE.
            return data[0] == 0x01;
        }
        return false;
    }

    /**
     * A written mode command (first byte PUT_DFU, PUT_NORMAL or PUT_STORAGE) ends the connection. The resulting disconnect
     * callback drives the next step in onHandlerDisconnected.
     */
    private void onHandlerCharacteristicsWrite() {
        // Only writes to the custom write characteristic can end the link, and the queue advances
        // after every write callback whatever was written.
        if (bluetoothHandler.getCustomWriteCharacteristic().getUuid().equals(Protocol.CUSTOM_CHARACTERISTICS_WRITE_UUID)) {
            if (isWrite(bluetoothHandler.getCustomWriteCharacteristic()))
                mBluetoothGatt.disconnect();
        }
        mHandler.post(mProcessNextTask);
    }

    /**
     * Returns true when the acknowledged write was a mode command and the link should be dropped.
     * First-time addresses are recorded in statistics. CONNECTION_ALIVE keeps the link open and
     * chains the version request.
     */
    private boolean isWrite(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return false;
        }

        byte[] data = characteristic.getValue();
        if (data != null) {
            TextFile.addData(TAG + " isWrite: " + data[0]);
            switch (data[0]) {
                // DFU mode written
                case Protocol.PUT_DFU:
                    dfuEvents.setDfuEnable(true);
                    return true;

                // normal mode written
                case Protocol.PUT_NORMAL:
                    // Normal mode is recorded as passed only for an address not yet in the
                    // statistics and outside check mode, so check-mode runs and repeat devices add
                    // no entry.
                    if (isNewAddress(events.getDevice().getAddress()) && !section.isCheckMode()) {
                        statisticsEvent.setEventType(Protocol.PASSED);
                        EventBus.getDefault().postSticky(statisticsEvent);
                        statistics.insertData(events.getDevice().getAddress(), Protocol.SUCCESS, events.getDeviceType(), null, null);
                    }
                    return true;

                // storage mode written
                case Protocol.PUT_STORAGE:
                    // Storage mode is recorded for any new address, whatever the check-mode
                    // setting.
                    if (isNewAddress(events.getDevice().getAddress())) {
                        statisticsEvent.setEventType(Protocol.PASSED);
                        EventBus.getDefault().postSticky(statisticsEvent);
                        statistics.insertData(events.getDevice().getAddress(), Protocol.SUCCESS, events.getDeviceType(), null, null);
                    }
                    return true;

                // connection alive request written, ask for the firmware version next
                case Protocol.CONNECTION_ALIVE:
                    getDeviceFirmwareVersion();
                    return false;
            }
        }
        return false;
    }

    private void onHandlerCharacteristicsChangedNotify() {
        // Reacts only to the first notification on this link whose first byte is
        // WRITE_FIRMWARE_RESPONSE. Only a version that passes parseFirmwareVersion leads to the
        // DFU-mode command.
        if ((bluetoothHandler.getCustomNotifyCharacteristic().getValue()[0] == Protocol.WRITE_FIRMWARE_RESPONSE) && !handleOnce) {
            handleOnce = true;
            TextFile.addData(TAG + " onHandlerCharacteristicsChangedNotify: ");
            if (parseFirmwareVersion()) {
                putInDfuMode();
            }
        }
    }

    /**
     * Frame: CONNECTION_ALIVE, the device MAC bytes, then events.getLastValue(), padded to 20 bytes.
     */
    private void sendConnectionAliveRequest() {
        TextFile.addData(TAG + " sendConnectionAliveRequest: ");
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        try {
            // write(int) keeps only the low byte of the command value.
            ba.write(Protocol.CONNECTION_ALIVE);
            ba.write(Utils.getMacAddress(events.getDevice().getAddress()));
            ba.write(events.getLastValue());

            // The frame must fit in 20 bytes, because ByteBuffer.put throws
            // BufferOverflowException otherwise. Unused bytes stay zero.
            ByteBuffer byteBuffer = ByteBuffer.allocate(20);
            byteBuffer.put(ba.toByteArray());

            add(RequestType.WRITE_CHARACTERISTIC, bluetoothHandler.getCustomWriteCharacteristic(), byteBuffer.array(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a read-config frame: ReadDeviceConfig[0], device MAC, Route, ReadDeviceConfig[1],
     * ParentMac, zero-padded to 20 bytes. It is written when the connection-alive write is
     * acknowledged, and the reply arrives as a notification.
     */
    private void getDeviceFirmwareVersion() {
        TextFile.addData(TAG + " getDeviceFirmwareVersion: ");
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        try {
            ba.write(Protocol.ReadDeviceConfig[0]);
            ba.write(Utils.getMacAddress(events.getDevice().getAddress()));
            ba.write(Protocol.Route);

            ba.write(Protocol.ReadDeviceConfig[1]);
            ba.write(Protocol.ParentMac);

            ByteBuffer byteBuffer = ByteBuffer.allocate(20);
            byteBuffer.put(ba.toByteArray());

            add(RequestType.WRITE_CHARACTERISTIC, bluetoothHandler.getCustomWriteCharacteristic(), byteBuffer.array(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the device version with section.getStrVersion() parsed as an integer. Equal records
     * VERSION_SAME. A higher device version without force-down records VERSION_ERROR. Both
     * disconnect and return false, and since dfuEnable is unset the disconnect leads straight back
     * to scanning. A lower version, or any version with force-down, returns true.
     */
    private boolean parseFirmwareVersion() {
        // version bytes sit at offsets 16 and 17 of the notification
        version = Integer.parseInt(String.format("%02d", bluetoothHandler.getCustomNotifyCharacteristic().getValue()[16]) + String.format("%02d", bluetoothHandler.getCustomNotifyCharacteristic().getValue()[17]));
        if (version == Integer.parseInt(section.getStrVersion())) {
            Log.e(TAG, "parseFirmwareVersion Same: ");
            TextFile.addData(TAG + " parseFirmwareVersion Same: " + version + "\n" + events.getDevice().getAddress());
            statisticsEvent.setEventType(Protocol.IGNORED);
            EventBus.getDefault().postSticky(statisticsEvent);
            // Both ignored cases post IGNORED for the statistics screen and store the two versions
            // formatted for display.
            statistics.insertData(events.getDevice().getAddress(), Protocol.VERSION_SAME, events.getDeviceType(), parseDeviceVersionString(version), parseUserVersionString(section.getStrVersion()));
            mBluetoothGatt.disconnect();
            return false;
        } else if (!section.isCheckForceDown() && version > Integer.parseInt(section.getStrVersion())) {
            Log.e(TAG, "parseFirmwareVersion Error: ");
            TextFile.addData(TAG + " parseFirmwareVersion Error: " + version + "\n" + events.getDevice().getAddress());
            statisticsEvent.setEventType(Protocol.IGNORED);
            EventBus.getDefault().postSticky(statisticsEvent);
            statistics.insertData(events.getDevice().getAddress(), Protocol.VERSION_ERROR, events.getDeviceType(), parseDeviceVersionString(version), parseUserVersionString(section.getStrVersion()));
            mBluetoothGatt.disconnect();
            return false;
        } else {
            Log.e(TAG, "parseFirmwareVersion: " + version);
            TextFile.addData(TAG + " parseFirmwareVersion valid: " + version + "\n" + events.getDevice().getAddress());
            return true;
        }
    }

    /**
     * Pads to four digits first. Example: 1205 gives "12.05" and 105 gives "01.05".
     */
    private String parseDeviceVersionString(int version) {
        String paddedVersion = String.format("%04d", version);
        String versionString = paddedVersion.substring(0, 2) +
                "." + paddedVersion.substring(2);
        Log.e(TAG, "parseDeviceVersionString: " + versionString);
        return versionString;
    }

    /**
     * Needs at least four characters, else substring throws. Example: "120501" gives "12.05.01"
     * and "1205" gives "12.05.".
     */
    private String parseUserVersionString(String version) {
        String versionString = version.substring(0, 2) +
                "." + version.substring(2, 4) +
                "." + version.substring(4);
        Log.e(TAG, "parseUserVersionString: " + versionString);
        return versionString;
    }


    /**
     * Single-byte mode commands match the first-byte cases in isWrite.
     */
    private void putInDfuMode() {
        TextFile.addData(TAG + " putInDfuMode: " + events.getDevice().getAddress());
        add(RequestType.WRITE_CHARACTERISTIC, bluetoothHandler.getCustomWriteCharacteristic(), new byte[]{Protocol.PUT_DFU}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void putInNormalMode() {
        Log.e(TAG, "putInNormalMode: ");
        TextFile.addData(TAG + " putInNormalMode: " + events.getDevice().getAddress());
        add(RequestType.WRITE_CHARACTERISTIC, bluetoothHandler.getCustomWriteCharacteristic(), new byte[]{Protocol.PUT_NORMAL}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void putInStorageMode() {
        TextFile.addData(TAG + " putInStorageMode: " + events.getDevice().getAddress());
        add(RequestType.WRITE_CHARACTERISTIC, bluetoothHandler.getCustomWriteCharacteristic(), new byte[]{Protocol.PUT_STORAGE}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    @Subscribe
    public void onDfuEvents(DfuEvents event) {
        // Clears dfuEnable on the received event and resets the retry count, so each DFU device
        // found gets a fresh retry budget.
        event.setDfuEnable(false);
        dfuRetryCount = 0;
        switch (event.getEventType()) {
            case Protocol.DFU_DEVICE_FOUND:
                Log.e(TAG, "onDfuEvents DFU_DEVICE_FOUND: ");
                TextFile.addData(TAG + " DFU_DEVICE_FOUND: " + events.getDevice().getAddress());
                // The listener is registered for each device found and unregistered in onDfuStatus
                // once no further restart happens.
                DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
                startDfuProcess();
                break;

            case Protocol.DFU_DEVICE_FOUND_ERROR:
                TextFile.addData(TAG + " DFU_DEVICE_FOUND_ERROR: ");
                // When the DFU device is not found, the normal scan resumes unless the dialog was
                // cancelled.
                if (!dialogEvents.isCheckCancel()) {
                    onStartProcess();
                }
                break;
        }
    }

    private void startDfuProcess() {
        onUpdateDialog(getString(R.string.dfu_device_found), getString(R.string.trying_to_connect, events.getDevice().getAddress()));
        TextFile.addData(TAG + " startDfuProcess: ");
        // Targets the found device's address and name. The DFU library's own notification is
        // disabled, a packet receipt notification is requested every 12 packets, the firmware
        // comes from section.getUriFileName() and only the application is updated.
        final DfuServiceInitiator starter = new DfuServiceInitiator(events.getDevice().getAddress());
        if (Utils.checkIfVersionIsOreoOrAbove()) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        starter.setDeviceName(events.getDevice().getName());
        starter.setKeepBond(false);
        starter.setForeground(true);
        starter.setDisableNotification(true);
        starter.setPacketsReceiptNotificationsEnabled(true);
        starter.setPacketsReceiptNotificationsValue(12);
        starter.setZip(section.getUriFileName());
        starter.setScope(DfuServiceInitiator.SCOPE_APPLICATION);
        if (section.isSecureDfu()) {
            // Needed for buttonless update over Secure DFU when the section asks for it.
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        }
        // The controller is kept so onStopProcess can abort. Setting isDFURetry after start allows
        // failures to restart.
        controller = starter.start(this, DFUService.class);
        isDFURetry = true;
    }

    /*Dfu Status*/

    DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.e(TAG, "onDeviceConnected: ");
            TextFile.addData(TAG + " DFU onDeviceConnected: " + deviceAddress);
            onUpdateDialog(getString(R.string.dfu_device_found), getString(R.string.connection_successful, deviceAddress));
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            // While dfuRunning is true, a cancel in onDialogEvent only shows a wait message.
            // onDfuStatus clears it.
            dfuEvents.setDfuRunning(true);
            Log.e(TAG, "onDfuProcessStarted: ");
            TextFile.addData(TAG + " onDfuProcessStarted: " + deviceAddress);
            onUpdateDialog(getString(R.string.dfu_process), getString(R.string.dfu_process_start, deviceAddress));
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.e(TAG, "onProgressChanged: ");
            TextFile.addData(TAG + " onProgressChanged: " + deviceAddress + "\npercent: " + percent);
            // The dialog shows the percentage only, e.g. "… 45 %" inside the uploading string.
            onUpdateDialog(getString(R.string.dfu_process), getString(R.string.uploading, percent + " %"));
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.e(TAG, "onDeviceDisconnecting: ");
            TextFile.addData(TAG + " onDeviceDisconnecting: " + deviceAddress);
            onUpdateDialog(getString(R.string.dfu_process), getString(R.string.disconnected));
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            TextFile.addData(TAG + " onDeviceDisconnected: " + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.e(TAG, "onDfuCompleted: ");
            TextFile.addData(TAG + " onDfuCompleted: " + deviceAddress);
            // Cleared before onDfuStatus so a successful update is never restarted.
            isDFURetry = false;
            onUpdateDialog(getString(R.string.dfu_process), getString(R.string.dfu_process_completed));
            statisticsEvent.setEventType(Protocol.PASSED);
            EventBus.getDefault().postSticky(statisticsEvent);
            // Records the device's old version, as parsed before the update, next to the target
            // version.
            statistics.insertData(events.getDevice().getAddress(), Protocol.SUCCESS, events.getDeviceType(), parseDeviceVersionString(version), parseUserVersionString(section.getStrVersion()));
            onDfuStatus();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.e(TAG, "onDfuAborted: ");
            TextFile.addData(TAG + " onDfuAborted: " + deviceAddress);
            onUpdateDialog(getString(R.string.dfu_process), getString(R.string.dfu_process_aborted));
            // Restarts only if isDFURetry is still set, which an abort from onStopProcess
            // prevents.
            onDfuStatus();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.e(TAG, "onError: " + deviceAddress + "\nError: " + error + "\nError Type: " + errorType + "\nMessage: " + message);
            TextFile.addData(TAG + " onError: " + deviceAddress + "\nError: " + error + "\nError Type: " + errorType + "\nMessage: " + message);
            onUpdateDialog(getString(R.string.dfu_process), getString(R.string.dfu_error));
            // Errors go through the same retry logic as aborts.
            onDfuStatus();
        }
    };

    /**
     * Retries while dfuRetryCount is 0 or 1. Trace: failure at count 0 restarts with count 1,
     * failure at count 1 restarts with count 2, and failure at count 2 gives up, so there are at
     * most three attempts per device.
     */
    private void onDfuStatus() {
        dfuEvents.setDfuEnable(false);
        dfuEvents.setDfuRunning(false);
        TextFile.addData(TAG + " onDfuStatus dfuRetryCount: " + dfuRetryCount + ", " + isDFURetry);
        if (isDFURetry && dfuRetryCount <= 1) {
            TextFile.addData(TAG + " onDfuStatus dfuRetryCount: " + dfuRetryCount);
            dfuRetryCount++;
            startDfuProcess();
        } else {
            isDFURetry = false;
            // Rescans unless the dialog was cancelled, in which case everything is stopped.
            DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
            if (!dialogEvents.isCheckCancel()) {
                TextFile.addData(TAG + " onDfuStatus: " + dialogEvents.isCheckCancel());
                onStartProcess();
            } else {
                TextFile.addData(TAG + " onDfuStatus: " + dialogEvents.isCheckCancel());
                onStopProcess();
            }
        }
    }

    /*Update Dialog*/

    private void onShowDialog(String title, String message) {
        // The same mutable dialogEvents object is reposted each time, sticky so later sticky
        // subscribers get the last state.
        TextFile.addData(TAG + " onShowDialog: ");
        dialogEvents.setDialogEvent(Protocol.SHOW);
        dialogEvents.setTitle(title);
        dialogEvents.setContent(message);
        EventBus.getDefault().postSticky(dialogEvents);
    }

    /**
     * Reuses the same dialogEvents object as onShowDialog with type UPDATE, sticky so late
     * subscribers see the latest text.
     */
    private void onUpdateDialog(String title, String message) {
        TextFile.addData(TAG + " onUpdateDialog: ");
        dialogEvents.setDialogEvent(Protocol.UPDATE);
        dialogEvents.setTitle(title);
        dialogEvents.setContent(message);
        EventBus.getDefault().postSticky(dialogEvents);
    }

    private void onDismissDialog() {
        TextFile.addData(TAG + " DISMISS: ");
        // Title and content are left as they were, and only the event type changes.
        dialogEvents.setDialogEvent(Protocol.DISMISS);
        EventBus.getDefault().postSticky(dialogEvents);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TextFile.addData(TAG + " onDestroy: ");
        // Unregistering first means the service's own dialog posts below no longer reach
        // onDialogEvent, and no further events start work during teardown.
        EventBus.getDefault().unregister(this);
        onDismissDialog();
        onStopProcess();

        if (Utils.checkIfVersionIsNougatOrAbove()) {
            unregisterReceiver(mLocationReceiver);
        }
        unregisterReceiver(mBluetooth);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Each call looks up the adapter from the system service, which is null on devices without
        // Bluetooth.
        return bm.getAdapter();
    }

    /**
     * One queued GATT operation. Which of characteristic, descriptor and data are set depends on
     * the constructor used.
     */
    private final class Request {
        final RequestType requestType;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        byte[] data;
        int writeType;

        Request(RequestType type, BluetoothGattDescriptor descriptor, final byte[] data) {
            this.requestType = type;
            this.descriptor = descriptor;
            this.data = data;
            this.writeType = 0;
        }

        Request(RequestType type, BluetoothGattCharacteristic characteristic, final byte[] data, int writeType) {
            this.requestType = type;
            this.characteristic = characteristic;
            this.data = data;
            this.writeType = writeType;
        }

        Request(RequestType type, BluetoothGattCharacteristic characteristic) {
            this.requestType = type;
            this.characteristic = characteristic;
            this.data = null;
            this.writeType = 0;
        }

        /**
         * A null gatt does nothing, and the request stays at the head. Reads throw
         * IllegalArgumentException when the stack refuses them. Writes set the value on the shared
         * characteristic or descriptor object just before writing.
         */
        void start(final BluetoothGatt gatt) {
            if (gatt != null) {
                switch (requestType) {
                    case READ_CHARACTERISTIC:
                        if (!gatt.readCharacteristic(characteristic)) {
                            throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                        }
                        break;

                    case READ_DESCRIPTOR:
                        if (!gatt.readDescriptor(descriptor))
                            throw new IllegalArgumentException("Descriptor is not valid");
                        break;

                    case WRITE_CHARACTERISTIC:
                        characteristic.setValue(data);
                        characteristic.setWriteType(writeType);
                        gatt.writeCharacteristic(characteristic);
                        break;

                    case WRITE_DESCRIPTOR:
                        descriptor.setValue(data);
                        gatt.writeDescriptor(descriptor);
                        break;
                }
            }
        }
    }

    public void add(RequestType type, BluetoothGattDescriptor descriptor, final byte[] data) {
        add(new Request(type, descriptor, data));
    }

    public void add(RequestType type, BluetoothGattCharacteristic characteristic, final byte[] data, int writeType) {
        add(new Request(type, characteristic, data, writeType));
    }

    public void add(RequestType type, BluetoothGattCharacteristic characteristic) {
        add(new Request(type, characteristic));
    }

    /**
     * Synchronized on the service. A request starts at once only when the queue was empty before
     * it was added. Otherwise it waits for processNext after the current head's callback.
     */
    private synchronized void add(final Request request) {
        mQueue.add(request);
        if (mQueue.size() == 1) {
            mQueue.peek().start(mBluetoothGatt);
        }
    }

    /**
     * Drops the completed head and starts the next one. On an empty queue, e.g. after
     * onHandlerConnected cleared it, it does nothing.
     */
    private synchronized void processNext() {
        if (mQueue.isEmpty())
            return;

        mQueue.remove();
        if (!mQueue.isEmpty()) {
            mQueue.peek().start(mBluetoothGatt);
        }
    }

    private Runnable mProcessNextTask = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };

    /*Bluetooth Status*/

    BroadcastReceiver mBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkBluetoothEvent(context, intent);
        }
    };

    /**
     * STATE_ON only announces the change. STATE_OFF also closes the dialog, stops all work and
     * publishes the statistics collected so far.
     */
    private void checkBluetoothEvent(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_ON: {
                    TextFile.addData(TAG + " BluetoothAdapter.STATE_ON: ");
                    generalEvent.setGeneralEventType(Protocol.BT_ON);
                    EventBus.getDefault().postSticky(generalEvent);
                    break;
                }

                case BluetoothAdapter.STATE_OFF: {
                    TextFile.addData(TAG + " BluetoothAdapter.STATE_OFF: ");
                    onDismissDialog();
                    onStopProcess();
                    generalEvent.setData(statistics.getDeviceStatistics());
                    generalEvent.setGeneralEventType(Protocol.BT_OFF);
                    EventBus.getDefault().postSticky(generalEvent);
                    break;
                }
            }
        }
    }

    /*Location Status*/

    BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocationChangeBroadCast(context, intent);
        }
    };

    /**
     * Only the GPS provider is checked, and a change of another provider while GPS is off also
     * stops the process.
     */
    private void onLocationChangeBroadCast(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null && action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            TextFile.addData(TAG + " onLocationChangeBroadCast isGpsEnabled: " + isGpsEnabled);
            if (isGpsEnabled) {
                generalEvent.setGeneralEventType(Protocol.LOCATION_ON);
                EventBus.getDefault().postSticky(generalEvent);
            } else {
                onDismissDialog();
                onStopProcess();
                generalEvent.setData(statistics.getDeviceStatistics());
                generalEvent.setGeneralEventType(Protocol.LOCATION_OFF);
                EventBus.getDefault().postSticky(generalEvent);
            }
        }
    }

    /*Checking for same address*/

    private boolean isNewAddress(String macAddress) {
        JSONArray jsonArray = statistics.getDeviceStatistics();
        JSONObject jsonObject;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString(Statistics.ADDRESS).equals(macAddress)) {
                    return false; // Past Found
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
        return true; //Not Found
    }
}
