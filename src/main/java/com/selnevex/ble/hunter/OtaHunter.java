/*
 * Serves a firmware transfer that the device drives, choosing an action by the first byte of each
 * notification on the update service. A data request (opcode 4) is answered on the given handler
 * with the slice of firmware it asks for. A start request (opcode 1) gets the phone's buffer size
 * written into it, and then it and every other opcode are written back to the update write
 * characteristic. Tasks posted to the BLE client report progress and status to the hub's listeners
 * and share sentLength and startTimeMillis with matches.
 */
package com.selnevex.ble.hunter;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.selnevex.ble.callback.BleDeviceInfo;
import com.selnevex.ble.scan.ResponseHandler;
import com.selnevex.ble.manager.BleListener;

import java.util.List;
import java.util.UUID;

public class OtaHunter implements ResponseHandler {
    final UUID serviceUuid = UUID.fromString(HunterUuids.otaServiceUuid);
    final UUID writeUuid = UUID.fromString(HunterUuids.otaWriteUuid);
    final UUID notifyUuid = UUID.fromString(HunterUuids.otaNotifyUuid);
    private BleManagerImpl hub;
    /**
     * Opcodes are compared with the first byte of each notification; only 0, 1 and 4 get special
     * handling.
     */
    private byte opComplete = 0;
    private byte opStart = 1;
    private byte opCode2 = 2;
    private byte opCode3 = 3;
    private byte opData = 4;
    private byte opCode5 = 5;
    private byte opCode6 = 6;
    /**
     * Zero means no transfer is being timed: the first data request sets it, and a start or
     * completion opcode clears it.
     */
    private long startTimeMillis;
    /**
     * Running total of firmware bytes sent since the last start opcode; completion sets it to the
     * full firmware length.
     */
    private int sentLength;
    private byte[] firmware;

    OtaHunter(BleManagerImpl hub) {
        this.hub = hub;
    }

    /**
     * Stores the array by reference; later data requests and progress reports read from it.
     */
    void setFirmware(byte[] firmware) {
        this.firmware = firmware;
    }

    @Override
    public boolean matches(final BluetoothDevice device, final UUID service, final UUID characteristic,
                           Handler handler, final byte[] data) {
        // Only the service is checked, so a notification on any characteristic of the update
        // service is handled.
        if (!serviceUuid.equals(service)) {
            return false;
        }
        if (data == null || data.length == 0) {
            return false;
        }
        if (opData == data[0]) {
            // A data request must carry all twelve bytes through the end of the offset field; a
            // shorter one returns false and nothing is sent.
            if (data.length < 12) {
                Log.e("JL_OTAHunter", "数据请求长度不足: " + data.length);
                return false;
            }
            if (0L == startTimeMillis) {
                startTimeMillis = System.currentTimeMillis();
            }
            // 设备请求数据：长度在 4-7 字节，偏移在 8-11 字节，均为低位在前
            final int offset = (data[11] & 0xff) << 24 |
                                ((data[10] & 0xff) << 16 |
                                (data[9] & 0xff) << 8 |
                                data[8] & 0xff);
            final int seekType = data[1] & 0xff;
            final int length =  (data[7] & 0xff) << 24 |
                                (data[6] & 0xff) << 16 |
                                (data[5] & 0xff) << 8 |
                                data[4] & 0xff;
            // Parsing happens on the caller's thread, while the firmware slice is cut and written
            // on the given handler.
            handler.post(new Runnable() {
                public void run() {
                    Log.i("JL_OTAHunter", "mWriteDataHandler run: 开始处理接收到数据");
                    // Each field is four bytes read into a signed int. A value with the top bit
                    // set, such as offset FF FF FF FF, comes out negative and is rejected, as is
                    // any request before setFirmware has given the firmware.
                    if (offset < 0 || length < 0 || OtaHunter.this.firmware == null) {
                        Log.e("JL_OTAHunter", "无效的数据请求 len:" + length + " off:" + offset + "\n");
                        return;
                    }
                    if (OtaHunter.this.firmware.length <= offset) {
                        Log.e("JL_OTAHunter", "offset超过数据长度:" + OtaHunter.this.firmware.length + " off:" + offset + "\n");
                        return;
                    }
                    // The chunk is clipped at the end of the firmware: with 10000 bytes, offset
                    // 9000 and length 4096, 1000 bytes are sent.
                    int chunkLength = length;
                    if (chunkLength > OtaHunter.this.firmware.length - offset) {
                        chunkLength = OtaHunter.this.firmware.length - offset;
                    }
                    Log.i("mWriteDataHandler  1", "run: 开始处理接收到数据");
                    byte[] chunk = new byte[chunkLength];
                    System.arraycopy(OtaHunter.this.firmware, offset, chunk, 0, chunkLength);
                    Log.i("mWriteDataHandler  2", "run: 开始处理接收到数据");
                    // service is the update service here, as checked at the top, so the chunk goes
                    // to the update write characteristic.
                    OtaHunter.this.hub.getBleClient().write(device.getAddress(), service, OtaHunter.this.writeUuid, chunk);
                    Log.i("mWriteDataHandler  3", "run: 开始处理接收到数据");
                    reportProgress(device, chunkLength, seekType, offset);
                }
            });
        } else {
            if (this.opStart == data[0]) {
                if (data.length < 8) {
                    Log.e("JL_OTAHunter", "开始指令长度不足: " + data.length);
                    return false;
                }
                // 开始指令：把缓冲区大小按低位在前写入 4-7 字节后原样回写
                int bufferSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 8192 : 2048;
                data[4] = (byte) (bufferSize & 0xff);
                data[5] = (byte) ((bufferSize >> 8) & 0xff);
                data[6] = (byte) ((bufferSize >> 16) & 0xff);
                data[7] = (byte) ((bufferSize >> 24) & 0xff);
            }
            // For every opcode other than a data request, the received array itself is written
            // back to the device, including any change just made to a start request.
            handler.post(new Runnable() {
                public void run() {
                    Log.e("JL_OTAHunter", "writeDataToBLEDevice  run: 开始发送数据");
                    OtaHunter.this.hub.getBleClient().write(device.getAddress(), service, OtaHunter.this.writeUuid, data);
                    reportStatus(device, data);
                }
            });
        }
        // True for every frame on the update service that passes the length checks.
        return true;
    }

