/*
 * Base callback for device events: scan start and stop, state changes, pairing prompts, newly
 * found devices, other connected apps, raw data from the hardware, and reconnect and output-mode
 * notices. Every method is empty, so subclasses override only the events they handle.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

/**
 * 语音广播状态监听
 */

public class DeviceListener {

    /**
     * start scan
     */
    public void onStartScan() {

    }

    /**
     * stop scan
     */
    public void onStopScan() {

    }

    /**
     * state change
     */
    public void onStateChanged(BaseDevice avsDevice) {

    }

    /**
     * Connect Exception
     */
    public void onConnectException() {
    }

    /**
     * show pair window
     */
    public void onShowPairNotify(BaseDevice blueToothDevice) {

    }

    /**
     * device test
     */
    public void onDeviceTest() {

    }

    /**
     * 表示发现新的设备
     */
    public void onFound(BaseDevice blueToothDevice) {
    }

    /**
     * 表示当前出现了其他的已连接设备，用户可以给予指导断开他们
     *
     */
    public void onShowOtherAppConnected() {

    }

    /**
     * 表示当前硬件设备的数据返回
     *
     */
    public void onDataReceived(byte[] data) {

    }


    /**
     * Receives whether a reconnect is currently in progress.
     */
    public void onLPVSBTManagerReconnectingStateNotify(boolean reconnecting) {

    }

    public void onLPVSBTManagerOutputModeNotify(int outputMode) {

    }

}
