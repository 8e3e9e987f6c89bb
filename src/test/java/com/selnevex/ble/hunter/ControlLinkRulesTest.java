/*
 * Tests the BleManagerImpl rules beneath the module directly. These cover parsing scan
 * advertisements, which notify frames InstructionHunter and ActiveHunter claim and which they pass
 * on, giving the link to a newly connected second device, and remaking a dropped link. setUp
 * rebuilds the manager with the shared reset, enables the default adapter and adds a proxy
 * BleListener that records every call as text in heard. Each test then compares heard, or the
 * connection state, with what it expects.
 */
package com.selnevex.ble.hunter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.selnevex.ble.callback.BleDeviceInfo;
import com.selnevex.ble.manager.BleListener;
import com.selnevex.stubs.ble.ControlAudioDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.selnevex.ble.ControlLinkJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the control-link jobs: advertisement parsing, the hunters' frame checks, one device, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class ControlLinkRulesTest {
    /**
     * Copy-on-write, because listener calls may arrive from the manager's threads while the test
     * reads the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private BleManagerImpl hub;

    @Before
    public void setUp() throws Exception {
        // Reset before getInstance, so the manager is built on this test's app, with the adapter
        // enabled.
        com.selnevex.ble.ControlLinkJobsTest.resetControlLink();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        hub = BleManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        // Every listener call, as "method arg…" (devices by address, byte arrays by content).
        hub.addListener((BleListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BleListener.class},
                (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // Methods without parameters get null args, hence the empty array.
                    for (Object arg : args == null ? new Object[0] : args) {
                        call.append(' ').append(arg instanceof BleDeviceInfo ? ((BleDeviceInfo) arg).getAddress()
                                + "/" + ((BleDeviceInfo) arg).getMac() + "/" + ((BleDeviceInfo) arg).getCustomerId()
                                : arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
                    }
                    heard.add(call.toString());
                    return null;
                }));
    }

    @Test
    public void theManufacturerRecordGivesMacAndCustomerId() {
        hub.startScan();
        // startScan registers a callback with the shadow LE scanner; the test calls that callback
        // itself to deliver advertisements.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // 0D record: MAC at 4-9, id at 12-13 LE; 09 record: id 0x1E; no FF record and no end: dropped.
        advertise(scan, "00:00:00:00:00:01", "0201060D FF 0000 A1A2A3A4A5A6 0000 3B01");
        advertise(scan, "00:00:00:00:00:02", "09FF 0000 B1B2B3B4B5B6");
        advertise(scan, "00:00:00:00:00:03", "020106 0303C0FF");
        // 315 is the little-endian id 3B 01, that is 0x013B; 30 is 0x1E; the third address never
        // appears.
        assertEquals(Arrays.asList("onDeviceFound 00:00:00:00:00:01/A1A2A3A4A5A6/315",
                "onDeviceFound 00:00:00:00:00:02/B1B2B3B4B5B6/30"), heard);
    }

    @Test
    public void huntersTakeOnlyWellFormedFrames() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ControlAudioDevice.ADDRESS);
        UUID service = UUID.fromString(HunterUuids.serviceUuid);
        UUID notify = UUID.fromString(HunterUuids.notifyUuid);
        InstructionHunter instructions = new InstructionHunter(hub);
        ActiveHunter active = new ActiveHunter(hub);
        // The reference frame, which is claimed; each line below changes one part of it.
        assertTrue(instructions.matches(device, service, notify, null, hex("0070 0080 0800 0280 0000 0200 0507")));
        assertFalse(instructions.matches(device, UUID.randomUUID(), notify, null, hex("0070 0080 0800 0280 0000 0200 0507")));
        assertFalse(instructions.matches(device, service, notify, null, hex("0070 0080 0900 0280 0000 0200 0507")));
        assertFalse(instructions.matches(device, service, notify, null, hex("0070 0C80 0100 01")));
        // A nonzero error, or a length that disagrees with the data, is still claimed, but, as
        // heard shows, never reaches the listeners.
        assertTrue(instructions.matches(device, service, notify, null, hex("0070 0080 0800 0280 0100 0200 0507")));
        assertTrue(instructions.matches(device, service, notify, null, hex("0070 0080 0800 0280 0000 0300 0507")));
        // The command words are read little-endian: 02 80 gives 0x8002 = 32770, and 0C 80 gives
        // 0x800C = 32780.
        assertTrue(active.matches(device, service, notify, null, hex("0070 0C80 0100 01")));
        assertFalse(active.matches(device, service, notify, null, hex("0070 0D80 0100 01")));
        // Claimed but not heard: its length field says 2 while only one data byte follows.
        assertTrue(active.matches(device, service, notify, null, hex("0070 0C80 0200 01")));
        // Only the well-formed reply (error 0, lengths matching) and the well-formed 0C80 reach the listeners.
        assertEquals(Arrays.asList("onCommandResponse 0 32770 2 [5, 7]",
                "onActiveCommand " + ControlAudioDevice.ADDRESS + " 32780 1 [1]"), heard);
    }

    @Test
    public void aSecondDeviceTakesTheLinkFromTheFirst() {
        ControlAudioDevice.inRange();
        ControlAudioDevice second = ControlAudioDevice.inRange("C0:11:22:33:44:66");
        hub.startScan();
        // Waits until both devices have been reported found, so connect can use either address.
        await(() -> heard.size() == 2);
        hub.connect(ControlAudioDevice.ADDRESS);
        await(() -> hub.btIsConnectedByAddress(ControlAudioDevice.ADDRESS));
        hub.connect(second.address);
        // Connecting the second device is enough to drop the first; no disconnect is called.
        await(() -> !hub.btIsConnectedByAddress(ControlAudioDevice.ADDRESS));
        assertTrue(hub.btIsConnectedByAddress(second.address));
        assertFalse(hub.btIsConnectedByAddress(ControlAudioDevice.ADDRESS));
    }

    @Test
    public void aDroppedLinkToTheSavedDeviceIsMadeAgain() {
        ControlAudioDevice device = ControlAudioDevice.inRange();
        hub.startScan();
        await(() -> !heard.isEmpty());
        hub.connect(ControlAudioDevice.ADDRESS);
        await(() -> hub.btIsConnectedByAddress(ControlAudioDevice.ADDRESS));
        // The link drops from the device side; the manager must notice the loss and then connect
        // again without another connect call.
        device.dropLink();
        // Both waits are needed: without the first, the second could pass before the drop is seen.
        await(() -> !hub.btIsConnectedByAddress(ControlAudioDevice.ADDRESS));
        await(() -> hub.btIsConnectedByAddress(ControlAudioDevice.ADDRESS));
        assertTrue(hub.btIsConnectedByAddress(ControlAudioDevice.ADDRESS));
    }

    private static void advertise(ScanCallback scan, String address, String advertisement) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Uses callbackType 1, RSSI -60 and timestamp 0. The looper is idled so the manager's
        // posted handling reaches heard before the next advertisement.
        scan.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(hex(advertisement)), -60, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The spaces are only for reading. Each pair of hex digits becomes one byte, wrapping above
     * 7F, so FF gives -1.
     */
    private static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
