/*
 * Drives the speaker link over an RFCOMM socket in place of BLE. connect opens the socket on a
 * pooled thread, stores it in the socket field, then blocks reading and hands each chunk to
 * handleReceivedData until the stream ends or fails. After that it closes the socket and posts
 * state 2561. sendData writes on the send thread to whatever socket is current. disconnect and
 * onConnectRetryFailed close the socket, which ends the read loop through its failure path.
 * Scanning does nothing here.
 */
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.support.annotation.NonNull;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The voice speaker over RFCOMM (the serial port profile), with the same frames as over BLE.
 */
public class SppManager extends LPAVSBTManager {

    /**
     * The Serial Port Profile service UUID used to create the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set only after connect succeeds. It is read by the send thread and by close without a lock.
     */
    private BluetoothSocket socket;

    public SppManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public synchronized void connect(final BaseDevice device) {
        // Returns with nothing changed when there is no adapter, the enable check fails, or no
        // device is given.
        if (adapter == null || !isBleEnable() || device == null) {
            return;
        }
        // Only one link at a time: the call is refused while a current device exists and is not
        // idle.
        if (!(currentDevice == null || currentDevice.isIdle())) {
            return;
        }
        currentDevice = device;
        iotReconnect = false;
        // The state is set on the caller's thread before the worker starts. The worker later posts
        // 2563 on connect and 2561 when the link ends.
        device.setConnectionState(2562);
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket bluetoothSocket = null;
                try {
                    bluetoothSocket = device.getBluetoothDevice().createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until connected or throws IOException, which goes to the end path
                    // below.
                    bluetoothSocket.connect();
                    socket = bluetoothSocket;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            device.setConnectionState(2563);
                        }
                    });
                    InputStream inputStream = bluetoothSocket.getInputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    // read blocks and returns -1 at end of stream. Closing the socket from another
                    // thread makes it throw instead.
                    while ((length = inputStream.read(buffer)) != -1) {
                        // copyOf trims to the bytes read and gives a fresh array, so the handler
                        // never sees the reused buffer.
                        handleReceivedData(Arrays.copyOf(buffer, length));
                    }
                } catch (IOException e) {
                    LogUtil.error("SppManager", "spp link ended: " + e.getMessage());
                }
                // Runs after both a normal end and a failure. close clears the field only if it
                // still holds this socket.
                close(bluetoothSocket);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.setConnectionState(2561);
                    }
                });
            }
        });
    }

    @Override
    public void startScan() {
    }

    @Override
    public synchronized void disconnect() {
        // Marks iotReconnect, then closes the current socket, which ends the read loop.
        iotReconnect = true;
        onConnectRetryFailed();
    }

    @Override
    public void stopScan() {
    }

    @Override
    protected void onConnectRetryFailed() {
        close(socket);
    }

    private void close(BluetoothSocket bluetoothSocket) {
        // Compared by identity, so closing an older socket leaves a newer one in the field.
        if (socket == bluetoothSocket) {
            socket = null;
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                LogUtil.error("SppManager", "close: " + e.getMessage());
            }
        }
    }

    @Override
    public void sendData(final byte[] data) {
        if (data == null) {
            return;
        }
        // The socket is read when the task runs, so data sent before connect or after close is
        // dropped without error.
        ThreadPoolUtil.getInstance().getSendData2BleThread().execute(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket bluetoothSocket = socket;
                if (bluetoothSocket == null) {
                    return;
                }
                try {
                    bluetoothSocket.getOutputStream().write(data);
                    bluetoothSocket.getOutputStream().flush();
                    LogUtil.debug("SppManager", "write " + HexUtil.encodeHexStr(data));
                } catch (IOException e) {
                    // A write error is only logged. The link stays open until the read side ends.
                    LogUtil.error("SppManager", "write: " + e.getMessage());
                }
            }
        });
    }
}
