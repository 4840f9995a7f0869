/*
 * This screen scans for nearby BLE devices, lists them, and passes a tapped device to NSService's
 * initConnection. onCreate starts or binds the service, registers a Bluetooth-state receiver and,
 * on Nougat and above, a location-provider receiver, then starts a scan through the NSScanner
 * presenter whose results feed the adapter. Turning Bluetooth or location off stops scanning and
 * shows a prompt whose confirm button turns it back on, and turning it on again restarts the scan.
 * While a connection runs, a progress dialog is shown and then replaced by a status dialog when
 * the service reports disconnection through the NSConnectionView callbacks; dialog work is posted
 * to the main looper.
 */
package com.teldavel.meshbdfu.NSConnection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavel.meshbdfu.NSConnection.connection.NSConnectionView;
import com.teldavel.meshbdfu.NSConnection.scanner.NSScanner;
import com.teldavel.meshbdfu.NSConnection.scanner.NSScannerAdapter;
import com.teldavel.meshbdfu.NSConnection.scanner.NSScannerPresenter;
import com.teldavel.meshbdfu.NSConnection.scanner.NSScannerView;
import com.teldavel.meshbdfu.NSConnection.scanner.ScanDeviceModel;
import com.teldavel.meshbdfu.R;
import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.SweetDialog;
import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;
import com.teldavel.meshbdfu.ui.SweetAlert.SweetAlertDialog;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class NSActivity extends AppCompatActivity implements NSScannerView, SweetDialog.onDialogClickListener, SwipeRefreshLayout.OnRefreshListener, NSScannerAdapter.OnDeviceClick, NSConnectionView {

    private NSService nsService;
    /**
     * Built from the runtime class name; it prefixes every TextFile log line written here.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * The Bluetooth prompt, the location prompt, the connection progress dialog and the final
     * status dialog. The references are kept so each can be checked with isShowing before a
     * duplicate is shown, and dismissed in onDestroy.
     */
    private SweetAlertDialog sweetDialogBT, sweetDialogLocation, sweetAlertDialog, sweetAlertDialogSuccess;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerViewMain;
    private NSScannerAdapter nsScannerAdapter;
    private NSScannerPresenter scannerPresenter;
    private TextView tvScanning;
    private RelativeLayout relNoDevice;
    /**
     * Set by initConnection and cleared by onDisconnected, onBluetoothOff and onLocationOff.
     * stopRunningProcess disconnects and hides progress only while it is true.
     */
    private boolean isConnectionInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole scan and connection.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ns);
        TextFile.addData("onCreate");

        // Binding is asynchronous, so nsService stays null until onServiceConnected runs; every
        // use of it below checks for null.
        startBleForeGroundService(this);
        recyclerViewMain = findViewById(R.id.recyclerViewMain);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        tvScanning = findViewById(R.id.toolbar_tv_scan);
        swipeRefreshLayout.setOnRefreshListener(this);
        relNoDevice = findViewById(R.id.relNoDevice);
        // Registered here and unregistered in onDestroy under the same version check, so the two
        // calls always pair up.
        registerReceiver(mBluetooth, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (Utils.checkIfVersionIsNougatOrAbove()) {
            registerReceiver(mLocationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        // Must be created before startNSProcess, which calls onStartScanning on it.
        scannerPresenter = new NSScanner(this, this);
        startNSProcess();
        initAdapter();
    }

    /**
     * Stops scanning every time, but requests a disconnect and hides progress only when a
     * connection was started. It does not reset isConnectionInit; its callers do that.
     */
    private void stopRunningProcess() {
        TextFile.addData(TAG + " stopRunningProcess: ");
        tvScanning.setVisibility(View.GONE);
        if (scannerPresenter != null) {
            scannerPresenter.onStopScanning();
        }
        if (isConnectionInit) {
            if (nsService != null) {
                nsService.initDisconnection();
            }
            onHideProgress();
        }
    }

    /**
     * Shows the "no device" placeholder and the refresh spinner; onDeviceFound hides both when
     * results arrive.
     */
    private void startNSProcess() {
        TextFile.addData(TAG + " startNSProcess: ");
        relNoDevice.setVisibility(View.VISIBLE);
        tvScanning.setVisibility(View.VISIBLE);
        if (nsScannerAdapter != null) {
            // The adapter is null on the first call from onCreate, because initAdapter runs
            // afterwards.
            nsScannerAdapter.clearDevices();
        }
        swipeRefreshLayout.setRefreshing(true);
        if (scannerPresenter != null)
            scannerPresenter.onStartScanning();
    }

    /**
     * The cast only succeeds for a binder of type NSService.BTLeServiceBinder. Registering the
     * activity as connection listener is what routes onConnected and onDisconnected back to this
     * screen.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NSService.BTLeServiceBinder binder = (NSService.BTLeServiceBinder) service;
            nsService = binder.getService();
            nsService.setConnectionListener(NSActivity.this);
            Log.i(TAG, "onServiceConnected: ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };

    /**
     * Starts the service only if it is not already running, using startForegroundService on Oreo
     * and above and startService below, and binds in both branches. Because the service is started
     * as well as bound, it keeps running after unbinding until stopService is called in onDestroy.
     */
    public void startBleForeGroundService(Context context) {
        Intent serviceIntent = new Intent(context, NSService.class);
        if (!Utils.isMyServiceRunning(NSService.class, context)) {
            if (Utils.checkIfVersionIsOreoOrAbove()) {
                context.startForegroundService(serviceIntent);
            } else
                context.startService(serviceIntent);
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
    }

    /**
     * Runs after the first startNSProcess call, so results can reach onDeviceFound only once this
     * adapter exists.
     */
    private void initAdapter() {
        TextFile.addData(TAG + " initAdapter: ");
        recyclerViewMain.setHasFixedSize(true);
        nsScannerAdapter = new NSScannerAdapter(this, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerViewMain.setLayoutManager(mLayoutManager);
        recyclerViewMain.setAdapter(nsScannerAdapter);
        recyclerViewMain.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDeviceFound(List<ScanResult> results) {
        TextFile.addData(TAG + " onDeviceFound: ");
        nsScannerAdapter.update(results);
        relNoDevice.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onBluetoothOff() {
        TextFile.addData(TAG + " BluetoothAdapter.STATE_OFF: ");
        swipeRefreshLayout.setRefreshing(false);
        isConnectionInit = false;
        showBluetoothDialog();
        stopRunningProcess();
        if (sweetAlertDialog != null) {
            SweetDialog.onDialogDismiss(sweetAlertDialog);
        }
    }

    @Override
    public void onBluetoothOn() {
        TextFile.addData(TAG + " BluetoothAdapter.STATE_ON: ");
        SweetDialog.onDialogDismiss(sweetDialogBT);
        startNSProcess();
    }

    @Override
    public void onLocationOff() {
        TextFile.addData(TAG + " onLocationOff: ");
        swipeRefreshLayout.setRefreshing(false);
        isConnectionInit = false;
        onDisplayLocationDialog();
        stopRunningProcess();
    }

    @Override
    public void onLocationOn() {
        TextFile.addData(TAG + " onLocationOn: ");
        SweetDialog.onDialogDismiss(sweetDialogLocation);
        startNSProcess();
    }

    private void showBluetoothDialog() {
        // Posting puts dialog creation on the UI thread whatever thread calls this. The isShowing
        // check stops repeated STATE_OFF events from stacking a second prompt.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sweetDialogBT == null || !sweetDialogBT.isShowing()) {
                    sweetDialogBT = SweetDialog.onDialogInit(NSActivity.this, NSActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE, getString(R.string.alert), getString(R.string.turnonBluetooth), getString(R.string.enable), null, Protocol.BT_OFF);
                    SweetDialog.onDialogShow(sweetDialogBT);
                }
            }
        });
    }

    private void onDisplayLocationDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sweetDialogLocation == null || !sweetDialogLocation.isShowing()) {
                    // The same show-once pattern as the Bluetooth prompt, tagged LOCATION_OFF so
                    // the confirm click opens location settings.
                    sweetDialogLocation = SweetDialog.onDialogInit(NSActivity.this, NSActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE, getString(R.string.gps_permission), getString(R.string.gps), getString(R.string.enable), null, Protocol.LOCATION_OFF);
                    SweetDialog.onDialogShow(sweetDialogLocation);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TextFile.addData(TAG + " onDestroy: ");
        stopRunningProcess();
        if (Utils.checkIfVersionIsNougatOrAbove()) {
            unregisterReceiver(mLocationReceiver);
        }
        unregisterReceiver(mBluetooth);
        SweetDialog.onDialogDismiss(sweetDialogBT);
        SweetDialog.onDialogDismiss(sweetAlertDialog);
        SweetDialog.onDialogDismiss(sweetDialogLocation);
        SweetDialog.onDialogDismiss(sweetAlertDialogSuccess);
        // Unbinding alone would leave the started service running; stopService ends it once no
        // bindings remain.
        unbindService(serviceConnection);
        stopService(new Intent(this, NSService.class));

    }

    /**
     * Forwards each broadcast to checkBluetoothEvent.
     */
    BroadcastReceiver mBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkBluetoothEvent(context, intent);
        }
    };

    private void checkBluetoothEvent(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra yields ERROR. Only STATE_OFF and STATE_ON are acted on, so the
            // TURNING_ON and TURNING_OFF states are ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.e(TAG, "checkBluetoothEvent: STATE_OFF");
                    onBluetoothOff();
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.e(TAG, "checkBluetoothEvent: STATE_ON");
                    onBluetoothOn();
                    break;

            }
        }
    }

    BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocationChangeBroadCast(context, intent);
        }
    };

    /**
     * PROVIDERS_CHANGED_ACTION fires for a change to any provider, but only the GPS provider
     * decides the result. For example, toggling the network provider while GPS stays on calls
     * onLocationOn again, which restarts the scan.
     */
    private void onLocationChangeBroadCast(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Log.e(TAG, "onLocationChangeBroadCast: " + isGpsEnabled);
                TextFile.addData(TAG + " onLocationChangeBroadCast isGpsEnabled: " + isGpsEnabled);
                if (isGpsEnabled) {
                    onLocationOn();
                } else {
                    onLocationOff();
                }
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDialogConfirmClick(SweetAlertDialog dialog, int purpose) {
        // The dialog is dismissed before the purpose is checked, so every purpose, including
        // unknown ones, closes it.
        dialog.dismissWithAnimation();
        // These purpose codes must match the ones given to onDialogInit. Progress dialogs pass 0
        // and have no case.
        switch (purpose) {
            case Protocol.BT_OFF:
                TextFile.addData(TAG + " onDialogConfirmClick BT_OFF: ");
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // Turns the adapter on directly, without a system prompt. The STATE_ON broadcast
                // that follows triggers onBluetoothOn and a new scan.
                bluetoothManager.getAdapter().enable();
                break;
            case Protocol.LOCATION_OFF:
                TextFile.addData(TAG + " onDialogConfirmClick LOCATION_OFF: ");
                // The request code is matched in onActivityResult.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Protocol.LOCATION_INTENT);
                break;
            case Protocol.NS_STATUS_CLICK:
                // Posting defers the rescan until this click callback has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startNSProcess();
                    }
                });
                break;
        }
    }

    @Override
    public void onDialogCancelClick(SweetAlertDialog dialog, int purpose) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user returns from location settings, whatever the result code, it waits 500 ms
        // and shows the location prompt again if location is still off.
        if (requestCode == Protocol.LOCATION_INTENT) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isLocationEnabled(NSActivity.this)) {
                        onDisplayLocationDialog();
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onRefresh() {
        stopRunningProcess();
        startNSProcess();
    }

    @Override
    public void onItemClick(int position, ScanDeviceModel device, View view) {
        initConnection(position, device, device.getDevice());
    }

    /**
     * Scanning is stopped before connecting. Devices named BSTRG or BSTR4 are connected in STORAGE
     * mode and all others in NORMAL mode. The flag is set after the request so stopRunningProcess
     * can tear the connection down later.
     */
    private void initConnection(int pos, ScanDeviceModel scanDeviceModel, BluetoothDevice mDevice) {
        Log.e(TAG, "onItemClick: " + scanDeviceModel.getName());
        TextFile.addData(TAG + " onItemClick: " + scanDeviceModel.getName());
        stopRunningProcess();
        onShowProgress(getString(R.string.please), getString(R.string.trying_to_connect, scanDeviceModel.getAddress()));
        if (nsService != null)
            nsService.initConnection((scanDeviceModel.getName().equals(Protocol.BSTRG) || scanDeviceModel.getName().equals(Protocol.BSTR4)) ? Protocol.STORAGE : Protocol.NORMAL, mDevice);
        isConnectionInit = true;


    }

    @Override
    public void onConnected(BluetoothGatt gatt) {
        TextFile.addData(TAG + " onConnected: ");
        onUpdateProgress(getString(R.string.please), getString(R.string.connection_successful, gatt.getDevice().getAddress()));

    }

    @Override
    public void onDisconnected(boolean isWriteSuccess, int status, String macAddress) {
        Log.e(TAG, "onDisconnected: ");
        TextFile.addData(TAG + " onDisconnected: ");
        isConnectionInit = false;
        onHideProgress();
        statusDialog(isWriteSuccess, macAddress);
    }

    /**
     * Opens a progress dialog only if none is showing. It has no confirm text and uses purpose 0,
     * so a confirm click matches no case in onDialogConfirmClick.
     */
    private void onShowProgress(String title, String content) {
        TextFile.addData(TAG + " onShowProgress: ");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sweetAlertDialog == null || !sweetAlertDialog.isShowing()) {
                    sweetAlertDialog = SweetDialog.onDialogInit(NSActivity.this, NSActivity.this, SweetAlertDialog.PROGRESS_TYPE, title, content, null, null, 0);
                    SweetDialog.onDialogShow(sweetAlertDialog);
                }
            }
        });
    }

    private void onUpdateProgress(String title, String content) {
        // Does nothing until a progress dialog has been created. Otherwise it logs and replaces
        // the title and content.
        TextFile.addData(TAG + " onUpdateProgress: ");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sweetAlertDialog != null) {
                    TextFile.addData("onUpdateProgress(): " + title + ", " + content);
                    sweetAlertDialog.setTitleText(title);
                    sweetAlertDialog.setContentText(content);
                }
            }
        });
    }

    private void onHideProgress() {
        // Dismisses with animation but keeps the reference, so a later onUpdateProgress still
        // reaches the dismissed dialog object.
        TextFile.addData(TAG + " onHideProgress: ");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: ");
                if (sweetAlertDialog != null) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            }
        });
    }

    private void statusDialog(boolean isWriteSuccess, String macAddress) {
        // Builds a new dialog on each call and overwrites the previous reference without checking
        // isShowing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The success type marks success and the warning type failure. NS_STATUS_CLICK
                // makes the confirm button restart scanning.
                sweetAlertDialogSuccess = SweetDialog.onDialogInit(NSActivity.this, NSActivity.this, isWriteSuccess ? SweetAlertDialog.SUCCESS_TYPE : SweetAlertDialog.WARNING_TYPE, isWriteSuccess ? getString(R.string.success) : getString(R.string.fail), macAddress, getString(R.string.scan), null, Protocol.NS_STATUS_CLICK);
                SweetDialog.onDialogShow(sweetAlertDialogSuccess);
            }
        });
    }
}
