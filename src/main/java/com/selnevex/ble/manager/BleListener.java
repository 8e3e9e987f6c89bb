/*
 * Declares the listener that reports found and connected devices, command responses and
 * device-initiated commands, OTA start, progress and stop, and disconnect or reset events.
 */
package com.selnevex.ble.manager;

import com.selnevex.ble.callback.BleDeviceInfo;

public interface BleListener {
   void onDeviceFound(BleDeviceInfo device);
   void onActiveCommand(String address, int commandCode, int length, byte[] data);
   void onDeviceConnected(BleDeviceInfo device);
   void onOtaStart(BleDeviceInfo device);
   void onAllDisconnected();
   void onCommandResponse(int errorCode, int commandCode, int length, byte[] data);
   void onConnectionReset();
   void onOtaStop(BleDeviceInfo device, int result);
   void onOtaProgress(BleDeviceInfo device, double progress);
}
