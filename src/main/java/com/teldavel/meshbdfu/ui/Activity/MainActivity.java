/*
 * Settings pass to the next screen in two ways. The bit value and RSSI threshold go into default
 * shared preferences, where Utils reads them back. The process choice and the DFU inputs go as
 * Intent extras. onCreate first fills the bit and RSSI controls from those same preferences, so a
 * new run starts from the last saved values. Both the Start and NS buttons save the settings
 * before they leave the screen. The firmware Uri exists only after the picker returns to
 * onActivityResult, and only the DFU branch of onStartProcess reads it.
 */
package com.teldavel.meshbdfu.ui.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldavel.meshbdfu.NSConnection.NSActivity;
import com.teldavel.meshbdfu.R;
import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;

/**
 * The start screen. It takes the process type and, for DFU, the firmware zip, the version and the
 * force-down and check-mode boxes, saves the bit value and RSSI threshold for Utils, and starts
 * ProcessActivity or opens NSActivity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The simple class name, "MainActivity", prefixes this screen's lines in the text log.
     */
    private String TAG = getClass().getSimpleName();
    private RadioGroup rgProcess, rgBit;
    private TextView tvFile;
    private EditText etVersion, etRssi;
    private CheckBox cbForce, cbCheckMode;
    /**
     * Stays null until the picker returns RESULT_OK with data; while it is null, a DFU start is
     * refused.
     */
    private Uri uriFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rgProcess = findViewById(R.id.rgProcess);
        rgBit = findViewById(R.id.rgBit);
        tvFile = findViewById(R.id.tvFile);
        etVersion = findViewById(R.id.etVersion);
        etRssi = findViewById(R.id.etRssi);
        cbForce = findViewById(R.id.cbForce);
        cbCheckMode = findViewById(R.id.cbCheckMode);
        findViewById(R.id.btnFile).setOnClickListener(this);
        findViewById(R.id.btnStart).setOnClickListener(this);
        findViewById(R.id.btnNs).setOnClickListener(this);
        // Any saved value other than BIT_4, including the BIT_3 default, checks the 3-bit button.
        rgBit.check(Utils.getBitValue(this) == Protocol.BIT_4 ? R.id.rbBit4 : R.id.rbBit3);
        // Shows the saved threshold, or -100 when none has been saved yet.
        etRssi.setText(String.valueOf(Utils.getRssiValue(this)));
        TextFile.addData(TAG + " onCreate: ");
        // Permissions are requested at runtime only from API 23. The request runs on every
        // onCreate, so a recreated screen asks again.
        if (Utils.checkIfVersionIsMarshMallowOrAbove()) {
            ActivityCompat.requestPermissions(this, new String[]{Protocol.ACCESS_FINE_PERMISSION,
                    Protocol.ACCESS_COARSE_PERMISSION, Protocol.READ_PERMISSION, Protocol.WRITE_PERMISSION},
                    Protocol.REQUEST_PERMISSION_REQ_CODE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFile:
                // The picker's answer comes back to onActivityResult under FILE_INTENT; only zip
                // content that can be opened is offered.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("application/zip");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, Protocol.FILE_INTENT);
                break;
            case R.id.btnStart:
                // Saved first so that the next screen's Utils.getBitValue and getRssiValue already
                // see what is on this screen. apply() updates the in-memory preferences at once.
                saveSettings();
                onStartProcess();
                break;
            case R.id.btnNs:
                saveSettings();
                startActivity(new Intent(this, NSActivity.class));
                break;
        }
    }

    /**
     * Saves the bit value and the RSSI threshold that Utils.getBitValue and getRssiValue read. An
     * empty or unreadable RSSI keeps the saved one.
     */
    private void saveSettings() {
        int rssi;
        try {
            // Example: " -80 " trims to -80. An empty field or "abc" throws, and the catch falls
            // back to the value already saved.
            rssi = Integer.parseInt(etRssi.getText().toString().trim());
        } catch (NumberFormatException e) {
            rssi = Utils.getRssiValue(this);
        }
        // BIT_4 is stored only when rbBit4 is checked, so having no bit button checked stores
        // BIT_3.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(Protocol.BIT_VALUE, rgBit.getCheckedRadioButtonId() == R.id.rbBit4 ? Protocol.BIT_4 : Protocol.BIT_3)
                .putInt(Protocol.RSSI_VALUE, rssi)
                .apply();
    }

    /**
     * A DFU start needs the firmware file and a version of at least four digits, which the
     * statistics show as "12.05" and so on.
     */
    private void onStartProcess() {
        Intent intent = new Intent(this, ProcessActivity.class);
        // Any id other than Normal or Storage, including no selection, falls into the DFU branch.
        int checkedId = rgProcess.getCheckedRadioButtonId();
        if (checkedId == R.id.rbNormal) {
            intent.putExtra(Protocol.PROCESS_TYPE, Protocol.NORMAL);
        } else if (checkedId == R.id.rbStorage) {
            intent.putExtra(Protocol.PROCESS_TYPE, Protocol.STORAGE);
        } else {
            String strVersion = etVersion.getText().toString().trim();
            // Only the character count is checked: "1205" and "001205" pass, "905" fails. The
            // settings are already saved when this refusal returns.
            if (uriFileName == null || strVersion.length() < 4) {
                Utils.toast(this, getString(R.string.file_version_needed));
                return;
            }
            intent.putExtra(Protocol.PROCESS_TYPE, Protocol.DFU);
            intent.putExtra(Protocol.URI_NAME, uriFileName);
            intent.putExtra(Protocol.VERSION, strVersion);
            intent.putExtra(Protocol.CHECK_FORCE, cbForce.isChecked());
            intent.putExtra(Protocol.CHECK_MODE, cbCheckMode.isChecked());
        }
        // Logs the Bundle's string form, so the chosen type and any DFU extras go into the text
        // log.
        TextFile.addData(TAG + " onStartProcess: " + intent.getExtras());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one with no Uri leaves the file chosen before.
        if (requestCode == Protocol.FILE_INTENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uriFileName = data.getData();
            tvFile.setText(uriFileName.toString());
        }
    }
}
