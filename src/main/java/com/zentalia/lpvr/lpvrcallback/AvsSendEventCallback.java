package com.zentalia.lpvr.lpvrcallback;

/**
 * Result of sending one event to the voice cloud.
 */
public interface AvsSendEventCallback {

    /**
     * The cloud answered, with this HTTP code.
     */
    void success(int code);

    void failure();

    void complete();
}
