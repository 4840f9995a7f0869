/*
 * Binds the device-result JSONArray from ProcessActivity to a RecyclerView, one item per array
 * element. Each item inflates R.layout.raw, and ViewHolder keeps its four views so
 * onBindViewHolder only reads the address and status and sets text, colours and backgrounds.
 * Strings, colours and drawables come from the activity that created the adapter.
 */
package com.teldavel.meshbdfu.ui.Activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldavel.meshbdfu.R;
import com.teldavel.meshbdfu.common.constant.Protocol;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows one row per device object. VERSION_ERROR or VERSION_SAME is ignored, shown in orange with
 * a reason. SUCCESS is passed, shown in green with the reason hidden.
 */
public class StatisticsAdapter extends RecyclerView.Adapter<StatisticsAdapter.ViewHolder> {
    /**
     * The array given by the activity, held as the same instance; the list length follows it.
     */
    private JSONArray mDevices;
    private String TAG = getClass().getSimpleName();
    private ProcessActivity mainActivity;

    StatisticsAdapter(ProcessActivity activity, JSONArray deviceStatistics) {
        mainActivity = activity;
        mDevices = deviceStatistics;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Fallbacks for a failed read: a null address shows the mac_not text, and status stays 0.
        String address = null;
        int status = 0;
        try {

            // If reading ADDRESS throws, STATUS is not read either, so the row keeps both
            // fallbacks.
            address = mDevices.getJSONObject(position).getString(Statistics.ADDRESS);
            status = mDevices.getJSONObject(position).getInt(Statistics.STATUS);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.tvMac.setText(mainActivity.getString(R.string.mac_address,
                address != null ? address : mainActivity.getString(R.string.mac_not)));

        switch (status) {
            case Protocol.VERSION_ERROR:
                holder.tvStatus.setText(mainActivity.getString(R.string.status,
                        mainActivity.getString(R.string.ignored)));
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                // The reason view is made visible again here, because a recycled view may have
                // been hidden by a SUCCESS row.
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvReason.setText(mainActivity.getString(R.string.reason,
                        mainActivity.getString(R.string.device_already_updated)));
                holder.tvReason.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                // The counter button's background matches the status colour: orange for ignored
                // rows, green for passed ones.
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_orange));
                break;
            case Protocol.VERSION_SAME:
                holder.tvStatus.setText(mainActivity.getString(R.string.status,
                        mainActivity.getString(R.string.ignored)));
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvReason.setText(mainActivity.getString(R.string.reason,
                        mainActivity.getString(R.string.firmware_same)));
                holder.tvReason.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_orange));
                break;
            case Protocol.SUCCESS:
                holder.tvStatus.setText(mainActivity.getString(R.string.status,
                        mainActivity.getString(R.string.passed)));
                // The reason must be hidden explicitly, because a recycled view may still be
                // visible from an ignored row.
                holder.tvReason.setVisibility(View.GONE);
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.green));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_green));
                break;
        }
        // The counter shows the 1-based position, so the first row reads "1".
        holder.btnCounter.setText(String.valueOf(position + 1));
    }


    @Override
    public int getItemCount() {
        // Read from the array on each call, so the count follows its current length.
        return mDevices.length();
    }


    @Override
    public int getItemViewType(int position) {
        // Returns the base value, so every row uses the same view type and layout.
        return super.getItemViewType(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMac, tvStatus, tvReason;
        Button btnCounter;

        /**
         * The views are looked up once per holder and reused on every bind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvMac = itemView.findViewById(R.id.tvMac);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvReason = itemView.findViewById(R.id.tvReason);
            btnCounter = itemView.findViewById(R.id.btnCounter);
        }
    }


}
