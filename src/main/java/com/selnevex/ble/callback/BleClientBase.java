package com.selnevex.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The part of the GATT client that the hunters use: characteristic writes by address and the
 * client's handler, which runs on the main looper.
 */
public abstract class BleClientBase {
    protected final Map<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Writes the value to the characteristic of the device's GATT. False when the device has no
     * GATT, the service or characteristic is not discovered, or the write is refused.
     */
    public boolean write(String address, UUID service, UUID characteristic, byte[] data) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) {
            return false;
        }
        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            return false;
        }
        gattCharacteristic.setValue(data);
        return gatt.writeCharacteristic(gattCharacteristic);
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public Handler getHandler() {
        return handler;
    }
}
