// Stand-in for the control-link audio device (the BLE speaker that com.selnevex.ble scans, connects and commands),
// driven through Robolectric's Bluetooth shadows: it advertises service FFC0 with its 0xFF manufacturer record
// (classic MAC + customer id), offers service FFC0 (write FFC1, notify FFC2) and the OTA service 1530 (notify 1531,
// write 1532), answers the 00 70 command frames from its own EQ, volume, sound mode, audio source, features, power
// state and device-information JSON, sends its 0x800C link command, and drives a firmware update by its opcodes
// (1 start, 4 data request, 0 complete), keeping the bytes it receives.
package com.selnevex.stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selnevex.console.AppConsole;
import com.selnevex.stubs.server.FirmwareHost;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class ControlAudioDevice {
    public static final String ADDRESS = "C0:11:22:33:44:55";
    public static final String NAME = "LP Soundbar";
    public static final int CUSTOMER_ID = 59;

    static final UUID SERVICE = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID OTA_NOTIFY = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID OTA_WRITE = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, ControlAudioDevice> devices = new HashMap<>();
    private static ControlAudioDevice current;

    public final String address;
    /** The classic (A2DP) MAC in the manufacturer record, as the app shows it: the address without colons. */
    public final String mac;
    public int bass = 5, treble = 7;
    public int volumeSync = 1, volumeLeft = 20, volumeRight = 20;
    public int soundMode = 0, soundModeDevice1 = 0, soundModeDevice2 = 0;
    public int audioSource = 0, mix = 0;
    public int power = 1;
    /** EQ; sync + independent volume; dual stereo, L/R, connect, disconnect; BT, MIX, AUX, line-in, optical; power; 2 TWS; type 1. */
    public final byte[] features = {1, 0x03, 0x0F, 0x1F, 1, 2, 1};
    public static final String PROJECT = "lp_soundbar";
    public String project = PROJECT, mainVersion = "1.0", subVersion = "1";
    /** The largest notification a reply goes out in (0: each reply whole); a longer reply is sent in several. */
    public int packetSize;

    /** What the firmware update has delivered so far, and whether the device saw it complete. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile boolean otaComplete;
    private int otaChunk;
    private boolean awaitingData, awaitingCompleteEcho;

    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean linked;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify, otaNotify;
    private int mtu = 23;

    private ControlAudioDevice(BluetoothAdapter adapter, String address) {
        this.adapter = adapter;
        this.address = address;
        this.mac = address.replace(":", "");
    }

    /** Console commands; AppConsole.startStandIns() calls this. */
    public static void install() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The maker's newer firmware for this device, on the firmware host (the update check names it).
        FirmwareHost.publish(PROJECT, "1.1", "0", "1.0", "SOUNDBAR", 4000, 0);
        AppConsole.command("ctrl.inrange", "ctrl.inrange [address]: a control-link audio device (" + ADDRESS
                        + " by default) comes in range and advertises FFC0",
                args -> System.out.println("in range " + inRange(args.length == 0 ? ADDRESS : args[0]).describe()));
        AppConsole.command("ctrl.link", "ctrl.link 1|0: the device sends its 0x800C link command (1: it is about to drop the link)",
                args -> current.sendLinkCommand(args.length == 0 ? 1 : Integer.parseInt(args[0])));
        AppConsole.command("ctrl.drop", "the device drops its link (goes out of range for a moment)",
                args -> current.dropLink());
        AppConsole.command("ctrl.state", "print the control-link audio device's state",
                args -> System.out.println(current == null ? "not in range" : current.describe()));
    }

    public static ControlAudioDevice inRange() {
        return inRange(ADDRESS);
    }

    /** The device starts advertising, once a second while no link is up: running scans that match see it. */
    public static synchronized ControlAudioDevice inRange(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        current = devices.get(address);
        if (current == null || current.adapter != adapter) {
            current = new ControlAudioDevice(adapter, address);
            devices.put(address, current);
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName(NAME);
            shadowOf(device).setGattConnectionInterceptor(current::accept);
            current.main.post(current.advertise);
        }
        return current;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!linked) {
                ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                        ScanRecord.parseFromBytes(advertisement()), -55, SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
                    if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                            || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    /** Flags; 16-bit service FFC0; manufacturer record 0D FF c0 c1 MAC(6) r0 r1 IDlo IDhi. */
    byte[] advertisement() {
        byte[] ad = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xC0, (byte) 0xFF,
                0x0D, (byte) 0xFF, 0x00, 0x00, 0, 0, 0, 0, 0, 0, 0x00, 0x00, (byte) CUSTOMER_ID, (byte) (CUSTOMER_ID >> 8)};
        for (int i = 0; i < 6; i++) {
            ad[11 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        }
        return ad;
    }

    /** A new GATT connection from the app: offer the services, answer through a callback in front of the app's. */
    private synchronized void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic newNotify = notifyCharacteristic(NOTIFY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(newNotify);
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic newOtaNotify = notifyCharacteristic(OTA_NOTIFY);
        ota.addCharacteristic(newOtaNotify);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(ota);
        shadow.allowCharacteristicNotification(newNotify);
        shadow.allowCharacteristicNotification(newOtaNotify);
        // A device takes one link and stops advertising.
        linked = true;
        gatt = newGatt;
        app = shadow.getGattCallback();
        notify = newNotify;
        otaNotify = newOtaNotify;
        shadow.setGattCallback(new Link(app));
        // A link comes up after connectGatt has returned.
        main.post(() -> shadow.notifyConnection(address));
    }

    private static BluetoothGattCharacteristic notifyCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** The device's side of one link: forwards to the app's callback, and answers what the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback appCallback;

        Link(BluetoothGattCallback appCallback) {
            this.appCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            linked = newState == BluetoothProfile.STATE_CONNECTED;
            // A link change reaches the app later, as over the air.
            main.post(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            appCallback.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            appCallback.onCharacteristicWrite(g, characteristic, status);
            byte[] value = characteristic.getValue().clone();
            if (WRITE.equals(characteristic.getUuid())) {
                onCommand(value);
            } else if (OTA_WRITE.equals(characteristic.getUuid())) {
                onOtaWrite(value);
            }
        }
    }

    /** App → device: 00 70 cmdLo cmdHi lenLo lenHi params. An empty write (the app's reply to 0x800C) asks nothing. */
    synchronized void onCommand(byte[] frame) {
        if (frame.length < 6 || frame[0] != 0x00 || frame[1] != 0x70) {
            return;
        }
        int command = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
        byte[] p = Arrays.copyOfRange(frame, 6, frame.length);
        if (p.length != ((frame[4] & 0xFF) | (frame[5] & 0xFF) << 8)) {
            respond(command, 2, null); // invalid data packet format
            return;
        }
        switch (command) {
            case 0x8001:
                bass = p[0] & 0xFF;
                treble = p[1] & 0xFF;
                respond(command, 0, null);
                break;
            case 0x8002:
                respond(command, 0, bytes(bass, treble));
                break;
            case 0x8003:
                volumeSync = p[0] & 0xFF;
                volumeLeft = p[1] & 0xFF;
                volumeRight = p[2] & 0xFF;
                respond(command, 0, null);
                break;
            case 0x8004:
                respond(command, 0, bytes(volumeSync, volumeLeft, volumeRight));
                break;
            case 0x8005:
                // MODE for the device numbered DEV (1 or 2), or for both with 0.
                soundMode = p[0] & 0xFF;
                if (p[1] != 2) {
                    soundModeDevice1 = soundMode;
                }
                if (p[1] != 1) {
                    soundModeDevice2 = soundMode;
                }
                respond(command, 0, null);
                break;
            case 0x8006:
                respond(command, 0, bytes(soundMode, soundModeDevice1, soundModeDevice2));
                break;
            case 0x8007:
                audioSource = p[0] & 0xFF;
                mix = p[1] & 0xFF;
                respond(command, 0, null);
                break;
            case 0x8008:
                respond(command, 0, bytes(audioSource, mix));
                break;
            case 0x8009:
                respond(command, 0, informationJson().getBytes(StandardCharsets.UTF_8));
                break;
            case 0x800A:
                respond(command, 0, null);
                startOta();
                break;
            case 0x800B:
                respond(command, 0, features.clone());
                break;
            case 0x800E:
                power = p[0] & 0xFF;
                respond(command, 0, null);
                break;
            case 0x800F:
                respond(command, 0, bytes(power));
                break;
            default:
                respond(command, 1, null); // invalid command code
                break;
        }
    }

    String informationJson() {
        return "{\"DeviceName\":\"" + NAME + "\",\"MainVersion\":\"" + mainVersion + "\",\"SubVersion\":\"" + subVersion
                + "\",\"Project\":\"" + project + "\",\"Hardware\":\"jl\",\"uuid\":\"c0112233\",\"mac\":\"" + mac + "\"}";
    }

    /** Device → app on FFC2: 00 70 00 80 L(2) cmd(2) err(2) [dataLen(2) data]; L counts the bytes after byte 5. */
    private void respond(int command, int error, byte[] data) {
        byte[] frame = new byte[data == null ? 10 : 12 + data.length];
        frame[1] = 0x70;
        frame[3] = (byte) 0x80;
        frame[4] = (byte) (frame.length - 6);
        frame[5] = (byte) ((frame.length - 6) >> 8);
        frame[6] = (byte) command;
        frame[7] = (byte) (command >> 8);
        frame[8] = (byte) error;
        if (data != null) {
            frame[10] = (byte) data.length;
            frame[11] = (byte) (data.length >> 8);
            System.arraycopy(data, 0, frame, 12, data.length);
        }
        int size = packetSize > 0 ? packetSize : frame.length;
        for (int at = 0; at < frame.length; at += size) {
            send(notify, Arrays.copyOfRange(frame, at, Math.min(frame.length, at + size)));
        }
    }

    /** 00 70 0C 80 01 00 XX; with XX = 1 the device drops the link right after. */
    public synchronized void sendLinkCommand(int param) {
        send(notify, new byte[]{0x00, 0x70, 0x0C, (byte) 0x80, 0x01, 0x00, (byte) param});
        if (param == 1) {
            dropLink();
        }
    }

    public synchronized void dropLink() {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        main.post(() -> shadow.notifyDisconnection(address));
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** Opcode 1 start (bytes 4-7: the app's buffer size); the app echoes it. */
    private void startOta() {
        firmware.reset();
        otaComplete = false;
        awaitingData = false;
        awaitingCompleteEcho = false;
        send(otaNotify, new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
    }

    synchronized void onOtaWrite(byte[] value) {
        if (awaitingData) {
            // Raw firmware bytes for the last request; a short answer is the end of the image.
            awaitingData = false;
            firmware.write(value, 0, value.length);
            if (value.length < otaChunk) {
                awaitingCompleteEcho = true;
                send(otaNotify, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            } else {
                requestData();
            }
        } else if (awaitingCompleteEcho && value.length > 0 && value[0] == 0) {
            awaitingCompleteEcho = false;
            otaComplete = true;
        } else if (value.length >= 8 && value[0] == 1) {
            int buffer = (value[4] & 0xFF) | (value[5] & 0xFF) << 8 | (value[6] & 0xFF) << 16 | (value[7] & 0xFF) << 24;
            otaChunk = Math.min(buffer, mtu - 3);
            requestData();
        }
    }

    /** Opcode 4: 04 seek 00 00 LEN(4) OFF(4), little-endian. */
    private void requestData() {
        int offset = firmware.size();
        awaitingData = true;
        send(otaNotify, new byte[]{4, 0, 0, 0, (byte) otaChunk, (byte) (otaChunk >> 8), (byte) (otaChunk >> 16),
                (byte) (otaChunk >> 24), (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) (offset >> 24)});
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    synchronized String describe() {
        return "{address:" + address + ", name:" + NAME + ", mac:" + mac + ", customerId:" + CUSTOMER_ID
                + ", bass:" + bass + ", treble:" + treble + ", volume:[" + volumeSync + "," + volumeLeft + "," + volumeRight
                + "], soundMode:[" + soundMode + "," + soundModeDevice1 + "," + soundModeDevice2 + "], audioSource:["
                + audioSource + "," + mix + "], power:" + power + ", firmwareReceived:" + firmware.size()
                + ", otaComplete:" + otaComplete + "}";
    }
}
