package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

/**
 * One event waiting to be sent to the voice cloud: its JSON, its header name and, for player
 * events, the track token and offset.
 */
public class EventQueueEntity {

    private String event;
    private String headName;
    private String token;
    private long offset;
    private AvsSendEventCallback callback;

    public EventQueueEntity(String event, String headName) {
        this.event = event;
        this.headName = headName;
    }

    public String getEvent() {
        return event;
    }

    public String getHeadName() {
        return headName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public AvsSendEventCallback getCallback() {
        return callback;
    }

    public void setCallback(AvsSendEventCallback callback) {
        this.callback = callback;
    }
}
