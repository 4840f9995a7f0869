/*
 * Normal and storage runs are driven from the start screen. The tests check which nodes get a
 * byte, the name each node advertises afterwards, the passed and attempted counters, the
 * statistics view shown on stop, the exported CSV and the text log, and how the run reacts when
 * Bluetooth or location is switched off.
 */
package com.teldavel.meshbdfu;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teldavel.meshbdfu.ui.Activity.MainActivity;
import com.teldavel.meshbdfu.ui.Activity.ProcessActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.MeshNode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProcessTest extends AppTest {

    @Test
    public void normalPutsEachStrongBstrgNodeInNormalModeOnce() {
        // There are six BSTRG and MESHB nodes at different strengths. With the threshold at -80,
        // the nodes at -95 and at exactly -80 must be skipped.
        MeshNode first = host.node("BSTRG", "C0:00:00:00:00:01", -50, 1205);
        MeshNode second = host.node("BSTRG", "C0:00:00:00:00:02", -60, 1205);
        MeshNode mesh = host.node("MESHB", "C0:00:00:00:00:03", -40, 1205);
        MeshNode weak = host.node("BSTRG", "C0:00:00:00:00:04", -95, 1205);
        MeshNode edge = host.node("BSTRG", "C0:00:00:00:00:05", -80, 1205);
        MeshNode refusing = host.node("BSTRG", "C0:00:00:00:00:06", -50, 1205);
        refusing.refusesWrites = true;
        MainActivity main = start();
        settings(main, R.id.rbBit3, -80);
        ProcessActivity process = startProcess(main, R.id.rbNormal);
        host.run(Duration.ofSeconds(3));

        for (MeshNode node : new MeshNode[]{first, second}) {
            assertEquals(1, node.written.size());
            assertArrayEquals(new byte[]{0x02}, node.written.get(0));
            // After its single 0x02 write, each strong BSTRG node advertises as MESHB.
            assertEquals("MESHB", node.getName());
        }
        assertTrue(mesh.written.isEmpty());
        // The node at exactly -80 is not written either, so a node must be stronger than the
        // threshold.
        assertTrue(weak.written.isEmpty() && edge.written.isEmpty());
        // The refusing node keeps its BSTRG name and is not counted: passed and attempted both
        // stay at 2.
        assertEquals("BSTRG", refusing.getName());
        assertEquals("2", text(process, R.id.btnPassed));
        assertEquals("2", text(process, R.id.btnAttempted));

        // a node that shows up in storage mode again gets the byte again, but is counted once
        shadowOf(first.device).setName("BSTRG");
        host.run(Duration.ofSeconds(1));
        assertEquals(2, first.written.size());
        assertEquals("2", text(process, R.id.btnAttempted));
    }

    @Test
    public void storageStopShowsExportsAndLogsTheResults() throws Exception {
        // In 4-bit storage mode, only the MES4B node should get 0x03. The 3-bit MESHB node and the
        // BSTR4 node are left alone.
        MeshNode mesh = host.node("MES4B", "C0:00:00:00:00:11", -50, 1205);
        MeshNode other = host.node("MESHB", "C0:00:00:00:00:12", -40, 1205);
        MeshNode storage = host.node("BSTR4", "C0:00:00:00:00:13", -45, 1205);
        MainActivity main = start();
        settings(main, R.id.rbBit4, -80);
        ProcessActivity process = startProcess(main, R.id.rbStorage);
        host.run(Duration.ofSeconds(2));
        assertEquals(1, mesh.written.size());
        assertArrayEquals(new byte[]{0x03}, mesh.written.get(0));
        assertEquals("BSTR4", mesh.getName());
        assertTrue(other.written.isEmpty() && storage.written.isEmpty());

        // The running dialog's cancel button is labelled stop; pressing it shows the statistics
        // with one row.
        assertEquals(process.getString(R.string.stop), dialogText(cn.pedant.SweetAlert.R.id.cancel_button));
        clickDialog(cn.pedant.SweetAlert.R.id.cancel_button);
        assertEquals(View.VISIBLE, process.findViewById(R.id.llStatistics).getVisibility());
        RecyclerView rows = process.findViewById(R.id.recyclerStatistics);
        assertEquals(1, rows.getAdapter().getItemCount());
        String export = dialogText(cn.pedant.SweetAlert.R.id.content_text);
        File csv = new File(export.substring(export.indexOf('/')));
        // A storage row has no firmware versions, so both version fields show N/A.
        assertEquals(List.of(mesh.getAddress() + ", Passed, -, 00.N/A, N/A"), Files.readAllLines(csv.toPath()));
        // The storage write is also recorded in the text log under the node's address.
        assertTrue(log().contains("putInStorageMode: " + mesh.getAddress()));

        // Start on the finished screen opens MainActivity and finishes this screen.
        click(process.getWindow().getDecorView(), R.id.btnStart);
        assertTrue(host.launchNext() instanceof MainActivity);
        assertTrue(process.isFinishing());
    }

    @Test
    public void bluetoothOffStopsAndShowsResultsAndItsDialog() {
        MeshNode node = host.node("BSTRG", "C0:00:00:00:00:21", -50, 1205);
        ProcessActivity process = startProcess(start(), R.id.rbNormal);
        host.run(Duration.ofSeconds(1));
        // Switching Bluetooth off during a normal run fills the statistics with the one node
        // already handled.
        host.bluetooth(false);

        assertEquals(1, ((RecyclerView) process.findViewById(R.id.recyclerStatistics)).getAdapter().getItemCount());
        assertEquals(process.getString(R.string.turnonBluetooth), dialogText(cn.pedant.SweetAlert.R.id.content_text));
        clickDialog(cn.pedant.SweetAlert.R.id.confirm_button);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        host.run(Duration.ofSeconds(1));
        // After Bluetooth is turned back on, the node still has its single write a second later.
        assertEquals(1, node.written.size());

        host.location(false);
        assertEquals(process.getString(R.string.gps), dialogText(cn.pedant.SweetAlert.R.id.content_text));
    }

    /**
     * The same folder and file that TextFile.addData appends to, under external storage.
     */
    static String log() throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "MESHB/log.txt").toPath()));
    }
}
