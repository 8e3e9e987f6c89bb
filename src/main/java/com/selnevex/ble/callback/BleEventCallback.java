/*
 * Defines a callback base class whose methods all have empty bodies, so a subclass overrides only
 * the Bluetooth Low Energy events it needs: connection state, MTU, service discovery,
 * characteristic changes, notification setup, scan results, adapter power and scanning state. Any
 * event it does not override is ignored.
 */
package com.selnevex.ble.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public abstract class BleEventCallback {
   public void onConnectionChanged(BluetoothDevice bluetoothDevice, int state) {
   }

   public void onMtuChanged(BluetoothDevice bluetoothDevice, int mtu, int status) {
   }

   public void onServicesDiscovered(BluetoothDevice bluetoothDevice, int status, List<BluetoothGattService> list) {
   }

   public void onCharacteristicChanged(BluetoothDevice bluetoothDevice, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
   }

   public void onNotificationSet(BluetoothDevice bluetoothDevice, UUID characteristicUuid, boolean enabled) {
   }

   public void onScanResult(BluetoothDevice bluetoothDevice, byte[] scanRecord, int rssi) {
   }

   public void onBluetoothPowerChanged(boolean enabled) {
   }

   public void onAdapterStateChanged(boolean enabled, boolean wasEnabled) {
   }

   public void onScanningChanged(boolean scanning) {
   }
}
