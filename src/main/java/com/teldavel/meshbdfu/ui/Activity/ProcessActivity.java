/*
 * Runs the screen that follows one device process (DFU, normal or storage) and reports its
 * results. onCreate reads the process type and DFU settings from the launching intent into a
 * ProcessSection, registers on EventBus and starts ProcessService; each ServiceEvent from the
 * service is answered by posting that section sticky. From then on, DialogEvents drive a progress
 * dialog and StatisticsEvents drive three counters. A STOP dialog event or a
 * Bluetooth/location-off GeneralEvent shows the results and, when there are rows, writes a CSV.
 * Pressing Stop posts the dialog event back as CLICK, and onDestroy unregisters and stops the
 * service.
 */
package com.teldavel.meshbdfu.ui.Activity;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldavel.meshbdfu.R;
import com.teldavel.meshbdfu.common.constant.CsvFile;
import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.SweetDialog;
import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;
import com.teldavel.meshbdfu.common.event.DialogEvents;
import com.teldavel.meshbdfu.common.event.GeneralEvent;
import com.teldavel.meshbdfu.common.event.ProcessSection;
import com.teldavel.meshbdfu.common.event.ServiceEvent;
import com.teldavel.meshbdfu.common.event.StatisticsEvent;
import com.teldavel.meshbdfu.ui.Service.ProcessService;
import com.teldavel.meshbdfu.ui.SweetAlert.SweetAlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

