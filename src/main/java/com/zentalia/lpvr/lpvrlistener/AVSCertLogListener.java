/*
 * Base callback for AVS certification log events (error, audio request start and completion, stop
 * capture, event send start and completion); every method is empty, so subclasses override only
 * what they log.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * AVS认证时的日志详情接口回调
 */

public class AVSCertLogListener {

    public void onError() {
    }

    // start audio
    public void onStartAudioRequest(long currentTime) {

    }

    public void onAudioRequestComplete(long currentTime) {

    }

    public void onReceivedStopCapture(long currentTime) {

    }

    public void onStartSendEvent(String eventName, long currentTime, long offset) {

    }

    public void onSendEventComplete(String eventName, long currentTime, long offset) {

    }

}
