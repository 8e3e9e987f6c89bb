/*
 * Wraps the platform Bluetooth stack for a single process-wide client, tracking one BluetoothGatt
 * per device address and relaying scan, connection and GATT events to a single registered
 * callback. A caller runs initialize and setCallback first, then scans, connects by address,
 * requests an MTU, discovers services and enables notifications, each step finishing in an
 * asynchronous callback. The GATT map inherited from the base class is filled on connect and
 * emptied on disconnect, while a separate address set records which links are actually up.
 */
package com.selnevex.ble.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * GATT client for several devices at once (one BluetoothGatt per address), reporting to one
 * {@link BleEventCallback}:
 * scan result → onScanResult(device, advertisement bytes, rssi); connection → onConnectionChanged
 * (0 connected, 1 disconnected); MTU changed → onMtuChanged(device, mtu, status); services →
 * onServicesDiscovered; notification → onCharacteristicChanged; CCCD written → onNotificationSet;
 * adapter on/off → onBluetoothPowerChanged.
 */
public class BleClient extends BleClientBase {
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it
     * makes the peripheral send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Created on the first getInstance call; the context given then is kept and later context
     * arguments are ignored.
     */
    private static BleClient instance;

    private final Context context;
    private BluetoothAdapter adapter;
    private BleEventCallback callback;
    private final List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Written from GATT callbacks and read by getConnectedAddresses, so every access is
     * synchronized on the set itself.
     */
    private final Set<String> connectedAddresses = new HashSet<>();

    private BleClient(Context context) {
        this.context = context;
    }

    public static synchronized BleClient getInstance(Context context) {
        if (instance == null) {
            instance = new BleClient(context);
        }
        return instance;
    }

    /**
     * Scanning, connecting and the other adapter calls read the adapter stored here, so this must
     * run first; it returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        return adapter != null;
    }

    /**
     * Every scan, GATT and adapter-state handler calls this callback directly, so it should be set
     * before scanning, connecting or any power change.
     */
    public void setCallback(BleEventCallback callback) {
        this.callback = callback;
    }

    public Set<String> getConnectedAddresses() {
        synchronized (connectedAddresses) {
            // Returns a copy taken under the lock, so callers can iterate it while callbacks keep
            // changing the live set.
            return new HashSet<>(connectedAddresses);
        }
    }

    public void clearScanFilters() {
        scanFilters.clear();
    }

    /**
     * Filters take effect only at the next startScanning call.
     */
    public void addScanFilter(ParcelUuid serviceUuid) {
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(serviceUuid).build());
    }

    /**
     * True when the scan was started.
     */
    public boolean startScanning() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // A copy of the filter list is passed, so clearing or adding filters later does not touch
        // a scan already running; default scan settings are used.
        scanner.startScan(new ArrayList<>(scanFilters), new ScanSettings.Builder().build(), scanCallback);
        return true;
    }

    public boolean stopScanning() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // The same callback instance used to start the scan identifies which scan to stop.
        scanner.stopScan(scanCallback);
        return true;
    }

    public boolean connectDevice(String address) {
        // Connects directly (no background auto-connect) over the LE transport.
        BluetoothGatt gatt = adapter.getRemoteDevice(address)
                .connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            return false;
        }
        // Stored at once so disconnect and writes can find the GATT before the connected callback
        // arrives.
        gattMap.put(address, gatt);
        return true;
    }

    public boolean disconnectDevice(String address) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) {
            return false;
        }
        // Only starts the disconnect; the GATT is closed and dropped from the map when the
        // disconnected state arrives.
        gatt.disconnect();
        return true;
    }

    public boolean writeData(String address, UUID service, UUID characteristic, byte[] data) {
        return write(address, service, characteristic, data);
    }

    public boolean requestMtu(BluetoothDevice device, int mtu) {
        BluetoothGatt gatt = gattMap.get(device.getAddress());
        // False when the address has no GATT or the request is refused; the granted MTU arrives
        // later in onMtuChanged.
        return gatt != null && gatt.requestMtu(mtu);
    }

    public boolean discoverServices(BluetoothDevice device) {
        BluetoothGatt gatt = gattMap.get(device.getAddress());
        return gatt != null && gatt.discoverServices();
    }

    /**
     * Enables notifications locally and writes the CCCD; onNotificationSet follows the write.
     */
    public boolean setNotification(BluetoothDevice device, UUID service, UUID characteristic) {
        BluetoothGatt gatt = gattMap.get(device.getAddress());
        if (gatt == null) {
            return false;
        }
        // Requires that service discovery has finished and found both the service and the
        // characteristic.
        BluetoothGattCharacteristic gattCharacteristic = gatt.getService(service).getCharacteristic(characteristic);
        // This call only enables delivery on the phone side; the peripheral starts sending after
        // the descriptor write below.
        if (!gatt.setCharacteristicNotification(gattCharacteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            callback.onScanResult(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
        }
    };

    // Callbacks take the GATT from their argument: a device may call back before connectGatt returns.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The map and address set are updated before the listener hears of the change, so
                // calls it makes find the device.
                gattMap.put(address, gatt);
                synchronized (connectedAddresses) {
                    connectedAddresses.add(address);
                }
                callback.onConnectionChanged(gatt.getDevice(), 0);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The two-argument remove deletes the entry only if it still maps to this GATT, so
                // a newer GATT for the same address is kept.
                gattMap.remove(address, gatt);
                synchronized (connectedAddresses) {
                    connectedAddresses.remove(address);
                }
                // Closing releases the connection's resources; a later connect for this address
                // creates a new GATT.
                gatt.close();
                callback.onConnectionChanged(gatt.getDevice(), 1);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            callback.onMtuChanged(gatt.getDevice(), mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            callback.onServicesDiscovered(gatt.getDevice(), status, gatt.getServices());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is copied so the receiver keeps its own bytes while later notifications
            // update the characteristic.
            callback.onCharacteristicChanged(gatt.getDevice(), characteristic.getService().getUuid(),
                    characteristic.getUuid(), characteristic.getValue().clone());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Writes to any other descriptor are not reported.
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                callback.onNotificationSet(gatt.getDevice(), descriptor.getCharacteristic().getUuid(),
                        status == BluetoothGatt.GATT_SUCCESS);
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as ERROR; it and the transitional turning-on and turning-off
            // states are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                callback.onBluetoothPowerChanged(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                callback.onBluetoothPowerChanged(false);
            }
        }
    };
}
