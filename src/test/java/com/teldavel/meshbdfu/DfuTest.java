/*
 * DFU runs are driven from the start screen against MeshNode objects that Host advertises.
 * host.run advances time, and dfuBroadcast plays the library's progress reports. The assertions
 * check the bytes each node received, the counter buttons, the dialogs, the intents collected in
 * host.dfuStarts, and the rows of the exported CSV.
 */
package com.teldavel.meshbdfu;

import android.net.Uri;
import android.widget.EditText;

import com.teldavel.meshbdfu.ui.Activity.MainActivity;
import com.teldavel.meshbdfu.ui.Activity.ProcessActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.MeshNode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DfuTest extends AppTest {
    /**
     * Every expected DFU start must carry this same Uri as its EXTRA_FILE_URI.
     */
    private static final Uri ZIP = Uri.parse("content://files/firmware.zip");

    /**
     * Fixed settings: 3-bit nodes and a threshold of -80. The checkboxes start unchecked, so each
     * click turns one on.
     */
    private ProcessActivity startDfu(MainActivity main, String version, boolean force, boolean check) {
        settings(main, R.id.rbBit3, -80);
        pickFile(main, ZIP);
        ((EditText) main.findViewById(R.id.etVersion)).setText(version);
        if (force) click(main.getWindow().getDecorView(), R.id.cbForce);
        if (check) click(main.getWindow().getDecorView(), R.id.cbCheckMode);
        return startProcess(main, R.id.rbDfu);
    }

    /** The app found the node in DFU mode and handed the zip to Nordic's library for its address. */
    private void assertDfuStarted(int starts, MeshNode node) {
        // starts counts from 1, so get(starts - 1) is the intent of that start.
        assertEquals(starts, host.dfuStarts.size());
        assertEquals(node.getAddress(), host.dfuStarts.get(starts - 1).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(ZIP, host.dfuStarts.get(starts - 1).getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
    }

    @Test
    public void checksVersionsAndUpdatesAnOlderNode() throws Exception {
        MeshNode foreign = host.node("MESHB", "D0:00:00:00:00:05", -40, 1100);
        // This node advertises no data, and the test expects nothing to be written to it even at
        // -40.
        foreign.advertisesData = false;
        MeshNode same = host.node("MESHB", "D0:00:00:00:00:01", -50, 1205);
        MeshNode newer = host.node("MESHB", "D0:00:00:00:00:02", -50, 1300);
        MeshNode older = host.node("MESHB", "D0:00:00:00:00:03", -50, 905);
        MeshNode storage = host.node("BSTRG", "D0:00:00:00:00:04", -50, 1100);
        // "001205" appears in the CSV as 00.12.05. Node versions 1205, 1300 and 905 appear as
        // 00.12.05, 00.13.00 and 00.09.05.
        ProcessActivity process = startDfu(start(), "001205", false, false);
        host.run(Duration.ofSeconds(2));

        assertEquals(2, same.written.size());
        // The first write is 0x0D followed by the six address bytes and the node's last value; the
        // second write starts with 0x0F.
        byte[] alive = same.written.get(0);
        assertEquals(0x0D, alive[0]);
        assertArrayEquals(new byte[]{(byte) 0xD0, 0, 0, 0, 0, 1, same.getLastValue()}, java.util.Arrays.copyOfRange(alive, 1, 8));
        assertEquals(0x0F, same.written.get(1)[0]);
        assertEquals(2, newer.written.size());
        // Only the older node gets a third write, the single byte 0x01.
        assertArrayEquals(new byte[]{0x01}, older.written.get(2));
        assertTrue(storage.written.isEmpty() && foreign.written.isEmpty());
        // Ignored counts the same-version node and the newer node.
        assertEquals("2", text(process, R.id.btnIgnored));

        // The library start is expected only after eleven more seconds.
        host.run(Duration.ofSeconds(11));
        assertDfuStarted(1, older);
        host.dfuBroadcast(older.getAddress(), DfuBaseService.PROGRESS_STARTING, null);
        host.dfuBroadcast(older.getAddress(), 0, null);
        host.dfuBroadcast(older.getAddress(), 50, null);
        // Progress 50 is shown as "50 %" in the uploading text.
        assertEquals(process.getString(R.string.uploading, "50 %"), dialogText(cn.pedant.SweetAlert.R.id.content_text));
        clickDialog(cn.pedant.SweetAlert.R.id.cancel_button);
        // Cancelling during the upload only shows the wait_till toast; the completed report that
        // follows still counts as passed.
        assertEquals(process.getString(R.string.wait_till), ShadowToast.getTextOfLatestToast());
        host.dfuBroadcast(older.getAddress(), DfuBaseService.PROGRESS_COMPLETED, null);

        assertEquals("1", text(process, R.id.btnPassed));
        // Attempted is 3: same, newer and older. The storage node and the node without data are
        // not counted.
        assertEquals("3", text(process, R.id.btnAttempted));
        // The export dialog's text holds the CSV path from its first '/'.
        String export = dialogText(cn.pedant.SweetAlert.R.id.content_text);
        assertEquals(List.of(same.getAddress() + ", Ignored, firmware same, 00.12.05, 00.12.05",
                newer.getAddress() + ", Ignored, device already updated, 00.13.00, 00.12.05",
                older.getAddress() + ", Passed, -, 00.09.05, 00.12.05"),
                Files.readAllLines(new File(export.substring(export.indexOf('/'))).toPath()));
    }

    @Test
    public void forceDownUpdatesANewerNodeAndCheckModeWakesStorageNodes() {
        MeshNode storage = host.node("BSTRG", "D0:00:00:00:00:11", -50, 1205);
        MeshNode newer = host.node("MESHB", "D0:00:00:00:00:12", -50, 1300);
        ProcessActivity process = startDfu(start(), "001205", true, true);
        host.run(Duration.ofSeconds(2));

        // woken without being counted, then checked as a MESHB node: same firmware
        assertArrayEquals(new byte[]{0x02}, storage.written.get(0));
        // Three writes: 0x02 first, then two more as the node is checked.
        assertEquals(3, storage.written.size());
        assertEquals("1", text(process, R.id.btnAttempted));
        // With force-down on, the node at 1300, which the first test ignored as already updated,
        // still gets 0x01.
        assertArrayEquals(new byte[]{0x01}, newer.written.get(2));
    }

    @Test
    public void aFailingUpdateIsRestartedTwiceThenScanningGoesOn() {
        MeshNode older = host.node("MESHB", "D0:00:00:00:00:21", -50, 1100);
        MeshNode later = host.node("MESHB", "D0:00:00:00:00:22", -50, 1205);
        // Removed right away so that it shows up only after the failing update gives up.
        host.nodes.remove(later);
        ProcessActivity process = startDfu(start(), "001205", false, false);
        host.run(Duration.ofSeconds(12));
        for (int start = 1; start <= 3; start++) {
            assertDfuStarted(start, older);
            // Each start is answered with a broadcast carrying 4096; the loop expects one more
            // start each time, three in all.
            host.dfuBroadcast(older.getAddress(), 0, 4096);
        }
        assertEquals(3, host.dfuStarts.size());
        // After the last failure, scanning resumes and the returning node gets its two writes
        // within a second.
        host.nodes.add(later);
        host.run(Duration.ofSeconds(1));
        assertEquals(2, later.written.size());
        assertEquals("0", text(process, R.id.btnPassed));
    }

    @Test
    public void aStopBeforeTheTransferEndsTheUpdate() {
        // stopped while the node restarts in DFU mode
        MeshNode first = host.node("MESHB", "D0:00:00:00:00:31", -50, 1100);
        ProcessActivity process = startDfu(start(), "001205", false, false);
        host.run(Duration.ofSeconds(2));
        assertArrayEquals(new byte[]{0x01}, first.written.get(2));
        // Cancelled after the 0x01 write; no library start follows, even eleven seconds later.
        clickDialog(cn.pedant.SweetAlert.R.id.cancel_button);
        host.run(Duration.ofSeconds(11));
        assertTrue(host.dfuStarts.isEmpty());

        // stopped while the library connects: the abort it reports is not retried
        MeshNode second = host.node("MESHB", "D0:00:00:00:00:32", -50, 1100);
        // Start on the process screen opens the start screen for a second run.
        click(process.getWindow().getDecorView(), R.id.btnStart);
        process = startDfu((MainActivity) host.launchNext(), "001205", false, false);
        host.run(Duration.ofSeconds(12));
        assertDfuStarted(1, second);
        host.dfuBroadcast(second.getAddress(), DfuBaseService.PROGRESS_CONNECTING, null);
        clickDialog(cn.pedant.SweetAlert.R.id.cancel_button);
        // The abort reported after the cancel must not lead to a second start.
        host.dfuBroadcast(second.getAddress(), DfuBaseService.PROGRESS_ABORTED, null);
        host.run(Duration.ofSeconds(1));
        assertEquals(1, host.dfuStarts.size());
    }
}
