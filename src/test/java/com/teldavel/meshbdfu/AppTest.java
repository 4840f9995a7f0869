package com.teldavel.meshbdfu;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.ui.Activity.MainActivity;
import com.teldavel.meshbdfu.ui.Activity.ProcessActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on the host stand-in; each test starts at MainActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Host host = new Host();

    @After
    public void closeHost() {
        host.close();
    }

    /** Opens the start screen, which first asks for the location and storage permissions. */
    protected MainActivity start() {
        MainActivity main = host.launch(MainActivity.class, null);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertTrue(Arrays.asList(ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .containsAll(Arrays.asList(Protocol.ACCESS_FINE_PERMISSION, Protocol.WRITE_PERMISSION)));
        return main;
    }

    /** Sets the start screen's bit value and RSSI threshold. */
    protected static void settings(MainActivity main, int bitId, int rssi) {
        click(main.getWindow().getDecorView(), bitId);
        ((EditText) main.findViewById(R.id.etRssi)).setText(String.valueOf(rssi));
    }

    /** Chooses a process on the start screen, presses Start and opens the process screen. */
    protected ProcessActivity startProcess(MainActivity main, int processId) {
        click(main.getWindow().getDecorView(), processId);
        click(main.getWindow().getDecorView(), R.id.btnStart);
        return (ProcessActivity) host.launchNext();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses a firmware file on the start screen, as the file picker hands it back. */
    protected static void pickFile(MainActivity main, Uri file) {
        click(main.getWindow().getDecorView(), R.id.btnFile);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    }

    protected static void click(View screen, int id) {
        screen.findViewById(id).performClick();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    protected void clickDialog(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        host.run(java.time.Duration.ZERO);
    }
}
