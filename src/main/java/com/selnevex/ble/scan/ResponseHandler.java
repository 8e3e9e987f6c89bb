/*
 * Callback deciding whether data received from a device's service and characteristic matches.
 */
package com.selnevex.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.UUID;

public interface ResponseHandler {

    boolean matches(BluetoothDevice bluetoothDevice, UUID serviceUuid, UUID characteristicUuid, Handler handler, byte[] data);

}
