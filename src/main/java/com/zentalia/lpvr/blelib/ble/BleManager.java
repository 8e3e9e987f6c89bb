/*
 * Manages one BLE link to the device whose MAC is held in deviceMac. It scans with service-UUID
 * filters and reads a MAC from the manufacturer data of each advertisement; on a match it checks a
 * customer id before connecting. After connecting it waits 500 ms, discovers services and asks for
 * a larger MTU. It then picks the write characteristic and enables notifications one
 * characteristic per second through gattHandler, ending with connection state 2563. Outgoing data
 * is cut to the MTU payload on a background executor and written chunk by chunk with pauses and
 * retries, while incoming notifications go to handleReceivedData.
 */
package com.zentalia.lpvr.blelib.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Takes adapter, context, deviceMac, currentDevice, handler, listeners and the state methods from
 * LPAVSBTManager, and supplies the BLE versions of scanning, connecting, sending and
 * disconnecting; gatt, writeChar, notifyCharacteristics, notifyIndex and packetSize are shared
 * between GATT callback threads, the main looper and the send thread.
 */
public class BleManager extends LPAVSBTManager {
    private boolean filtrate;
    /**
     * True from the start of a scan until stopScan; startScan stops and pauses first when it is
     * set, and stopScan does nothing when it is clear.
     */
    private boolean scanning;

    /**
     * Handle of the current link, replaced by the handle passed to onServicesDiscovered on
     * success; every write, notify and disconnect goes through it.
     */
    private BluetoothGatt gatt;
    /**
     * Characteristic whose UUID is in BleConfig.getWriteUuids(), found by handleServices; while it
     * is null, writeData returns false and nothing is sent.
     */
    private BluetoothGattCharacteristic writeChar;

    /**
     * handleServices sets one of actions, bes and sbc true and the other two false when the
     * matched service UUID sits at index 0, 1 or 2 of BleConfig.getServiceUuids().
     */
    private boolean actions;
    private boolean bes;
    private boolean sbc;
    /**
     * Message code on gattHandler that enables the next pending notification or, once the list is
     * done, sets connection state 2563.
     */
    public static final int ENABLED_NOTIFY = 333;

    private BleScanCallback scanCallback = new BleScanCallback();

    /**
     * Notify-capable characteristics of the supported services, in discovery order, with
     * notifyIndex pointing at the next one to enable; callers reset both before services are
     * handled again and on disconnect, so a repeated pass does not enable a characteristic twice.
     */
    private List<BluetoothGattCharacteristic> notifyCharacteristics;
    private int notifyIndex = 0;
    /**
     * Largest chunk sendData writes at once; it starts as 20, the payload left by the default BLE
     * MTU of 23 after the 3-byte ATT header.
     */
    private int packetSize = 20;
    /**
     * Runs on the main looper, so the notify chain, the delayed scan retries and every
     * setConnectionState call happen on one thread.
     */
    private Handler gattHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ENABLED_NOTIFY: {
                    // Stops when the list is empty or notifyIndex has passed its end. With three
                    // characteristics, they are enabled about 1 s, 2 s and 3 s after services are
                    // handled and the state is set at about 4 s, because each
                    // setCharacteristicNotify posts the next message one second later.
                    if (notifyCharacteristics == null || notifyCharacteristics.isEmpty()
                            || notifyIndex >= notifyCharacteristics.size()) {
                        currentDevice.setConnectionState(2563);
                    } else {
                        // Enables one characteristic per message; the second between messages
                        // keeps each descriptor write from being issued while the previous GATT
                        // operation may still be pending.
                        setCharacteristicNotify(notifyCharacteristics.get(notifyIndex++), true);
                    }
                }
                // ENABLED_NOTIFY falls through to here, which only breaks.
                default: {
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };


    public void setFiltrate(boolean filtrate) {
        this.filtrate = filtrate;
    }

    public boolean isActions() {
        return actions;
    }

    public boolean isBes() {
        return bes;
    }

    public boolean isSbc() {
        return sbc;
    }

