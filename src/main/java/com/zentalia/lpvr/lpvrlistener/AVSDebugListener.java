package com.zentalia.lpvr.lpvrlistener;

/**
 * Timing and data-size reports of a voice interaction, for debugging
 */

public class AVSDebugListener {

    /**
     * Every callback here is an empty default; a subclass overrides only the reports it needs.
     */
    public void upLoaded(long recordedBytes) {

    }

    public void receivedBleDataLength(int len) {

    }

    public void decodeData(int dataLen) {

    }

    public void start() {

    }

    public void StopRecord(int voiceSize) {

    }

    public void complete() {

    }

    public void recognizeAVS() {

    }

    public void playBegin() {

    }

    public void playbackStoped() {

    }
}