    private void reportProgress(final BluetoothDevice device, final int length, final int seekType, final int offset) {
        hub.getBleClient().post(new Runnable() {
            public void run() {
                // Runs in a task posted to the BLE client, which adds each reported chunk to the
                // total.
                OtaHunter.this.sentLength += length;
                long millis = System.currentTimeMillis();
                // Speed counts whole kilobytes: 20480 bytes over 2000 ms gives 20 * 1000 / 2000 =
                // 10.0 KB/s. With zero elapsed milliseconds, the double division gives Infinity or
                // NaN instead of throwing.
                double size = ((double) ((OtaHunter.this.sentLength / 1024) * 1000)) / (millis - OtaHunter.this.startTimeMillis);
                BleDeviceInfo deviceInfo = OtaHunter.this.hub.findConnectedDevice(device.getAddress());
                for (BleListener listener : OtaHunter.this.hub.getListeners()) {
                    // Listeners get the fraction sent; for example, 4096 of 16384 bytes gives
                    // 0.25.
                    listener.onOtaProgress(deviceInfo, (double) OtaHunter.this.sentLength / OtaHunter.this.firmware.length);
                }
                Log.i("JL_OTAHunter", "seek_type:" + seekType + " len: 0x" + Integer.toHexString(length) + " offset: 0x" + Integer.toHexString(offset) + "\n");
                Log.i("JL_OTAHunter", "mSendDataLength: " + OtaHunter.this.sentLength  + "\n");
                Log.i("JL_OTAHunter", "耗时：" + (millis - OtaHunter.this.startTimeMillis) + "\n");
                Log.i("JL_OTAHunter", "速度：" + size + "KB/s\n");
                Log.i("JL_OTAHunter", "百分比：" + (OtaHunter.this.sentLength * 100) / OtaHunter.this.firmware.length + "%\n");
            }
        });
    }

    private void reportStatus(final BluetoothDevice device, final byte[] data){
        hub.getBleClient().post(new Runnable() {
            public void run() {
                StringBuilder buf = new StringBuilder();
                // Builds the frame as two-digit upper-case hex per byte, separated by spaces, for
                // the log line at the end.
                for (byte b : data) {
                    String temp = Integer.toHexString(b & 255).toUpperCase();
                    if (1 == temp.length()) {
                        temp = "0" + temp;
                    }
                    buf.append(temp);
                    buf.append(" ");
                }
                BleDeviceInfo deviceInfo = hub.findConnectedDevice(device.getAddress());
                List<BleListener> listeners = hub.getListeners();
                // A start opcode clears both counters so the next data request starts new timing,
                // and completion reports 1.0 whatever total was counted. Other opcodes are only
                // logged.
                if (OtaHunter.this.opStart == data[0]) {
                    OtaHunter.this.sentLength = 0;
                    OtaHunter.this.startTimeMillis = 0;
                    for (BleListener listener : listeners) {
                        listener.onOtaStart(deviceInfo);
                    }
                } else if (OtaHunter.this.opComplete == data[0]) {
                    OtaHunter.this.startTimeMillis = 0;
                    OtaHunter.this.sentLength = OtaHunter.this.firmware.length;
                    Log.i("JL_OTAHunter", "传输完毕[100%]" + "\n");
                    for (BleListener listener : listeners) {
                        listener.onOtaProgress(deviceInfo, 1.0);
                    }
                }
                buf.append("\n");
                Log.i("JL_OTAHunter", "OPEN/STOP: " + buf.toString());
                buf.setLength(0);
            }
        });
    }
}