    /**
     * The notify list is created once here and is only cleared later, never replaced.
     */
    public BleManager(@NonNull Context context) {
        super(context);
        notifyCharacteristics = new ArrayList<>();
    }

    /**
     * True only when a target MAC is set and, on API 23 and up, fine location is granted and
     * checkGPSIsOpen() passes; below API 23 the permission and location checks are skipped.
     */
    private boolean isReadyToScan() {
        if(TextUtils.isEmpty(deviceMac)){
            return false;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkGPSIsOpen();
    }

    /**
     * With no adapter or Bluetooth off, returns without scheduling a retry, so the scan must be
     * started again from outside.
     */
    @Override
    public void startScan() {

        if(adapter == null || !isBleEnable()){
            return;
        }

        // Retries every second on the main looper until deviceMac is set and, from API 23, fine
        // location is granted and location is on. Without those, scans return no results.
        if(!isReadyToScan()) {
            gattHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            }, 1000);
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A running scan is stopped first, with a 200 ms pause on the calling thread before the
        // new one starts.
        if (isScanning()) {
            stopScan();
            Log.i("Scan ==== ", "Scaning");
            SystemClock.sleep(200);
        }
        if (TextUtils.isEmpty(deviceMac)) {
            return;
        }
        // No scan starts while a link is being made or is already up.
        if (getState() == LpBleState.LP_BLE_STATE_CONNECTING || getState() == LpBleState.LP_BLE_STATE_CONNECTED) {
            return;
        }
        // Only one CONNECT_TIMEOUT message is pending at a time, re-armed for 60 s on each start.
        if (handler.hasMessages(CONNECT_TIMEOUT)) {
            handler.removeMessages(CONNECT_TIMEOUT);
        }
        handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, 60000);
        LogUtil.debug("BleManager", "StartScan");
        scanning = true;
        // The result list is rebuilt on each scan; a device that is still connected is put back in
        // first so listeners keep seeing it.
        scanDevices.clear();
        if (currentDevice != null && currentDevice.isConnected()) {
            addScanDevice(currentDevice);
        }
        // Only advertisements carrying one of the configured service UUIDs reach the callback; a
        // result matching any one filter is delivered.
        List<ScanFilter> bleScanFilters = new ArrayList<>();
        for (UUID uuid : BleConfig.getServiceUuids()) {
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
            bleScanFilters.add(scanFilter);
        }
        // Low-power mode scans in short windows, so a device can take several seconds to show up.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        if (scanner != null) {
            scanner.startScan(bleScanFilters, scanSettings, scanCallback);
        }

        // Listeners are told even when the scanner was null and no scan began.
        for (DeviceListener devicelistener : listeners) {
            devicelistener.onStartScan();
        }
    }

    /**
     * Does nothing unless startScan set scanning, so repeated calls notify listeners only once.
     */
    @Override
    public void stopScan() {
        if (!scanning || adapter == null) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        LogUtil.debug("BleManager", "StopScan");
        scanning = false;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        for (DeviceListener devicelistener : listeners) {
            devicelistener.onStopScan();
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Returns as soon as the work is queued; synchronized only orders the queuing, and the writes
     * run on the executor from ThreadPoolUtil.
     */
    @Override
    public synchronized void sendData(final byte[] data) {
        if(data == null){
            LogUtil.debug("BleManager", "ble send data null");
            return;
        }
        ThreadPoolUtil.getInstance().getSendData2BleThread().execute(new Runnable() {
            @Override
            public void run() {
                boolean printFlag = true;
                // Frames longer than two bytes that start 0x01 0xFE are written without logging.
                if(data.length > 2){
                    if(data[0] == 1 && data[1] == -2){
                        printFlag = false;
                    }
                }
                int length = data.length;
                // Splits into ceil(length / packetSize) chunks: 45 bytes at 20 give 45 % 20 = 5,
                // so 45 / 20 + 1 = 3 chunks of bytes 0–19, 20–39 and 40–44, while 40 bytes give
                // exactly 2.
                if (length > packetSize) {
                    int mod = length % packetSize;
                    if (mod == 0) {
                        mod = length / packetSize;
                    } else {
                        mod = length / packetSize + 1;
                    }
                    for (int i = 0; i < mod; i++) {
                        // The last chunk is cut at length, so copyOfRange never pads it with
                        // zeros.
                        int endLen = (packetSize) * (i + 1) > length ? length : (packetSize) * (i + 1);
                        byte[] temp = Arrays.copyOfRange(data, i * packetSize, endLen);
                        sendBytes(temp, printFlag);
                    }
                } else {
                    // Data no longer than packetSize, including an empty array, goes out as a
                    // single write.
                    sendBytes(data, printFlag);
                }
            }
        });
    }

    /**
     * Writes one chunk to the current device and logs its hex and result unless log is false; with
     * no current device the result stays false, but the pause still happens.
     */
    private void sendBytes(byte[] data, boolean log){
        boolean result = false;
        if (currentDevice != null) {
            result = writeData(currentDevice.getAddress(), data);
        }
        if (log) {
            LogUtil.error("BleManager", "write len = " + data.length + "\ndata : " + HexUtil.encodeHexStr(data) + "\nsendDataResult === " + result);
        }
        // The pause after every write gives the previous characteristic write time to finish. A
        // write issued while one is pending returns false, and writeData tries it again.
        SystemClock.sleep(20);
    }

    @Override
    public synchronized void connect(BaseDevice device) {

        // Any scan is stopped before connecting; when onScanResult calls this after its own
        // stopScan, the second stop does nothing.
        if (isScanning()) {
            stopScan();
        }
        if (adapter == null || !isBleEnable() || device == null) {
            LogUtil.error("BleManager", "BluetoothAdapter = " + adapter + " isBleEnable = " + isBleEnable() + " divice = " + device + " mValidDevice = " + currentDevice);
            return;
        }

        // Refuses while the current device is not idle, so a second connect cannot open a second
        // link.
        if (!(currentDevice == null || currentDevice.isIdle())) {
            LogUtil.error("BleManager", "BluetoothAdapter = " + adapter + " isBleEnable = " + isBleEnable() + " divice = " + device + " mValidDevice = " + currentDevice);
            return;
        }
        // After a connect timeout, the state goes back to not connected and no connection is attempted.
        if (getState() == LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT) {
            setState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
            return;
        }
        // The device becomes current before its BluetoothDevice is checked, so a device without
        // one still replaces currentDevice.
        currentDevice = device;
        iotReconnect = false;
        BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
        if (bluetoothDevice == null) {
            LogUtil.debug("BleManager", "no device");
            AvsUtil.showLongToast(context, "lost device, please try again!");
            return;
        }
        // State 2562 is posted to the main looper, as every connection-state change in this class
        // is.
        gattHandler.post(new Runnable() {
            @Override
            public void run() {
                if(currentDevice!=null)
                    currentDevice.setConnectionState(2562);
            }
        });
        BluetoothGatt newGatt;
        // From API 23 the LE transport is forced, so a dual-mode device is not reached over
        // classic Bluetooth; autoConnect false makes one direct attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            newGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            newGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        }
        // Kept at once, so that a drop, a timeout or disconnect() before discovery reaches this link's handle.
        gatt = newGatt;
        // A null handle means the connection attempt did not start, and the device is reported
        // with state 2561.
        if (newGatt == null) {
            disconnect();
            close();
            gattHandler.post(new Runnable() {
                @Override
                public void run() {
                    currentDevice.setConnectionState(2561);
                }
            });
        }

    }

    /**
     * Cancels the pending connect timeout and sets iotReconnect before tearing the link down.
     */
    @Override
    public synchronized void disconnect() {
        if (currentDevice == null || gatt == null) {
            return;
        }
        if (handler.hasMessages(CONNECT_TIMEOUT)) {
            handler.removeMessages(CONNECT_TIMEOUT);
        }
        LogUtil.debug("BleManager", "ble disconnect");
        iotReconnect = true;
        onConnectRetryFailed();
    }

    /**
     * Resets the notify chain and asks the stack to disconnect; the handle is closed only when
     * gattCallback later receives STATE_DISCONNECTED.
     */
    @Override
    protected void onConnectRetryFailed() {
        if (currentDevice == null || gatt == null) {
            return;
        }
        notifyIndex = 0;
        gatt.disconnect();
        notifyCharacteristics.clear();
    }

    /**
     * Clears the stack's cached services for this device, then releases the handle, after which no
     * more callbacks arrive for it.
     */
    public void close() {
        if (gatt == null) {
            return;
        }
        refreshDeviceCache();
        gatt.close();
    }

    /**
     * Calls the hidden BluetoothGatt.refresh through reflection; if the method is missing or the
     * call throws, the exception is logged and close still goes on.
     */
    private synchronized void refreshDeviceCache() {
        try {
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            if (refresh != null && gatt != null) {
                LogUtil.debug("BleManager", "refreshDeviceCache, is success:  " + refresh.invoke(gatt));
            }
        } catch (Exception e) {
            LogUtil.error("BleManager", "exception occur while refreshing device: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main looper after discovery or an MTU change. For each supported service it sets
     * the flags and decoder size, takes the write characteristic and collects the notify-capable
     * ones, then re-arms the ENABLED_NOTIFY chain. With several supported services, the last one
     * decides the flags, and the last write UUID found decides writeChar.
     */
    private void handleServices(String deviceAddress, List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            String uuid = gattService.getUuid().toString();
            Log.d("BleManager", "displayGattServices: " + uuid);

            boolean supportedService = false;
            // The loop index picks the setup: index 0 sets actions with size 40, index 1 sets bes
            // with 200, index 2 sets sbc with 57; a match at a later index keeps the flags and
            // passes 0.
            for (int i = 0; i < BleConfig.getServiceUuids().length; i++) {
                UUID serviceUUID = BleConfig.getServiceUuids()[i];
                if (serviceUUID.toString().equalsIgnoreCase(uuid)) {
                    supportedService = true;
                    int maxPacketSize = 0;
                    if (i == 0) {
                        actions = true;
                        bes = false;
                        sbc = false;
                        maxPacketSize = 40;
                        System.out.println("ACTIONS...");
                    }
                    else if (i == 1) {
                        actions = false;
                        bes = true;
                        sbc = false;
                        maxPacketSize = 200;
                        System.out.println("BES...");
                    }
                    else if (i == 2) {
                        actions = false;
                        bes = false;
                        sbc = true;
                        maxPacketSize = 57;
                        System.out.println("SBC...");
                    }

                    // The chosen size reaches the LPAVSManager singleton's initDecodeData before
                    // any notification is enabled, since the first enable waits at least a second.
                    LPAVSManager.getInstance(context).initDecodeData(maxPacketSize);

                    break;
                }
            }

            if (supportedService) {
                Log.d("BleManager", "service_uuid: " + uuid);

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String charUuid = gattCharacteristic.getUuid().toString();
                    int properties = gattCharacteristic.getProperties();
                    boolean isWriteCharacteristic = false;
                    for (UUID writeCharacteristic : BleConfig.getWriteUuids()) {
                        if (writeCharacteristic.toString().equalsIgnoreCase(charUuid)) {
                            isWriteCharacteristic = true;
                        }
                    }

                    // A write characteristic never goes into the notify list, even when it
                    // supports notify.
                    if (isWriteCharacteristic) {
                        Log.e("mWriteCharacteristic", charUuid);
                        writeChar = gattCharacteristic;
                        continue;
                    }

                    // Any other characteristic with the NOTIFY property is queued, while
                    // indicate-only ones are left out.
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        Log.d("notifyuuid", charUuid);
                        notifyCharacteristics.add(gattCharacteristic);
                    }
                }

                // The pending message is replaced rather than added to, so only one chain runs
                // even when several services are handled, and it starts one second after the last
                // of them.
                if (notifyCharacteristics != null && !notifyCharacteristics.isEmpty()) {
                    if (gattHandler.hasMessages(ENABLED_NOTIFY)) {
                        gattHandler.removeMessages(ENABLED_NOTIFY);
                    }
                    gattHandler.sendEmptyMessageDelayed(ENABLED_NOTIFY, 1000);
                    Log.e("setCharaNotification", "setCharaNotification");
                }
            }
        }
    }

    private List<BluetoothGattService> getGattServices() {
        if (gatt == null) {
            return null;
        }
        return gatt.getServices();

    }

    /**
     * Turns on local delivery, then writes the enable value to the descriptor named by
     * BleConfig.getNotifyDescriptorUuid() when it exists; the next step is posted one second later
     * whatever the outcome.
     */
    private void setCharacteristicNotify(BluetoothGattCharacteristic gattCharacteristic, boolean enabled) {
        if (adapter == null || gatt == null) {
            LogUtil.debug("BleManager", "BluetoothAdapter is null");
            return;
        }
        boolean result = gatt.setCharacteristicNotification(gattCharacteristic, enabled);
        LogUtil.debug("BleManager", "notify" + result);
        // The device sends notifications only after its client configuration descriptor is
        // written, so a characteristic without that descriptor gets only the local flag.
        if (gattCharacteristic.getDescriptors().size() > 0) {
            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(BleConfig.getNotifyDescriptorUuid());
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
        if (gattHandler.hasMessages(ENABLED_NOTIFY)) {
            gattHandler.removeMessages(ENABLED_NOTIFY);
        }
        gattHandler.sendEmptyMessageDelayed(ENABLED_NOTIFY, 1000);
    }

    /**
     * Writes a characteristic that already holds its value and returns false for null arguments;
     * the send path uses writeData instead.
     */
    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic gattWriteCharacteristic) {
        if (gatt == null || gattWriteCharacteristic == null) {
            return false;
        }
        return gatt.writeCharacteristic(gattWriteCharacteristic);
    }

    /**
     * Write information to the device on the write characteristic.
     *
     * @param value   The value to write to the characteristic.
     * @return boolean Returns true if write operation was initiated
     * successfully.
     */
    private boolean writeData(String address, byte[] value) {
        // Checks the adapter, the handle and writeChar, then sets the value once and reuses it for
        // every retry.
        if (adapter == null || gatt == null) {
            LogUtil.error("BleManager", "BluetoothAdapter not initialized");
            return false;
        }
        if (writeChar == null) {
            return false;
        }
        try {
            writeChar.setValue(value);
            boolean result = gatt.writeCharacteristic(writeChar);
            // Refused while the previous write is pending: tried again every 20 ms, for up to a second.
            for (int tries = 0; !result && tries < 50; tries++) {
                SystemClock.sleep(20);
                result = gatt.writeCharacteristic(writeChar);
            }
            return result;
        } catch (Exception ex) {
            // Any exception from setValue or the write is printed, and the write is reported as
            // false.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Callbacks arrive on a Binder thread, so most of them hand their work to gattHandler;
     * onCharacteristicChanged instead calls handleReceivedData on the callback thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Events that arrive after no device is current are ignored.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtil.debug("BleManager", "BluetoothGattCallback : onConnectionStateChange" + "\nstatus: " + status +
                            "\nnewState: " + newState + "\ncurrentThread: " + Thread.currentThread().getId());
            if (currentDevice == null || gatt == null) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts 500 ms after the link comes up, on the main looper; if it
                // cannot start, the link is dropped and the device is set to 2561.
                gattHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!gatt.discoverServices()) {
                            gatt.disconnect();
                            close();
                            gattHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    currentDevice.setConnectionState(2561);
                                }
                            });
                        }
                    }
                }, 500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any drop, whether disconnect asked for it or not, closes the handle and sets
                // state 2561; states such as connecting are ignored.
                close();
                gattHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentDevice.setConnectionState(2561);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtil.debug("BleManager", "BluetoothGattCallback\uff1aonServicesDiscovered " + "\nstatus: " + status + "\ncurrentThread: " + Thread.currentThread().getId());
            if (currentDevice == null || gatt == null) {
                return;
            }
            // On success the callback's handle becomes the field, so later writes use the link
            // whose services were discovered.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //status 0 success
                BleManager.this.gatt = gatt;
                gattHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Asks for a 185-byte MTU. When the request starts, services are handled
                        // later in onMtuChanged; when it does not (below API 21, or refused), they
                        // are handled here with the current packetSize.
                        if (!requestMtu(gatt)) {
                            notifyCharacteristics.clear();
                            notifyIndex = 0;
                            handleServices(gatt.getDevice().getAddress(), getGattServices());
                        }
                    }
                });

            } else {
                // A failed discovery closes the handle without calling disconnect and reports
                // state 2561.
                close();
                gattHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentDevice.setConnectionState(2561);
                    }
                });
            }
        }

        // The bytes of each notification go straight to handleReceivedData on the callback thread.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            handleReceivedData(characteristic.getValue());
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtil.debug("BleManager", "onMtuChanged" + mtu);
            // packetSize follows the reported MTU whatever the status: 185 gives 182, and an MTU
            // of 3 or less falls back to 20.
            int size = mtu - 3;
            packetSize = size <= 0 ? 20 : size;

            // Services are handled only after the MTU change, so the decoder size and the notify
            // chain are set up once the packet size is known.
            gattHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCharacteristics.clear();
                    notifyIndex = 0;
                    if (BleManager.this.gatt != null) {
                        handleServices(gatt.getDevice().getAddress(), BleManager.this.gatt.getServices());
                    }
                }
            });
        };

        // Read, write, descriptor and RSSI results are only logged; the send path relies on its
        // sleeps and retries, not on onCharacteristicWrite.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, final int status) {
            Log.i("BluetoothGattCallback :", "onCharacteristicRead");
            Log.d("BleManager", "onCharacteristicRead:" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, final int status) {
            Log.i("BluetoothGattCallback :", "onCharacteristicWrite");
            Log.i("BleManager", gatt.getDevice().getAddress() + " -- " + "onCharacteristicWrite: " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, final int status) {
            Log.i("BluetoothGattCallback :", "onDescriptorWrite");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            Log.i("BluetoothGattCallback :", "onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
            Log.i("BluetoothGattCallback :", "onReadRemoteRssi");
        }
    };

    /**
     * Returns whether the MTU request was started; below API 21 it returns false, so the caller
     * handles services at once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean requestMtu(BluetoothGatt gatt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return gatt.requestMtu(185);
        }
        return false;
    }

    /**
     * Handles results of the filtered scan; batch results and failures only reach the base class.
     */
    private class BleScanCallback extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        /**
         * Turns each result into a BaseDevice and walks the raw advertisement structure by
         * structure. The first manufacturer-data structure gives a MAC, and if it equals deviceMac
         * the scan stops and the device is checked and connected instead of listed. In every other
         * case the device is added to the scan list, with the parsed address when one was found.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            if (result == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            System.out.println("rssi === " + result.getRssi());
            if (device == null) {
                return;
            }
            // A result without a device or a scan record is dropped and not listed.
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                return;
            }
            byte[] b = scanRecord.getBytes();

            BaseDevice putDevice = new BaseDevice(device, BleManager.this);
            if (b != null && b.length != 0) {
                String hexStr = HexUtil.encodeHexStr(b, false);
                if (!TextUtils.isEmpty(hexStr)) {
                    try {
                        // Walk the advertising structures (length, type, data) looking for manufacturer data
                        while (hexStr.length() > 4) {
                            String typeStr = hexStr.substring(0, 2);
                            // Each structure is one length byte followed by that many bytes of
                            // type and data, so it spans (len + 1) * 2 hex characters; a zero
                            // length ends the walk.
                            int len = Integer.parseInt(typeStr, 16);
                            System.out.println("len = " + len);
                            if (len <= 0) {
                                break;
                            }

                            String macStr = hexStr.substring(2, 4);
                            // Type FF is manufacturer data; at least 20 hex characters are needed
                            // to cover the length, the type, two more bytes and a six-byte MAC at
                            // characters 8 to 19.
                            if (macStr.toUpperCase().equalsIgnoreCase("FF") && hexStr.length() >= 20) {
                                String mac = hexStr.substring(8, 20);
                                StringBuilder stringBuilder = new StringBuilder(mac);
                                // Colons go in from the right so earlier offsets do not shift:
                                // AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF.
                                stringBuilder.insert(10, ":");
                                stringBuilder.insert(8, ":");
                                stringBuilder.insert(6, ":");
                                stringBuilder.insert(4, ":");
                                stringBuilder.insert(2, ":");
                                System.out.println(mac);
                                putDevice.setAddress(stringBuilder.toString());

                                // deviceMac is compared with the bare 12-digit form, ignoring
                                // case; a different or missing MAC ends the walk, and the device
                                // is listed with the parsed address.
                                if (TextUtils.isEmpty(deviceMac) || !mac.equalsIgnoreCase(deviceMac)) {
                                    break;
                                }
                                stopScan();
                                // The whole structure is split at the MAC. When exactly one piece
                                // follows it and that piece is 8 hex characters (4 bytes), it
                                // carries the customer id; any other shape is accepted without a
                                // check.
                                String strVersion = hexStr.substring(0, (len + 1) * 2);
                                System.out.println(strVersion);
                                String[] versions = strVersion.split(deviceMac);
                                boolean isValid = false;
                                if (versions.length == 2) {
                                    if (versions[1].length() == 8) {
                                        String str = context.getString(R.string.customer_id);

                                        if (TextUtils.isEmpty(str)) {
                                            isValid = true;
                                        } else {
                                            String[] ids = str.split(",");
                                            for (String id : ids) {
                                                System.out.println(id);
                                                // The id is the last two bytes read low byte first:
                                                // for 0102340C the characters 0C then 34 give 0x0C34
                                                // = 3124, compared with each decimal entry of
                                                // R.string.customer_id. Any entry equal to 12
                                                // accepts the device, and an empty resource accepts
                                                // every device.
                                                if (Integer.parseInt(versions[1].substring(6) + versions[1].substring(4, 6), 16) == Integer.parseInt(id)) {
                                                    isValid = true;
                                                    break;

                                                }
                                                if (Integer.parseInt(id) == 12) {
                                                    isValid = true;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        isValid = true;
                                    }
                                } else {
                                    isValid = true;
                                }

                                if (isValid) {
                                    connect(putDevice);
                                } else {
                                    // A rejected device cancels the connect timeout and passes
                                    // through LP_BLE_STATE_INVALID to NOT_CONNECTED or BT_UNPOWER,
                                    // depending on whether Bluetooth is on.
                                    if (handler.hasMessages(CONNECT_TIMEOUT)) {
                                        handler.removeMessages(CONNECT_TIMEOUT);
                                    }
                                    setState(LpBleState.LP_BLE_STATE_INVALID);
                                    if (isBleEnable()) {
                                        setState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                                    } else {
                                        setState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
                                    }
                                }
                                // A matched device is never added to the scan list.
                                return;
                            }
                            // The walk stops when nothing would follow this structure; otherwise
                            // the structure is dropped and the next one is read.
                            if (hexStr.length() <= (len + 1) * 2) {
                                break;
                            }
                            hexStr = hexStr.substring((len + 1) * 2);
                            System.out.println(hexStr);
                        }
                    } catch (Exception e) {
                        // A parse error, such as a non-numeric entry in the customer id list, is
                        // logged, and the device is still added to the scan list below.
                        e.printStackTrace();
                        LogUtil.error("BleManager", "ble scan error = " + e.getMessage());
                    }
                }

            }
            addScanDevice(putDevice);
            super.onScanResult(callbackType, result);
        }
    }
}
