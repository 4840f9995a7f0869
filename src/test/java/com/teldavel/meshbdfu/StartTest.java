/*
 * Drives the main screen through its start controls and checks what each start hands on. A process
 * start must keep the chosen settings, open the process screen for that type and bring its service
 * into the foreground. A DFU start must pass the picked file, the typed version and both check
 * boxes as intent extras. A start with no file, or with no version, must open nothing.
 */
package com.teldavel.meshbdfu;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.Utils;
import com.teldavel.meshbdfu.ui.Activity.MainActivity;
import com.teldavel.meshbdfu.ui.Activity.ProcessActivity;
import com.teldavel.meshbdfu.ui.Service.ProcessService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startsTheChosenProcessWithItsSettingsAndService() {
        MainActivity main = start();
        // Utils reads these values back from main below, so the test shows that the settings stay
        // stored after the process screen opens.
        settings(main, R.id.rbBit4, -70);
        ProcessActivity process = startProcess(main, R.id.rbStorage);

        assertEquals(4, Utils.getBitValue(main));
        assertEquals(-70, Utils.getRssiValue(main));
        // With 0 as the fallback, a missing PROCESS_TYPE extra passes only if STORAGE itself is 0.
        assertEquals(Protocol.STORAGE, process.getIntent().getIntExtra(Protocol.PROCESS_TYPE, 0));
        assertEquals("Storage", text(process, R.id.tvType));
        // A last foreground notification exists only if ProcessService was started and called
        // startForeground.
        Service service = host.service(ProcessService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void dfuStartCarriesFileVersionAndBoxes() {
        MainActivity main = start();
        Uri zip = Uri.parse("content://files/firmware.zip");
        pickFile(main, zip);
        ((EditText) main.findViewById(R.id.etVersion)).setText("120503");
        // Only the check-mode box is clicked, so CHECK_MODE must be true and CHECK_FORCE false.
        // Each read below uses the opposite value as its fallback, so a missing extra fails.
        click(main.getWindow().getDecorView(), R.id.cbCheckMode);
        click(main.getWindow().getDecorView(), R.id.btnStart);

        // Robolectric removes the intent from its queue here, so a second read would not see it
        // again.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Protocol.DFU, intent.getIntExtra(Protocol.PROCESS_TYPE, 0));
        assertEquals(zip, intent.getParcelableExtra(Protocol.URI_NAME));
        assertEquals("120503", intent.getStringExtra(Protocol.VERSION));
        assertFalse(intent.getBooleanExtra(Protocol.CHECK_FORCE, true));
        assertTrue(intent.getBooleanExtra(Protocol.CHECK_MODE, false));
        // No settings step ran in this test, so the stored bit value must still be the default.
        assertEquals(Utils.DEFAULT_BIT_VALUE, Utils.getBitValue(main));
    }

    @Test
    public void dfuStartIsRefusedWithoutFileOrVersion() {
        MainActivity main = start();
        ((EditText) main.findViewById(R.id.etVersion)).setText("120503");
        click(main.getWindow().getDecorView(), R.id.btnStart);
        // Nothing was picked, so the start is refused: no activity is queued and the
        // file_version_needed toast appears.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.file_version_needed), ShadowToast.getTextOfLatestToast());

        // The same refusal is now caused by an empty version. Only the missing start is checked,
        // because the latest toast could still be the earlier one.
        pickFile(main, Uri.parse("content://files/firmware.zip"));
        ((EditText) main.findViewById(R.id.etVersion)).setText("");
        click(main.getWindow().getDecorView(), R.id.btnStart);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
