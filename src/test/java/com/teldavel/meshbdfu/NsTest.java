/*
 * NSActivity and NSService are exercised through the start screen. openNs saves a bit mode and a
 * threshold of -80, opens the NS list and lets it scan for a second. The tests then read the rows,
 * press a row's button, check the byte the node received and the result dialog, refresh the list,
 * and switch Bluetooth and location off.
 */
package com.teldavel.meshbdfu;

import android.bluetooth.BluetoothAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teldavel.meshbdfu.NSConnection.NSActivity;
import com.teldavel.meshbdfu.NSConnection.NSService;
import com.teldavel.meshbdfu.ui.Activity.MainActivity;

import org.junit.Test;

import java.time.Duration;

import standin.MeshNode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NsTest extends AppTest {

    private NSActivity openNs(int bitId) {
        MainActivity main = start();
        settings(main, bitId, -80);
        click(main.getWindow().getDecorView(), R.id.btnNs);
        NSActivity ns = (NSActivity) host.launchNext();
        // One second of scanning, so the list is filled before it is read.
        host.run(Duration.ofSeconds(1));
        return ns;
    }

    private static View row(NSActivity ns, int position) {
        RecyclerView list = ns.findViewById(R.id.recyclerViewMain);
        // A RecyclerView creates view holders only after measure and layout; without this,
        // findViewHolderForAdapterPosition returns null. 480 by 800 is large enough for the rows
        // the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(NSActivity ns, int position, int id) {
        return ((TextView) row(ns, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsNodesAndSwitchesOneNodesMode() {
        MeshNode mesh = host.node("MESHB", "E0:00:00:00:00:01", -50, 1205);
        MeshNode storage = host.node("BSTRG", "E0:00:00:00:00:02", -60, 1205);
        // A 4-bit name at the strongest RSSI, yet in 3-bit mode the list holds only the other two
        // nodes.
        host.node("MES4B", "E0:00:00:00:00:03", -40, 1205);
        NSActivity ns = openNs(R.id.rbBit3);
        // NSService must be running in the foreground with a notification.
        assertNotNull(shadowOf(host.service(NSService.class)).getLastForegroundNotification());

        RecyclerView list = ns.findViewById(R.id.recyclerViewMain);
        assertEquals(2, list.getAdapter().getItemCount());
        // Each row's name is shown as "#" plus a number, then the advertised name.
        assertEquals("#1 MESHB", rowText(ns, 0, R.id.tvDeviceName));
        assertEquals(mesh.getAddress(), rowText(ns, 0, R.id.tvDeviceAddress));
        assertEquals("-50", rowText(ns, 0, R.id.tvDeviceRssi));
        // The button is labelled with the mode it switches to: the MESHB row offers storage, the
        // BSTRG row offers normal.
        assertEquals("storage", rowText(ns, 0, R.id.btnConnect));
        assertEquals("normal", rowText(ns, 1, R.id.btnConnect));

        row(ns, 0).findViewById(R.id.btnConnect).performClick();
        host.run(Duration.ofMillis(500));
        // Pressing the MESHB row's button writes 0x03 to that node within half a second.
        assertArrayEquals(new byte[]{0x03}, mesh.written.get(0));
        assertEquals(ns.getString(R.string.success), dialogText(cn.pedant.SweetAlert.R.id.title_text));
        // The success dialog shows the node's address.
        assertEquals(mesh.getAddress(), dialogText(cn.pedant.SweetAlert.R.id.content_text));

        clickDialog(cn.pedant.SweetAlert.R.id.confirm_button);
        host.run(Duration.ofSeconds(1));
        // After confirming and a second of scanning, the same node is listed under BSTRG.
        assertEquals("#1 BSTRG", rowText(ns, 0, R.id.tvDeviceName));
        row(ns, 0).findViewById(R.id.btnConnect).performClick();
        host.run(Duration.ofMillis(500));
        // The second press writes 0x02 to that same node, and the other listed node gets nothing.
        assertArrayEquals(new byte[]{0x02}, mesh.written.get(1));
        assertTrue(storage.written.isEmpty());
    }

    @Test
    public void bit4ListAndRefreshAndTheFailurePath() {
        host.node("MESHB", "E0:00:00:00:00:11", -50, 1205);
        // In 4-bit mode, only this BSTR4 node is listed; the MESHB node is not.
        MeshNode node = host.node("BSTR4", "E0:00:00:00:00:12", -60, 1205);
        // The 0x02 is still recorded, but the node refuses it, so the fail dialog is expected.
        node.refusesWrites = true;
        NSActivity ns = openNs(R.id.rbBit4);
        RecyclerView list = ns.findViewById(R.id.recyclerViewMain);
        assertEquals(1, list.getAdapter().getItemCount());
        row(ns, 0).findViewById(R.id.btnConnect).performClick();
        host.run(Duration.ofMillis(500));
        assertArrayEquals(new byte[]{0x02}, node.written.get(0));
        assertEquals(ns.getString(R.string.fail), dialogText(cn.pedant.SweetAlert.R.id.title_text));
        clickDialog(cn.pedant.SweetAlert.R.id.confirm_button);

        // Built with false as the last argument; the test expects the fail dialog without any
        // recorded write.
        MeshNode broken = new MeshNode("MES4B", "E0:00:00:00:00:13", -55, 1205, false);
        host.nodes.add(broken);
        host.nodes.remove(node);
        SwipeRefreshLayout refresh = ns.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ns).onRefresh();
        assertTrue(refresh.isRefreshing());
        host.run(Duration.ofSeconds(1));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("#1 MES4B", rowText(ns, 0, R.id.tvDeviceName));

        row(ns, 0).findViewById(R.id.btnConnect).performClick();
        host.run(Duration.ofMillis(500));
        assertEquals(ns.getString(R.string.fail), dialogText(cn.pedant.SweetAlert.R.id.title_text));
        assertTrue(broken.written.isEmpty());
    }

    @Test
    public void bluetoothAndLocationOffShowTheirDialogs() {
        NSActivity ns = openNs(R.id.rbBit3);
        // Switching Bluetooth off shows the turnonBluetooth dialog, and its confirm button turns
        // the adapter back on.
        host.bluetooth(false);
        assertEquals(ns.getString(R.string.turnonBluetooth), dialogText(cn.pedant.SweetAlert.R.id.content_text));
        clickDialog(cn.pedant.SweetAlert.R.id.confirm_button);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // Switching location off shows the gps dialog.
        host.location(false);
        assertEquals(ns.getString(R.string.gps), dialogText(cn.pedant.SweetAlert.R.id.content_text));
    }
}
