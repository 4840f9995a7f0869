/*
 * Collects per-device process results as JSON objects in one array. Each insertData call appends
 * an object with address, status, type and both versions, storing "N/A" for a null version.
 * getDeviceStatistics returns that same array, so later inserts appear in an array already handed
 * out.
 */
package com.teldavel.meshbdfu.ui.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics {
    /**
     * Public keys shared with ProcessActivity.storeInCsv and StatisticsAdapter, which read the
     * rows by them.
     */
    public static String ADDRESS = "ADDRESS", STATUS = "STATUS", DEVICE_VERSION = "DEVICE_VERSION",
            UPDATE_VERSION = "UPDATE_VERSION";
    private static String DATA = "DATA", DATA_TYPE = "DATA_TYPE";
    private JSONArray jsonArray;


    public Statistics() {
        jsonArray = new JSONArray();
    }

    public void insertData(String address, int status, int type, String deviceVersion, String updateVersion) {

        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject deviceDetails = new JSONObject();
            deviceDetails.put(ADDRESS, address);
            deviceDetails.put(STATUS, status);
            deviceDetails.put(DATA_TYPE, type);
            deviceDetails.put(DEVICE_VERSION, deviceVersion != null ? deviceVersion : "N/A");
            deviceDetails.put(UPDATE_VERSION, updateVersion != null ? updateVersion : "N/A");
            jsonArray.put(deviceDetails);
            jsonObject.put(DATA, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getDeviceStatistics() {
        return jsonArray;
    }
}
