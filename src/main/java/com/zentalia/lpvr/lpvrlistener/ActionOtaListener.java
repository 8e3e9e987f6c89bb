package com.zentalia.lpvr.lpvrlistener;

/**
 * Hears every Actions update packet the app sends to the speaker.
 */
public interface ActionOtaListener {

    void onSendData(byte[] packet);
}
