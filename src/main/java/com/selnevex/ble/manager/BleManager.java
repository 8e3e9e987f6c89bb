/*
 * Declares the Bluetooth manager contract that callers use: listener registration, per-address
 * device information, connection state, data sending and disconnection, plus firmware setting,
 * connecting and scanning.
 */
package com.selnevex.ble.manager;

import com.zentalia.lpvr.lpvrbean.DeviceInformation;

public interface BleManager {
    void addListener(BleListener bleListener);
    void clearListener();
    void getDeviceFeatureInfo(String address);
    DeviceInformation getDeviceInformation(String address);
    void setFirmware(byte[] firmware);
    boolean sendData(String address, byte[] data);
    boolean btIsConnectedByAddress(String address);
    void connect(String address);
    void disconnectAndClearAutoConnectionAddress(String address);
    void clearAutoConnectionAddress();
    void startScan();
    void stopScan();
}
