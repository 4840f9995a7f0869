/*
 * Mutable record describing a dialog change: title and content text, an int event code, a cancel
 * flag, an attached ProcessEvents and a JSONArray payload. Every field starts as null, 0 or false
 * and is changed only by its setter.
 */
package com.teldavel.meshbdfu.common.event;

import org.json.JSONArray;

public class DialogEvents {
    private String title;
    private String content;
    /**
     * An int code; this class does not check its range.
     */
    private int dialogEvent;
    private boolean isCheckCancel;
    private ProcessEvents events;
    /**
     * Stored by reference; later changes to the array show through getData.
     */
    private JSONArray data;

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public boolean isCheckCancel() {
        return isCheckCancel;
    }

    public void setCheckCancel(boolean checkCancel) {
        isCheckCancel = checkCancel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ProcessEvents getEvents() {
        return events;
    }

    public void setEvents(ProcessEvents events) {
        this.events = events;
    }

    public int getDialogEvent() {
        return dialogEvent;
    }

    public void setDialogEvent(int dialogEvent) {
        this.dialogEvent = dialogEvent;
    }
}
