/*
 * Mutable record pairing an int event-type code with a JSONArray payload, which is stored and
 * returned by reference.
 */
package com.teldavel.meshbdfu.common.event;

import org.json.JSONArray;

public class GeneralEvent {
    private int generalEventType;
    private JSONArray data;

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public int getGeneralEventType() {
        return generalEventType;
    }

    public void setGeneralEventType(int generalEventType) {
        this.generalEventType = generalEventType;
    }
}
