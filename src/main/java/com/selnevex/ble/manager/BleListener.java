package com.selnevex.ble.manager;

import com.selnevex.ble.callback.BleDeviceInfo;

public interface BleListener {
   void onDeviceFound(BleDeviceInfo device);
   void onDataReceived(String address, int type, int code, byte[] data);
   void onDeviceConnected(BleDeviceInfo device);
   void onDeviceDisconnected(BleDeviceInfo device);
   void onAllDisconnected();
   void onPacketReceived(int type, int code, int flag, byte[] data);
   void onConnectionReset();
   void onRssiUpdated(BleDeviceInfo device, int rssi);
   void onDistanceUpdated(BleDeviceInfo device, double distance);
}
