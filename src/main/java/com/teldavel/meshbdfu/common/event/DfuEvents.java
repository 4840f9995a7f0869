/*
 * Mutable record of DFU state: an event-type code and two independent flags for whether DFU is
 * enabled and whether it is running.
 */
package com.teldavel.meshbdfu.common.event;

public class DfuEvents {
    private boolean isDfuEnable;
    private boolean isDfuRunning;
    /**
     * Stored as given; nothing checks it against any constant set.
     */
    private int eventType;

    public boolean isDfuRunning() {
        return isDfuRunning;
    }

    public void setDfuRunning(boolean dfuRunning) {
        isDfuRunning = dfuRunning;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public boolean isDfuEnable() {
        return isDfuEnable;
    }

    public void setDfuEnable(boolean dfuEnable) {
        isDfuEnable = dfuEnable;
    }
}
