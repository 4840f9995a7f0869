package com.teldavel.meshbdfu.common.event;

/**
 * Posted once per counted device: eventType 1 is passed, 2 is ignored.
 */
public class StatisticsEvent {
    private int eventType;

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
}
