/*
 * Wraps a BluetoothDevice with an optional address override and a connection state code, and
 * forwards every state change to the owning manager.
 */
package com.zentalia.lpvr.lpvrbean;

import android.bluetooth.BluetoothDevice;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

/**
 * A voice speaker seen by the Bluetooth manager. Its connection state (2561 idle, 2562 connecting,
 * 2563 connected) is handed on to the manager that owns it.
 */
public class BaseDevice {

    private BluetoothDevice bluetoothDevice;
    private LPAVSBTManager manager;
    private String address;
    /**
     * Starts idle, so isIdle is true before any setConnectionState call.
     */
    private int connectionState = 2561;

    public BaseDevice(BluetoothDevice bluetoothDevice, LPAVSBTManager manager) {
        this.bluetoothDevice = bluetoothDevice;
        this.manager = manager;
    }

    /**
     * Once set, the override wins even if it differs from the radio address. With no override this
     * reads bluetoothDevice, which then must not be null.
     */
    public String getAddress() {
        return address != null ? address : bluetoothDevice.getAddress();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isConnected() {
        return connectionState == 2563;
    }

    public boolean isConnecting() {
        return connectionState == 2562;
    }

    public boolean isIdle() {
        return connectionState == 2561;
    }

    /**
     * The field is stored before the manager hears of the change, so a read-back during the notice
     * gets the new value. The manager is notified on every call, even when the state is unchanged,
     * and the first argument is always 0. A code other than the three known ones leaves
     * isConnected, isConnecting and isIdle all false.
     */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
        manager.onDeviceConnectStateChange(0, connectionState);
    }
}
