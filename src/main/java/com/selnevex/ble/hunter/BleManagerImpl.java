/*
 * Manages BLE devices through a lazily created singleton that wraps the shared BleClient and
 * reacts to its BleEventCallback. A device moves from the scan list to the connecting list and
 * then to the connected list, or back to the scan list; all three lists are kept under one lock.
 * Each connection runs through a fixed sequence: connect, request MTU 512, discover services,
 * enable notifications on a staggered schedule, then request feature, power state and device info
 * once the notify characteristic is set. Incoming notifications are parsed on a receive thread by
 * response handlers tried in order. The last connected address is saved and reconnected after
 * scans or disconnects.
 */
package com.selnevex.ble.hunter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.utils.GsonCore;
import com.selnevex.ble.CommandFrames;
import com.selnevex.ble.callback.BleClient;
import com.selnevex.ble.callback.BleClientBase;
import com.selnevex.ble.callback.BleDeviceInfo;
import com.selnevex.ble.callback.BleEventCallback;
import com.selnevex.ble.scan.ResponseHandler;
import com.selnevex.ble.manager.BleListener;
import com.selnevex.ble.manager.BleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManagerImpl implements BleManager {
    /**
     * Created by the first getInstance call, which also fixes the Context used for BleClient and
     * preferences; the Context passed in later calls is ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static BleManagerImpl instance;
    /**
     * Listeners get events in the order they were added, on whatever thread BleClient invokes the
     * callback.
     */
    private List<BleListener> listeners = new ArrayList<>();

    private BleClient bleClient;

    /**
     * Guards the three device lists; findConnectedDevice, findScanDevice and the list changes in
     * the callback all take it.
     */
    private final Object lock = new Object();
    /**
     * connect moves a device from scanDevices to connectingDevices; status 0 moves it on to
     * connectedDevices, and status 1 returns it to scanDevices.
     */
    private ArrayList<BleDeviceInfo> scanDevices = new ArrayList<>();
    private ArrayList<BleDeviceInfo> connectedDevices = new ArrayList<>();
    private ArrayList<BleDeviceInfo> connectingDevices = new ArrayList<>();

    private Context context;

    private DeviceInformation deviceInformation;

    /**
     * dispatchReceivedData runs on this thread so parsing stays off the client's main-looper
     * handler. The write thread's handler is passed to each ResponseHandler as its sendHandler.
     */
    private HandlerThread receiveThread = new HandlerThread("ReceiveDataThread:");
    private Handler receiveHandler;
    private HandlerThread writeThread = new HandlerThread("WriteDataThread");
    private Handler writeHandler;

    // 设备数据响应处理接口集合.
    private List<ResponseHandler> responseHandlers = new ArrayList<>();

    /**
     * Kept in fields so requestDeviceInfo can set the parser's target device and setFirmware can
     * reach the OTA handler.
     */
    private DeviceInfoParser deviceInfoParser = new DeviceInfoParser();
    private OtaHunter otaHunter = new OtaHunter(this);

    /**
     * Parsed once. sendData writes to serviceUuid/writeUuid, and onNotificationSet compares
     * against notifyUuid to start the request chain.
     */
    private final UUID serviceUuid = UUID.fromString(HunterUuids.serviceUuid);
    private final UUID notifyUuid = UUID.fromString(HunterUuids.notifyUuid);
    private final UUID writeUuid = UUID.fromString(HunterUuids.writeUuid);

    private BleManagerImpl(Context context) {
        this.context = context;
        // Both threads must be started before getLooper is called, or no looper is available to
        // build the handlers.
        receiveThread.start();
        writeThread.start();
        receiveHandler = new Handler(receiveThread.getLooper());
        writeHandler = new Handler(writeThread.getLooper());
        bleClient = BleClient.getInstance(context);
        bleClient.initialize();
        bleClient.setCallback(callback);

        // Order matters: dispatchReceivedData stops at the first handler that returns true, so the
        // device-info parser sees every packet first, then OTA, active and instruction handling.
        responseHandlers.add(this.deviceInfoParser);
        responseHandlers.add(otaHunter);
        responseHandlers.add(new ActiveHunter(this));
        responseHandlers.add(new InstructionHunter(this));
        preferences = context.getSharedPreferences("AutoConnection", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked creation under the class lock; every later call returns the same instance.
     */
    public static BleManagerImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (BleManagerImpl.class) {
                if (instance == null) {
                    instance = new BleManagerImpl(context);
                }
            }
        }
        return instance;
    }


    private void setDeviceInformation(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
    }


    private String getAutoConnectionAddress() {
        // Null when no address is saved, which scheduleAutoConnect treats as "do nothing".
        return preferences.getString("auto_connection_address", null);
    }

    private void saveAutoConnectionAddress(String address) {
        // SharedPreferences treats a null value as removing the key, so
        // saveAutoConnectionAddress(null) clears it just as clearAutoConnectionAddress does.
        preferences.edit().putString("auto_connection_address", address).apply();
    }

    @Override
    public void clearAutoConnectionAddress() {
        Logger.info("MultipleBleManager", "clearAutoConnectionAddress -------");
        preferences.edit().remove("auto_connection_address").apply();
    }

    @Override
    public void getDeviceFeatureInfo(String address) {
        // The device is looked up now and captured for the whole chain; its name is read in each
        // step, so the address must already be in connectedDevices.
        BleDeviceInfo device = findConnectedDevice(address);
        // Starts a chain on the client's main-looper handler: feature after 300 ms, power state
        // 100 ms later, then device info 100 ms after that.
        bleClient.postDelayed(() -> requestDeviceFeature(device, address), 300);
    }

    private void requestDeviceFeature(BleDeviceInfo device, String address) {
        Logger.info("MultipleBleManager", "OP_GET_DEVICE_FEATURE : " + device.getName());
        // If a write is refused, the device is disconnected and the rest of the chain is not
        // scheduled.
        if (!sendData(address, CommandFrames.getDeviceFeatureTemplate)) {
            Logger.error("MultipleBleManager", "disconnect: OP_GET_DEVICE_FEATURE : " + device.getName());
            disconnect(address);
            return;
        }
        bleClient.postDelayed(() -> requestPowerState(device, address), 100);
    }

    private void requestPowerState(BleDeviceInfo device, String address) {
        Logger.info("MultipleBleManager", "OP_GET_POWER_ON_OFF : " + device.getName());
        // The same rule as the feature step applies: if the write is refused, the device is
        // disconnected and the chain stops.
        if (!sendData(address, CommandFrames.getPowerOnOffTemplate)) {
            Logger.error("MultipleBleManager", "disconnect:   OP_GET_POWER_ON_OFF : " + device.getName());
            disconnect(address);
            return;
        }
        bleClient.postDelayed(() -> requestDeviceInfo(device, address), 100);
    }


    private void requestDeviceInfo(BleDeviceInfo device, String address) {
        Logger.info("MultipleBleManager", "OP_GET_DEVICE_INFO : " + device.getName());
        // Looks the device up again so the parser is pointed at the current connected entry before
        // the reply can arrive. Unlike the earlier steps, a refused write here does not
        // disconnect.
        deviceInfoParser.setDevice(findConnectedDevice(address));
        sendData(address, CommandFrames.getDeviceInfoTemplate);
    }


    /**
     * A linear search by address string; returns null when the device is absent. Callers hold
     * lock.
     */
    private BleDeviceInfo findDevice(List<BleDeviceInfo> collection, final BluetoothDevice device) {
        final String address = device.getAddress();

        for (BleDeviceInfo scanResult : collection) {
            if (scanResult.getAddress().equals(address))
                return scanResult;
        }
        return null;
    }

    @Override
    public DeviceInformation getDeviceInformation(String address) {
        // Returns the last DeviceInformation parsed for any device; the address is not consulted.
        return deviceInformation;
    }

    @Override
    public void setFirmware(byte[] firmware) {
        otaHunter.setFirmware(firmware);
    }

    @Override
    public boolean btIsConnectedByAddress(String btAddress) {
        Log.i("MultipleBleManager", "btIsConnectedByAddress:  btAddress= " + btAddress);
        // Asks the client's own connected set, not the connectedDevices list kept here.
        return bleClient.getConnectedAddresses().contains(btAddress);
    }

    @Override
    public void clearListener() {
        listeners.clear();
    }

    @Override
    public void addListener(BleListener listener) {
        listeners.add(listener);
    }


    @Override
    public void startScan() {
        // Filters are rebuilt from HunterUuids.serviceUuids on every scan, so earlier filters do
        // not accumulate.
        bleClient.clearScanFilters();
        for (String serviceUuid : HunterUuids.serviceUuids) {
            bleClient.addScanFilter(ParcelUuid.fromString(serviceUuid));
        }
        boolean scanningStarted = bleClient.startScanning();

        // The previous results are cleared only if scanning actually started, so a failed start
        // keeps the old list.
        if (scanningStarted) {
            synchronized (lock) {
                scanDevices.clear();
            }
        }
        Logger.info("MultipleBleManager", "startScan is " + scanningStarted);
    }


    @Override
    public void stopScan() {
        Logger.info("MultipleBleManager", "stopScan is " + bleClient.stopScanning());
    }

    private SharedPreferences preferences;
    /**
     * Tags auto-connect messages so a new schedule can cancel only the pending one.
     */
    private Object messageToken = new Object();

    /**
     * Debounced reconnect. Example: calls at t=0 and t=400 ms cancel the first message, so one
     * connect runs at t=1400 ms.
     */
    private void scheduleAutoConnect(String address) {
        if (TextUtils.isEmpty(address)) return;
        bleClient.getHandler().removeCallbacksAndMessages(messageToken);
        // Message.obtain with a Runnable sets it as the callback. obj is set to the token so
        // removeCallbacksAndMessages(messageToken) finds it.
        Message message = Message.obtain(bleClient.getHandler(), () -> autoConnect(address));
        message.obj = messageToken;
        bleClient.getHandler().sendMessageDelayed(message, 1000);
    }

    private void autoConnect(String address) {
        Logger.info("MultipleBleManager", "autoConnect:  " + address);
        connect(address);
    }


    @Override
    public void connect(String address) {
        boolean connectDevice = bleClient.connectDevice(address);
        Logger.info("MultipleBleManager", "connect: " + address + " is " + connectDevice);
        // Only a started connect changes the lists. An address absent from scanDevices, for
        // example an auto-connect to a device not yet found, is not added to connectingDevices.
        // Its status 0 then lands in the "in neither list" branch of onConnectionChanged.
        if (connectDevice) {
            BleDeviceInfo scanDevice = findScanDevice(address);
            synchronized (lock) {
                if (scanDevice != null) {
                    scanDevices.remove(scanDevice);
                    if (!connectingDevices.contains(scanDevice)) {
                        connectingDevices.add(scanDevice);
                        Log.i("MultipleBleManager", "mConnectingDevices.add: " + scanDevice.getName());
                    }
                }
            }
        }
    }


    @Override
    public void disconnectAndClearAutoConnectionAddress(String address) {
        // The saved address is cleared before disconnecting, so the status 1 handling that follows
        // finds no address and schedules no reconnect.
        saveAutoConnectionAddress(null);
        disconnect(address);
    }

    public void disconnect(String address) {
        // The result is only logged; list updates happen later in onConnectionChanged.
        Logger.info("MultipleBleManager", "disconnect: " + address + " is " + bleClient.disconnectDevice(address));
    }

    @Override
    public boolean sendData(String address, byte[] bytes) {
        // The result of writeData is both logged, with the bytes in hex, and returned; the request
        // chain uses it to decide whether to disconnect.
        boolean writeData = bleClient.writeData(address, serviceUuid, writeUuid, bytes);
        Logger.info("MultipleBleManager", "sendData: " + writeData + " |  " + ByteUtils.toHex(bytes));
        return writeData;
    }


    private BleEventCallback callback = new BleEventCallback() {


        @Override
        public void onBluetoothPowerChanged(boolean powerOn) {
            // Power changes only notify listeners: on gives onConnectionReset and off gives
            // onAllDisconnected. The device lists are left as they are.
            super.onBluetoothPowerChanged(powerOn);
            for (BleListener listener : listeners) {
                if (powerOn) {
                    listener.onConnectionReset();
                } else {
                    listener.onAllDisconnected();
                }
            }
        }

        @Override
        public void onScanResult(BluetoothDevice device, byte[] data, int rssi) {
            super.onScanResult(device, data, rssi);
            if (device == null || data == null) {
                return;
            }

            BleDeviceInfo deviceInfo = new BleDeviceInfo(device);
            String name = deviceInfo.getName();

            Log.i("MultipleBleManager", "scan :   ---->    name: " + name);
            // Duplicates are judged by BleDeviceInfo equality, so a device already listed is
            // neither parsed nor reported again.
            if (scanDevices.contains(deviceInfo)) return;
            // Empty advertising data means the device is neither stored nor reported.
            if (data.length > 0) {
                byte[] receivedPackage = Arrays.copyOfRange(data, 0, data.length);
                Log.i("MultipleBleManager", "name: " + name + "  receivedPackage：  " + ByteUtils.toHex(data, false));

                try {
                    // Walks length-prefixed structures: a length byte, then that many bytes, the
                    // first of which is the type. Other types are dropped as len+1 bytes. Example:
                    // 02 01 06 0B FF … skips three bytes and then handles the 0x0B-long 0xFF
                    // structure. A zero length ends the walk. Running past the end throws, which
                    // the catch absorbs, and the device is then not added.
                    while (true) {
                        int len = receivedPackage[0] & 0xFF;
                        if (!(len > 0)) {
                            break;
                        }
                        Log.i("MultipleBleManager", "len === " + len);
                        int type = receivedPackage[1] & 0xFF;

                        if (type != 0xff) {
                            receivedPackage = Arrays.copyOfRange(receivedPackage, len + 1, receivedPackage.length);
                            continue;
                        }

                        // The slice starts at the length byte, so bytes 4 to 9 of it give the six
                        // MAC bytes in order.
                        byte[] byteDevInfo = Arrays.copyOfRange(receivedPackage, 0, len + 1);

                        byte[] macBytes = Arrays.copyOfRange(byteDevInfo, 4, 10);
                        String macAddress = ByteUtils.toHex(macBytes, false);
                        deviceInfo.setMac(macAddress);
                        // Little-endian: byte 12 = 0x34 and byte 13 = 0x12 give 0x1234. With len 9
                        // the slice holds only ten bytes, so indices 12 and 13 do not exist and
                        // the fixed 0x1E is used.
                        int customerId = len != 9 ?
                                ((byteDevInfo[13] & 0xFF) << 8) | (byteDevInfo[12] & 0xFF) : 0x1E;
                        deviceInfo.setCustomerId(customerId);
                        break;
                    }
                    synchronized (lock) {
                        scanDevices.add(deviceInfo);
                    }

                    for (BleListener listener : listeners) {
                        listener.onDeviceFound(deviceInfo);
                    }

                    // Finding the saved address in a scan triggers the debounced reconnect.
                    if (TextUtils.equals(getAutoConnectionAddress(), deviceInfo.getAddress())) {
                        scheduleAutoConnect(deviceInfo.getAddress());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 状态 0 表示已连接, 1 表示已断开.
        @Override
        public void onConnectionChanged(BluetoothDevice device, int status) {
            super.onConnectionChanged(device, status);
            if (status == 0) {
                // A new connection first asks for MTU 512; onMtuChanged then continues with
                // service discovery.
                bleClient.requestMtu(device, 512);
            }
            synchronized (lock) {
                // Cases are checked in order: a device already connected, a device being
                // connected, and a device in neither list. Listeners get onDeviceConnected with
                // the new state even when status is 1.
                BleDeviceInfo foundDevice = findDevice(connectedDevices, device);
                if (foundDevice != null) {
                    foundDevice.setState(status);
                    for (BleListener listener : listeners) {
                        listener.onDeviceConnected(foundDevice);
                    }
                    if (status == 1) {
                        connectedDevices.remove(foundDevice);
                        Logger.info("MultipleBleManager",
                                "mConnectDevices.remove: " + foundDevice.getName());
                        // Removing a connected device reschedules the saved address, which may be
                        // the device just lost.
                        scheduleAutoConnect(getAutoConnectionAddress());
                    }
                    return;
                }

                BleDeviceInfo connectingDevice = findDevice(connectingDevices, device);
                if (connectingDevice != null) {
                    connectingDevice.setState(status);
                    for (BleListener listener : listeners) {
                        listener.onDeviceConnected(connectingDevice);
                    }

                    if (status == 0) {
                        // Completing a connection disconnects the first previously connected
                        // device if it is different. Example: A connected, B completes,
                        // disconnect(A); A stays listed until its own status 1 removes it.
                        if (connectedDevices.size() > 0) {
                            String connectedDeviceAddress = connectedDevices.get(0).getAddress();
                            if (!connectedDeviceAddress.equals(connectingDevice.getAddress())) {
                                Logger.warn("MultipleBleManager",
                                        connectedDevices.get(0).getName() + "  mConnectDevices.size() > 0, 断开之前的链接");
                                disconnect(connectedDeviceAddress);
                            }
                        }
                        connectingDevices.remove(connectingDevice);
                        connectedDevices.add(connectingDevice);

                        Logger.info("MultipleBleManager",
                                "mConnectingDevices.remove / mConnectDevices.add: " + connectingDevice.getName());

                        // The newest connection becomes the auto-connect target.
                        saveAutoConnectionAddress(connectingDevice.getAddress());
                    } else if (status == 1) {
                        connectingDevices.remove(connectingDevice);
                        Logger.info("MultipleBleManager",
                                "mConnectingDevices.remove: " + connectingDevice.getName());

                        // A failed or dropped attempt returns the device to the scan list, and it
                        // is reported as found again only if it was not already there.
                        if (!scanDevices.contains(connectingDevice)) {
                            scanDevices.add(connectingDevice);
                            Logger.info("MultipleBleManager",
                                    "mScanDevices.add: " + connectingDevice.getName());
                            for (BleListener listener : listeners) {
                                listener.onDeviceFound(connectingDevice);
                            }
                        }
                        scheduleAutoConnect(getAutoConnectionAddress());

                    }
                    return;
                }

                //不在搜索列表和连接列表中
                if (status == 0) {
                    // An unknown connected device gets customer id 59, does not disconnect others
                    // and is not saved for auto-connect. Status 1 for an unknown device is
                    // ignored.
                    BleDeviceInfo bleDeviceInfo = new BleDeviceInfo(device);
                    bleDeviceInfo.setState(status);
                    bleDeviceInfo.setCustomerId(59);
                    Logger.warn("MultipleBleManager","连接上的设备没有在搜素列表、 链接列表");
                    Logger.warn("MultipleBleManager",  bleDeviceInfo.toString());
                    connectedDevices.add(bleDeviceInfo);

                    for (BleListener listener : listeners) {
                        listener.onDeviceConnected(bleDeviceInfo);
                    }

                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu, int status) {
            super.onMtuChanged(device, mtu, status);
            // The status only affects logging; discovery is requested whether or not the MTU
            // change succeeded. If the discovery request is refused, the device is disconnected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("MultipleBleManager", device.getName() + " 修改MTU： " + mtu);
            }
            boolean discoveredServices = bleClient.discoverServices(device);
            if (!discoveredServices) {
                Log.e("MultipleBleManager", device.getName() + " discoveredServices： false");
                disconnect(device.getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, int status,
                                         List<BluetoothGattService> services) {
            super.onServicesDiscovered(device, status, services);
            // j counts across all services, so notify characteristics are enabled 150, 300, 450 ms
            // … after discovery, in the order found.
            int j = 0;
            for (BluetoothGattService service : services) {
                String uuidService = service.getUuid().toString();
                Log.i("MultipleBleManager", "displayGattServices: " + uuidService);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    String uuidCharacteristic = characteristic.getUuid().toString();
                    Log.i("MultipleBleManager", "Characteristic_uuid: " + uuidCharacteristic);
                    int properties = characteristic.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        UUID finalUuid = UUID.fromString(uuidCharacteristic);
                        UUID finalService = UUID.fromString(uuidService);
                        bleClient.postDelayed(() -> enableNotification(finalUuid, device, finalService), 150 * (++j));
                    }
                }
            }

        }

        private void enableNotification(UUID uuid, BluetoothDevice device, UUID uuidService) {
            Logger.info("MultipleBleManager", "ENABLE NOTIFY : " + uuid);
            bleClient.setNotification(device, uuidService, uuid);
        }


        @Override
        public void onCharacteristicChanged(BluetoothDevice device, UUID serviceUuid,
                                            UUID characteristicUuid, byte[] value) {
            super.onCharacteristicChanged(device, serviceUuid, characteristicUuid, value);
            //处理接收到的消息放在子线程中.
            receiveHandler.post(() -> dispatchReceivedData(device, serviceUuid, characteristicUuid, value));

            //日志输出消息内容.
            bleClient.post(() -> logBytes(value));
        }

        private void dispatchReceivedData(BluetoothDevice device,
                                          UUID serviceUuid, UUID characteristicUuid, byte[] receivedData) {
            Logger.info("MultipleBleManager", "mReceiveDataHandler run: 开始处理接收到数据");
            // A handler returning true claims the packet and later handlers do not see it; if none
            // matches, it is dropped.
            for (ResponseHandler responseHandler : responseHandlers) {
                boolean matches = responseHandler.matches(device, serviceUuid,
                        characteristicUuid, writeHandler, receivedData);
                if (matches) {
                    break;
                }
            }
        }


        private void logBytes(byte[] data) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                // Each byte becomes two uppercase hex digits followed by a space: 0x0A gives "0A "
                // and 0xFF gives "FF ".
                String m = Integer.toHexString((b & 0xff)).toUpperCase();
                if (1 == m.length()) {
                    m = "0" + m;
                }
                sb.append(m).append(" ");
            }
            Log.i("MultipleBleManager", "收到设备数据： " + sb.toString());
        }


        @Override
        public void onNotificationSet(BluetoothDevice device, UUID uuid, boolean isEnabled) {
            super.onNotificationSet(device, uuid, isEnabled);
            Logger.info("MultipleBleManager", "onBleNotificationStatus" + "   uuid:" + uuid + "  " + isEnabled);

            // Only the configured notify characteristic starts the feature, power and info chain.
            // isEnabled is not checked, so a failed enable also starts it.
            if (notifyUuid.equals(uuid)) {
                getDeviceFeatureInfo(device.getAddress());
            }

        }
    };


    /**
     * Package-level accessors for the handlers that are constructed with this manager.
     */
    BleClientBase getBleClient() {
        return bleClient;
    }

    List<BleListener> getListeners() {
        return listeners;
    }

    BleDeviceInfo findConnectedDevice(String address) {
        // Returns null when no connected entry has that address.
        synchronized (lock) {
            for (BleDeviceInfo connectedDevice : connectedDevices) {
                if (connectedDevice.getAddress().equals(address)) {
                    return connectedDevice;
                }
            }
        }
        return null;
    }

    private BleDeviceInfo findScanDevice(String address) {
        synchronized (lock) {
            for (BleDeviceInfo device : scanDevices) {
                if (device.getAddress().equals(address)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * 解析 发送 响应消息 7000开头的数据
     */
    private class DeviceInfoParser implements ResponseHandler {

        private BleDeviceInfo device;
        /**
         * Partial payloads and their expected sizes are keyed by device address, so replies from
         * several devices do not mix. Both maps are only touched from the receive thread, since
         * matches runs only in dispatchReceivedData.
         */
        private volatile Map<String, byte[]> responseBuffers = new HashMap<>();
        private volatile Map<String, Integer> responseSizes = new HashMap<>();

        public void setDevice(BleDeviceInfo device) {
            this.device = device;
        }

        @Override
        public boolean matches(BluetoothDevice device,
                               UUID serviceUuid, UUID characteristicUuid,
                               Handler sendHandler, byte[] receivedData) {
            try {
                // While a buffer exists for an address, every packet from it is taken as a
                // continuation and skips all the header checks.
                if (responseBuffers.get(device.getAddress()) == null
                        && (receivedData[0] != 0x00 || receivedData[1] != 0x70)) {
                    Log.i("MultipleBleManager", "不是透穿指令响应数据 7000 开头");
                    //不符合筛选条件， 数据包不对， 返回false ，让后续代码处理.
                    return false;
                }
                // A first packet must start 00 70 00 80; anything else returns false so later
                // handlers can try it.
                if (responseBuffers.get(device.getAddress()) == null
                        && (receivedData[2] != 0x00 || receivedData[3] != (byte) 0x80)) {
                    Log.i("MultipleBleManager", "不是8000开头");
                    //不符合筛选条件， 数据包不对， 返回false ，让后续代码处理.
                    return false;
                }
                /*
                 * 计算响应数据长度.
                 * 将两个字节的数据组合起来 (低字节在前).
                 */

                int dataLength = 0;
                // Header fields are little-endian pairs: length at 4–5, cause at 6–7 and request
                // at 8–9. Example: bytes 4–5 = 10 00 give 16. Only cause 0x8009 with request 0 is
                // claimed.
                if (responseBuffers.get(device.getAddress()) == null) {
                    int low = receivedData[4] & 0xFF;
                    int high = receivedData[5] & 0xFF;
                    dataLength = high << 8 | low;
                    if (dataLength < 4) {
                        throw new IllegalArgumentException(
                                "Response instruction length mismatch.  len < 4");
                    }
                    int causeLow = receivedData[6] & 0xFF;
                    int causeHigh = receivedData[7] & 0xFF;
                    int causeCode = causeHigh << 8 | causeLow;

                    int requestLow = receivedData[8] & 0xFF;
                    int requestHigh = receivedData[9] & 0xFF;
                    int requestCode = requestHigh << 8 | requestLow;

                    if (requestCode != 0 || causeCode != 0x8009) {
                        return false;
                    }
                }

                //Response Parameters (Response Parameters字段的长度等于实际长度).
                int subDataSize;
                if (responseBuffers.get(device.getAddress()) == null) {
                    int low = receivedData[10] & 0xFF;
                    int high = receivedData[11] & 0xFF;
                    // The payload size at 10–11 is remembered per address, so continuations are
                    // measured against it.
                    subDataSize = high << 8 | low;
                    responseSizes.put(device.getAddress(), subDataSize);
                } else {
                    // For a continuation, the expected size stays the one the first packet gave.
                    subDataSize = responseSizes.get(device.getAddress());
                }

                // A zero size throws, and the catch turns it into false.
                if (subDataSize <= 0) {
                    throw new IllegalArgumentException(
                            "Response instruction parameter length is 0.");
                }

                // The first 12 bytes (the header) are dropped from the first packet. A continuation
                // has no header and is kept whole.
                byte[] subData = Arrays.copyOfRange(receivedData,
                        responseBuffers.get(device.getAddress()) == null ? 12 : 0, receivedData.length);
                // Removes the old buffer and stores old plus new; the next line takes that back
                // out, or falls back to subData alone when there was no buffer.
                byte[] buffer = responseBuffers.remove(device.getAddress());
                if (buffer != null && buffer.length > 0) {
                    byte[] data = new byte[buffer.length + subData.length];
                    System.arraycopy(buffer, 0, data, 0, buffer.length);
                    System.arraycopy(subData, 0, data, buffer.length, subData.length);
                    responseBuffers.put(device.getAddress(), data);
                }
                byte[] byteJson = responseBuffers.remove(device.getAddress());
                if (byteJson == null) {
                    byteJson = subData;
                }
                int length = byteJson.length;
                // Example: size 300 with 288 payload bytes in the first packet: stored, return
                // true. A 12-byte continuation reaches 300 and is parsed. Longer data is parsed
                // whole.
                if (length < subDataSize) {
                    responseBuffers.put(device.getAddress(), byteJson);
                    return true;
                }
                // The buffer is already removed here, so the next packet from this address is
                // treated as a new first packet whether parsing succeeds or not. Bytes decode with
                // the platform default charset.
                String json = new String(byteJson);
                Logger.info("MultipleBleManager", "GetDeviceInfoJson:  " + json);

                DeviceInformation deviceInformation = GsonCore.fromJson(json, DeviceInformation.class);
                // A null result from GsonCore falls through to false, leaving the stored
                // DeviceInformation unchanged.
                if (deviceInformation != null) {
                    setDeviceInformation(deviceInformation);
                    return true;
                } else {
                    Logger.warn("MultipleBleManager", "没有获取到设备信息");
                }

            } catch (Exception e) {
                Log.e("MultipleBleManager", "解析响应出错。。。。  " + e.getMessage());
                e.printStackTrace();
            }

            return false;
        }
    }

}
