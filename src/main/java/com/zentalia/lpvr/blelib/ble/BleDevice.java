/*
 * A BaseDevice built with two null arguments, exposing a fixed DEVICE_NAME constant.
 */
package com.zentalia.lpvr.blelib.ble;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

public class BleDevice extends BaseDevice {
    public static final String DEVICE_NAME="BleDevice";


    protected BleDevice() {
        super(null,null);
    }
}
