/*
 * Wraps a BluetoothDevice with the MAC text, connection state and customer id that the manager
 * fills in from advertisement data and connection events. Name and address are read live from the
 * wrapped device, and equality and hashing use only the address.
 */
package com.selnevex.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * A control-link device as the scan, connecting and connected lists hold it. Two entries are the
 * same device when their addresses match.
 */
public class BleDeviceInfo {
    private final BluetoothDevice device;
    /**
     * Null until set from advertisement data; separate from the device's Bluetooth address.
     */
    private String mac;
    // 0 connected, 1 not connected.
    private int state = 1;
    private int customerId;

    public BleDeviceInfo(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    @Override
    public boolean equals(Object o) {
        // Only the address counts; mac, state and customer id are ignored, so a fresh wrapper from
        // a scan result matches the entry already stored.
        return o instanceof BleDeviceInfo && getAddress().equals(((BleDeviceInfo) o).getAddress());
    }

    @Override
    public int hashCode() {
        // Hashes the address alone to stay consistent with equals.
        return getAddress().hashCode();
    }

    @Override
    public String toString() {
        return "BleDeviceInfo{name=" + getName() + ", address=" + getAddress() + ", mac=" + mac
                + ", state=" + state + ", customerId=" + customerId + "}";
    }
}
