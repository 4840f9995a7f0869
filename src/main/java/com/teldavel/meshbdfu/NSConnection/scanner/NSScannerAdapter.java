/*
 * Keeps the list of scanned devices shown on the scanner screen. Each row has a connect button
 * whose colour and label depend on the advertised name. update merges a batch of scan results:
 * findDevice looks up an existing entry, and the bit-specific parser either adds a new entry or
 * refreshes its name and RSSI. Both parsing and row colouring read Utils.getBitValue, which picks
 * the name pair: MESHB/BSTRG for BIT_3, MES4B/BSTR4 for BIT_4. Clicks go to OnDeviceClick with the
 * row's holder set as the view tag.
 */
package com.teldavel.meshbdfu.NSConnection.scanner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldavel.meshbdfu.R;
import com.teldavel.meshbdfu.common.constant.Protocol;
import com.teldavel.meshbdfu.common.constant.TextFile;
import com.teldavel.meshbdfu.common.constant.Utils;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class NSScannerAdapter extends RecyclerView.Adapter<NSScannerAdapter.ViewHolder> {

    private String TAG = getClass().getSimpleName();

    /**
     * Entries are added in the order they are first seen. That order gives the row number shown as
     * "#n".
     */
    private final List<ScanDeviceModel> mDevices = new ArrayList<>();
    private OnDeviceClick deviceClick;
    private Context context;

    public NSScannerAdapter(Context context, OnDeviceClick deviceClick) {
        this.deviceClick = deviceClick;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_scanner, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Each result is matched against existing entries before parsing, so a device seen again
     * updates its row rather than adding one. The list is refreshed once per batch, after the
     * loop.
     */
    public void update(final List<ScanResult> results) {
        for (final ScanResult result : results) {
            final ScanDeviceModel device = findDevice(result);
            parseBasedOnBit(device, result);
        }
        TextFile.addData(TAG + " update: ");
        notifyDataSetChanged();
    }

    /**
     * The bit value is read again on every result. Any value other than BIT_3 or BIT_4 means the
     * result is ignored and nothing is added.
     */
    private void parseBasedOnBit(ScanDeviceModel device, ScanResult scanResult) {
        switch (Utils.getBitValue(context)) {
            case Protocol.BIT_3:
                parseDevice3Bit(device, scanResult);
                break;
            case Protocol.BIT_4:
                parseDevice4Bit(device, scanResult);
                break;
        }
    }

    /**
     * Results without a scan record or an advertised name are skipped. Only the names MESHB and
     * BSTRG are kept: a new device gets a new entry, and a known one has its name and RSSI
     * updated.
     */
    private void parseDevice3Bit(ScanDeviceModel device, ScanResult scanResult) {
        if (scanResult.getScanRecord() == null) {
            return;
        }
        if (scanResult.getScanRecord().getDeviceName() != null) {
            if (scanResult.getScanRecord().getDeviceName().equals(Protocol.MESHB) ||
                    scanResult.getScanRecord().getDeviceName().equals(Protocol.BSTRG)) {
                if (device == null) {
                    mDevices.add(new ScanDeviceModel(scanResult));
                } else {
                    device.setName(scanResult.getScanRecord().getDeviceName());
                    device.setRssi(scanResult.getRssi());
                }
            }
        }
    }

    /**
     * Same rule as parseDevice3Bit, with the name pair MES4B and BSTR4.
     */
    private void parseDevice4Bit(ScanDeviceModel device, ScanResult scanResult) {
        if (scanResult.getScanRecord() == null) {
            return;
        }
        if (scanResult.getScanRecord().getDeviceName() != null) {
            if (scanResult.getScanRecord().getDeviceName().equals(Protocol.MES4B) ||
                    scanResult.getScanRecord().getDeviceName().equals(Protocol.BSTR4)) {
                if (device == null) {
                    mDevices.add(new ScanDeviceModel(scanResult));
                }  else {
                    device.setName(scanResult.getScanRecord().getDeviceName());
                    device.setRssi(scanResult.getRssi());
                }
            }
        }
    }

    /**
     * Linear search using ScanDeviceModel.matches. Null means the result belongs to a device not
     * yet in the list.
     */
    private ScanDeviceModel findDevice(final ScanResult result) {
        for (final ScanDeviceModel device : mDevices) {
            if (device.matches(result))
                return device;
        }
        return null;
    }

    /**
     * Empties the list and redraws, so rows are rebuilt from the next update.
     */
    public void clearDevices() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final ScanDeviceModel device = mDevices.get(position);
        // The row number is one-based; position 0 shows as "#1" followed by the name.
        holder.tvDeviceName.setText(String.format("#%d %s", (position + 1), device.getName()));
        holder.tvDeviceAddress.setText(device.getAddress());
        holder.tvDeviceRSSI.setText(String.valueOf(device.getRssi()));

        displayColorBasedOnBit(device, holder);

        holder.btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the holder as the tag lets the click handler reach this row's views
                // through view.getTag().
                view.setTag(holder);
                deviceClick.onItemClick(position, device, view);
            }
        });
    }

    private void displayColorBasedOnBit(ScanDeviceModel device, ViewHolder holder) {
        switch (Utils.getBitValue(context)){
            case Protocol.BIT_3:
                checkColorBasedOnDevice(Protocol.MESHB, Protocol.BSTRG, holder, device);
                break;
            case Protocol.BIT_4:
                checkColorBasedOnDevice(Protocol.MES4B, Protocol.BSTR4, holder, device);
                break;
        }
    }

    /**
     * A device named storageButtonName gets the blue background and the storage_ label. One named
     * normalButtonName gets the orange background and the normal_ label.
     */
    private void checkColorBasedOnDevice(String storageButtonName, String normalButtonName, ViewHolder holder, ScanDeviceModel device) {
        if (device.getName().equals(storageButtonName)) {
            holder.btnConnect.setBackground(context.getDrawable(R.drawable.button_blue));
            holder.btnConnect.setText(context.getString(R.string.storage_));
        }
        if (device.getName().equals(normalButtonName)) {
            holder.btnConnect.setBackground(context.getDrawable(R.drawable.button_orange));
            holder.btnConnect.setText(context.getString(R.string.normal_));
        }
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    /**
     * Caches the row views looked up from the raw_scanner layout so binding does not search for
     * them again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvDeviceName, tvDeviceAddress, tvDeviceRSSI;
        Button btnConnect;

        ViewHolder(View view) {
            super(view);
            tvDeviceName = view.findViewById(R.id.tvDeviceName);
            tvDeviceAddress = view.findViewById(R.id.tvDeviceAddress);
            tvDeviceRSSI = view.findViewById(R.id.tvDeviceRssi);
            btnConnect = view.findViewById(R.id.btnConnect);
        }
    }

    public interface OnDeviceClick {
        void onItemClick(int position, ScanDeviceModel device, View view);
    }
}