public class ProcessActivity extends AppCompatActivity implements SweetDialog.onDialogClickListener,
        View.OnClickListener {
    private Uri uriFileName;
    private String strVersionName;
    /**
     * Prefix for the Logcat lines and for the entries this class writes with TextFile.addData.
     */
    private String TAG = getClass().getSimpleName();
    private TextView tvNoData, tvType;
    private RecyclerView recyclerViewStatistics;
    private SweetAlertDialog sweetAlertDialog, sweetAlertDialogProcess, sweetAlertDialogLocation;
    private DialogEvents dialogEvents;
    private Button btnAttempted, btnPassed, btnIgnored;
    /**
     * These counters start at zero and only grow, in onStatisticsEvent; nothing in this class
     * resets them while the activity lives.
     */
    private int attemptedCount = 0, passedCount = 0, ignoredCount = 0;
    private LinearLayout linearLayout;
    /**
     * Read only in the DFU case, so they stay false for the other process types.
     */
    private boolean isCheckForceDown, isCheckMode;
    /**
     * Built in onCreate and filled from the intent, then handed to the service whenever a
     * ServiceEvent arrives.
     */
    private ProcessSection section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display stays on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_process);
        linearLayout = findViewById(R.id.llStatistics);
        btnAttempted = findViewById(R.id.btnAttempted);
        btnPassed = findViewById(R.id.btnPassed);
        btnIgnored = findViewById(R.id.btnIgnored);
        tvNoData = findViewById(R.id.tvNoData);
        tvType = findViewById(R.id.tvType);
        recyclerViewStatistics = findViewById(R.id.recyclerStatistics);
        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);
        // Registration comes before the service is started, so events the service posts can reach
        // this activity.
        EventBus.getDefault().register(this);
        onStartService(this);
        section = new ProcessSection();


        // A missing extra reads as 0. That passes this check but matches no case, so the section
        // keeps its default type. Only -1 skips the switch entirely.
        if (getIntent() != null && getIntent().getIntExtra(Protocol.PROCESS_TYPE, 0) != -1) {
            // The extra is read again with the same default of 0 as the check above.
            switch (getIntent().getIntExtra(Protocol.PROCESS_TYPE, 0)) {
                case Protocol.DFU:
                    section.setProcessType(Protocol.DFU);
                    // The field is assigned only when the extra is present, otherwise it stays
                    // null; the version string below is null when its extra is absent.
                    if (getIntent().getParcelableExtra(Protocol.URI_NAME) != null)
                        uriFileName = getIntent().getParcelableExtra(Protocol.URI_NAME);
                    strVersionName = getIntent().getStringExtra(Protocol.VERSION);
                    isCheckForceDown = getIntent().getBooleanExtra(Protocol.CHECK_FORCE, false);
                    isCheckMode = getIntent().getBooleanExtra(Protocol.CHECK_MODE, false);
                    section.setStrVersion(strVersionName);
                    section.setUriFileName(uriFileName);
                    section.setCheckForceDown(isCheckForceDown);
                    section.setCheckMode(isCheckMode);
                    tvType.setText(getString(R.string.dfu));
                    break;
                case Protocol.NORMAL:
                    Log.e(TAG, "onCreate NORMAL: ");
                    tvType.setText(getString(R.string.normal));
                    section.setProcessType(Protocol.NORMAL);
                    break;
                case Protocol.STORAGE:
                    Log.e(TAG, "onCreate STORAGE: ");
                    tvType.setText(getString(R.string.storage));
                    section.setProcessType(Protocol.STORAGE);
                    break;
            }
        }
        // Uses the type held by the section, so a type that matched no case above logs whatever
        // ProcessSection holds by default.
        storeFile(section.getProcessType());

    }

    /**
     * Writes the chosen settings to the text log. An unknown type writes nothing.
     */
    private void storeFile(int processType) {
        switch (processType) {
            case Protocol.DFU:
                TextFile.addData("uriFileName: " + uriFileName +  "\nstrVersionName: " +  strVersionName +
                        "\ncheckForceDown: " +  isCheckForceDown +
                        "\ncheckMode: " +  isCheckMode + "\n");
                TextFile.addData("Process Type: DFU");
                break;
            case Protocol.NORMAL:
                TextFile.addData("Process Type: NORMAL");
                break;
            case Protocol.STORAGE:
                TextFile.addData("Process Type: STORAGE");
                break;
        }
    }

    @Subscribe
    public void getServiceEvent(ServiceEvent serviceEvent) {
        // Sticky posting lets EventBus keep the latest ProcessSection, so a subscriber that
        // registers later still receives it.
        EventBus.getDefault().postSticky(section);
    }


    /**
     * Dialog codes: SHOW opens a new progress dialog, UPDATE updates it, DISMISS dismisses it, and
     * STOP dismisses it and shows the results. The event is kept because onDialogCancelClick reads
     * it later. CLICK is posted back by this class, arrives here too and matches no case.
     */
    @Subscribe
    public void onDialogEvent(DialogEvents dialogEvents) {
        // Stored before the switch for every code, so onDialogCancelClick works on the most recent
        // event.
        this.dialogEvents = dialogEvents;
        switch (dialogEvents.getDialogEvent()) {
            case Protocol.DISMISS:
                Log.e(TAG, "onDialogEvent DISMISS: ");
                SweetDialog.onDialogDismiss(sweetAlertDialogProcess);
                break;
            case Protocol.SHOW:
                // Any dialog still showing is dismissed first, so a second SHOW leaves no old
                // dialog open behind the new one.
                if (sweetAlertDialogProcess != null) {
                    SweetDialog.onDialogDismiss(sweetAlertDialogProcess);
                }
                onShowProcessDialog(dialogEvents.getTitle(), dialogEvents.getContent());
                break;
            case Protocol.UPDATE:
                // Acts on the field as it is now; a SHOW whose runnable has not run yet has not
                // replaced it.
                SweetDialog.onDialogUpdate(sweetAlertDialogProcess, dialogEvents.getTitle(),
                        dialogEvents.getContent());
                break;
            case Protocol.STOP:
                TextFile.addData(TAG + " onDialogEvent STOP: ");
                SweetDialog.onDialogDismiss(sweetAlertDialogProcess);
                // The result list comes from the data carried by the STOP event.
                onDisplayUI(dialogEvents.getData());
                break;

        }
    }


    /**
     * Every event counts as attempted. PASSED also counts as passed and IGNORED as ignored. Any
     * other type is counted only as attempted. The counters change on the posting thread, while
     * the button text is set on the main looper. Each runnable reads the field when it runs, so it
     * shows the latest count.
     */
    @Subscribe
    public void onStatisticsEvent(StatisticsEvent statisticsEvent) {
        // Counted right away on the posting thread; only the button text waits for the main
        // looper.
        attemptedCount = attemptedCount + 1;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TextFile.addData(TAG + " onStatisticsEvent attemptedCount: " + attemptedCount);
                btnAttempted.setText("" + attemptedCount);
            }
        });

        switch (statisticsEvent.getEventType()) {
            case Protocol.PASSED:
                passedCount = passedCount + 1;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TextFile.addData(TAG + " onStatisticsEvent passedCount: " + passedCount);
                        btnPassed.setText("" + passedCount);
                    }
                });
                break;
            case Protocol.IGNORED:
                ignoredCount = ignoredCount + 1;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TextFile.addData(TAG + " onStatisticsEvent ignoredCount: " + ignoredCount);
                        btnIgnored.setText("" + ignoredCount);
                    }
                });
                break;
        }
    }

    /**
     * The Stop button reports MAIN_PROCESS, which onDialogCancelClick handles. This dialog is only
     * opened from SHOW in onDialogEvent, after dialogEvents has been assigned.
     */
    public void onShowProcessDialog(final String title, final String content) {
        // EventBus handlers without a thread mode run on the posting thread, so the dialog is
        // built and shown on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The field is set only when this runnable runs. Until then, DISMISS or UPDATE act
                // on the previous dialog.
                sweetAlertDialogProcess = SweetDialog.onDialogInit(ProcessActivity.this,
                        ProcessActivity.this, SweetAlertDialog.PROGRESS_TYPE, title, content,
                        null, getString(R.string.stop), Protocol.MAIN_PROCESS);
                SweetDialog.onDialogShow(sweetAlertDialogProcess);
            }
        });
    }

    public void onStartService(Context context) {
        TextFile.addData(TAG + " onStartService: ");
        // Skipped when the service already runs, so reopening this screen does not start it twice.
        if (!Utils.isMyServiceRunning(ProcessService.class, context)) {
            Intent serviceIntent = new Intent(context,
                    ProcessService.class);
            // From Android 8 on, a service started with startForegroundService is expected to call
            // startForeground soon after it starts.
            if (Utils.checkIfVersionIsOreoOrAbove()) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /**
     * The dialog is dismissed for every purpose, including FILE_CLICK, which has no further
     * handling here. BT_OFF turns on Bluetooth. LOCATION_OFF opens location settings with request
     * code LOCATION_INTENT, which onActivityResult handles.
     */
    @Override
    public void onDialogConfirmClick(SweetAlertDialog sweetAlertDialog, int purpose) {
        // Dismissed before the switch, so every purpose closes the dialog even when no case
        // matches.
        sweetAlertDialog.dismissWithAnimation();
        switch (purpose) {
            case Protocol.BT_OFF:
                TextFile.addData(TAG + " onDialogConfirmClick BT_OFF: ");
                BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothManager.getAdapter().enable();
                break;

            case Protocol.LOCATION_OFF:
                TextFile.addData(TAG + " onDialogConfirmClick LOCATION_OFF: ");
                // The result comes back to onActivityResult under LOCATION_INTENT.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Protocol.LOCATION_INTENT);
                break;
        }
    }

    /**
     * Marks the last received DialogEvents object as cancelled, sets its code to CLICK and posts it
     * sticky for the service. That object is the same instance this class holds, so the stored
     * copy changes too.
     */
    @Override
    public void onDialogCancelClick(SweetAlertDialog sweetAlertDialog, int purpose) {
        switch (purpose) {
            case Protocol.MAIN_PROCESS:
                TextFile.addData(TAG + " onDialogCancelClick MAIN_PROCESS: ");
                // The cancel flag and the CLICK code are set on the stored event before it is
                // posted, so the service sees both.
                dialogEvents.setCheckCancel(true);
                dialogEvents.setDialogEvent(Protocol.CLICK);
                EventBus.getDefault().postSticky(dialogEvents);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used. Location is checked again 500 ms later, and the dialog
        // returns while it is still off, so it keeps reappearing until location is on.
        if (requestCode == Protocol.LOCATION_INTENT) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isLocationEnabled(ProcessActivity.this)) {
                        onDisplayLocationDialog();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TextFile.addData(TAG + " onDestroy: ");
        // Open dialogs are dismissed, then the subscription is dropped so no more events reach
        // this activity, and the service is stopped along with the screen.
        SweetDialog.onDialogDismiss(sweetAlertDialogProcess);
        SweetDialog.onDialogDismiss(sweetAlertDialog);
        SweetDialog.onDialogDismiss(sweetAlertDialogLocation);
        EventBus.getDefault().unregister(this);
        stopService(new Intent(this, ProcessService.class));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnStart:
                TextFile.addData(TAG + " onClick: ");
                // Goes back to MainActivity. finish() then leads to onDestroy, which stops the
                // service.
                startActivity(new Intent(ProcessActivity.this, MainActivity.class));
                finish();
                break;
        }
    }

    private void onDisplayStatistics(JSONArray deviceStatistics) {
        TextFile.addData(TAG + " onDisplayStatistics: ");
        // Each call builds a new adapter and layout manager, so a later result set replaces the
        // earlier list.
        recyclerViewStatistics.setHasFixedSize(true);
        StatisticsAdapter statisticsAdapter = new StatisticsAdapter(this, deviceStatistics);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerViewStatistics.setLayoutManager(mLayoutManager);
        recyclerViewStatistics.setAdapter(statisticsAdapter);
    }

    private void onDisplayUI(JSONArray data) {
        // The statistics panel becomes visible in both branches; only its content differs.
        linearLayout.setVisibility(View.VISIBLE);
        // Null or empty data writes no CSV and shows the no-data label. Otherwise the CSV is
        // written before the list is shown.
        if (data != null && data.length() > 0){
            storeInCsv(data);
            TextFile.addData(TAG + " onDisplayUI: " + data.toString());
            Log.e(TAG, "onDialogEvent STOP: " + data);
            onDisplayStatistics(data);
        } else {
            TextFile.addData(TAG + " onDisplayUI No data Available: ");
            tvNoData.setVisibility(View.VISIBLE);
        }

    }

    @Subscribe
    public void onGeneralEvent(GeneralEvent generalEvent) {
        // BT_ON and LOCATION_ON are only logged. The two OFF cases show whatever results the event
        // carries, then ask the user to turn the radio or location back on.
        switch (generalEvent.getGeneralEventType()) {
            case Protocol.BT_ON:
                Log.e(TAG, "onGeneralEvent BT_ON: ");
                break;

            case Protocol.LOCATION_ON:
                Log.e(TAG, "onGeneralEvent LOCATION_ON: ");
                break;

            case Protocol.LOCATION_OFF:
                onDisplayUI(generalEvent.getData());
                onDisplayLocationDialog();
                break;

            case Protocol.BT_OFF:
                onDisplayUI(generalEvent.getData());
                showBluetoothDialog();
                break;
        }
    }

    private void showBluetoothDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only a confirm button is given (cancel text null). Its purpose BT_OFF makes
                // onDialogConfirmClick enable the Bluetooth adapter.
                sweetAlertDialog = SweetDialog.onDialogInit(ProcessActivity.this,
                        ProcessActivity.this,
                        SweetAlertDialog.CUSTOM_IMAGE_TYPE, getString(R.string.alert),
                        getString(R.string.turnonBluetooth), getString(R.string.enable), null, Protocol.BT_OFF);
                SweetDialog.onDialogShow(sweetAlertDialog);
            }
        });
    }

    private void onDisplayLocationDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The purpose LOCATION_OFF makes the confirm button open the system location
                // settings.
                sweetAlertDialogLocation = SweetDialog.onDialogInit(ProcessActivity.this,
                        ProcessActivity.this,
                        SweetAlertDialog.CUSTOM_IMAGE_TYPE, getString(R.string.gps_permission),
                        getString(R.string.gps), getString(R.string.enable), null, Protocol.LOCATION_OFF);
                SweetDialog.onDialogShow(sweetAlertDialogLocation);

            }
        });

    }
    /**
     * Creates a CSV named by process type, then writes one row per device. Row layout: address,
     * status, reason, "00." + device version, update version. Example: device version "1.2" and
     * update "1.3" give "…, 00.1.2, 1.3". A stored "N/A" becomes "00.N/A". An unknown status
     * writes "null" for both status and reason.
     */
    private void storeInCsv(JSONArray data) {
        // A type outside these three creates no file here before the rows are added.
        switch (section.getProcessType()) {
            case Protocol.DFU:
                CsvFile.createStatisticsDatafile("DFU");
                break;
            case Protocol.NORMAL:
                CsvFile.createStatisticsDatafile("NORMAL");
                break;
            case Protocol.STORAGE:
                CsvFile.createStatisticsDatafile("STORAGE");
                break;
        }
        try {

            for (int i = 0; i < data.length(); i++) {

                // A row missing any of these keys throws JSONException, so the loop stops at that
                // row and the rest of the try block is skipped.
                String address = data.getJSONObject(i).getString(Statistics.ADDRESS);
                int status = data.getJSONObject(i).getInt(Statistics.STATUS);
                String deviceVersion = data.getJSONObject(i).getString(Statistics.DEVICE_VERSION);
                String userVersion = data.getJSONObject(i).getString(Statistics.UPDATE_VERSION);
                Log.e(TAG, "storeInCsv: " + deviceVersion + ", " + userVersion);
                String dStatus = null, reason = null;
                switch (status) {
                    case Protocol.VERSION_ERROR:
                        dStatus = getString(R.string.ignored);
                        reason = getString(R.string.device_already_updated);
                        break;
                    case Protocol.VERSION_SAME:
                        dStatus = getString(R.string.ignored);
                        reason = getString(R.string.firmware_same);
                        break;
                    case Protocol.SUCCESS:
                        dStatus = getString(R.string.passed);
                        reason = "-";
                        break;
                }
                CsvFile.addStatisticsData(address + ", " + dStatus + ", " + reason + ", 00."
                        + deviceVersion + ", " + userVersion);

            }

            // The dialog shows the file's path and is shown only when CsvFile reports a file.
            if (CsvFile.getFile() != null)
                showCsvSuccessDialog(CsvFile.getFile().toString());
            // The path string is captured before the buffer is closed, so the queued dialog does
            // not depend on the open file.
            CsvFile.closeBuffer();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showCsvSuccessDialog(final String name) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Its purpose FILE_CLICK matches no case in onDialogConfirmClick, so OK only
                // dismisses it.
                sweetAlertDialog = SweetDialog.onDialogInit(ProcessActivity.this,
                        ProcessActivity.this,
                        SweetAlertDialog.SUCCESS_TYPE, getString(R.string.success),
                        getString(R.string.export, name),
                        getString(R.string.ok), null,
                        Protocol.FILE_CLICK);
                SweetDialog.onDialogShow(sweetAlertDialog);
            }
        });
    }

}
