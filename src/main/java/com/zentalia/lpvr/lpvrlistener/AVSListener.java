/*
 * Base callback for general AVS notifications: incoming messages, destination changes, recorder
 * mode switches, meter levels and speech state. Every method is empty, so a subclass overrides
 * only the events it needs.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;

/**
 * AVS通用接口回调
 */

public class AVSListener {

    /**
     * AVS的消息回调
     */
    public void zentaLiaAVSMessageCome(LPAVSMessage lpAVSMessage) {

    }

    /**
     * 切换输入输出模式
     */
    public void lpAVSSetDestinationNotify(DestinationBean destinationBean) {

    }

    /**
     * avs语音录音回放模式变更通知
     */
    public void lpAvsRecorderModePlayback() {

    }

    /**
     * avs语音录音变更通知
     */
    public void lpAvsRecorderModeRecord() {
    }


    /**
     * Receives the recording meter level as a float.
     */
    public void recordMeterLevel(float level) {
    }

    /**
     * 语音状态变更通知
     */
    public void zentaLiaAVSSpeechStateChange(int state) {

    }
}
