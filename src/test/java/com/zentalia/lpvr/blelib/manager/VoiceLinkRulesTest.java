/*
 * Drives LPAVSBTManager directly by handing raw byte chunks to handleReceivedData, as the link
 * would, and records what the manager reports through a DeviceListener: frames in arrival order
 * and output-mode notifications. The tests check how chunks are cut into packets, how a get-info
 * reply decides whether the device is accepted and the OTA manager replaced, that an over-long
 * reply schedules a retry, and that a phone-only manager from LPAVSManager is replaced when the
 * protocol type changes. Each test starts from the app and manager that SpeakerRig supplies in
 * setUp.
 */
package com.zentalia.lpvr.blelib.manager;

import com.selnevex.stubs.dsp.DspOtaNative;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zentalia.lpvr.blelib.manager.SpeakerRig.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the speaker's link rests on, fed straight into the manager as the link would deliver them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DspOtaNative.class)
public class VoiceLinkRulesTest {
    private LPAVSBTManager bt;
    /**
     * Frames in the order onDataReceived delivers them; the split test compares them index by
     * index.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Integer> outputModes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startApp();
        bt = btManager();
        // Registered before any data is fed, so every frame and output mode of a test is captured.
        bt.registerListener(new DeviceListener() {
            @Override
            public void onDataReceived(byte[] data) {
                frames.add(data);
            }

            @Override
            public void onLPVSBTManagerOutputModeNotify(int outputMode) {
                outputModes.add(outputMode);
            }
        });
    }

    @Test
    public void packetsAreSplitByTheirLengthOrTheBroadcastRule() {
        // Bytes 2 and 3 hold a little-endian payload length that the split follows: a carries 2
        // payload bytes, so 6 bytes in all; b carries 1, so 5.
        byte[] a = {0x30, (byte) 0x80, 0x02, 0x00, 0x0A, 0x0B};
        byte[] b = {0x31, (byte) 0x80, 0x01, 0x00, 0x0C};
        // A 43-byte chunk starting 0xFF 0xFF is cut off as one frame by its fixed size, whatever
        // its other bytes hold.
        byte[] broadcast = new byte[43];
        broadcast[0] = broadcast[1] = (byte) 0xFF;
        bt.handleReceivedData(concat(a, b));
        bt.handleReceivedData(concat(broadcast, broadcast, a));
        bt.handleReceivedData(concat(broadcast, a));
        // Not expected among the frames: this packet is reported only as output mode 5 through the
        // listener.
        bt.handleReceivedData(new byte[]{0x20, (byte) 0x80, 0x02, 0x00, 0x00, 0x05});
        bt.handleReceivedData(concat(a, new byte[]{0x31, (byte) 0x80, 0x09})); // a frame longer than its packet
        idle(10);
        // Tracing the feeds: a and b from the first; two broadcasts and a from the second; a
        // broadcast and a from the third; nothing from the mode packet; only a from the last,
        // because its trailing three bytes claim 9 payload bytes and so give no frame.
        List<byte[]> expected = Arrays.asList(a, b, broadcast, broadcast, a, broadcast, a, a);
        assertEquals(expected.size(), frames.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals("frame " + i, expected.get(i), frames.get(i));
        }
        assertEquals(Arrays.asList(5), outputModes);
    }

    @Test
    public void deviceInformationMustMatchAConfiguredProjectOrDeviceName() {
        assertEquals("one reply in two pieces, project matches", true, validates("{\"Project\":\"zv100\",\"MainVersion\":\"3.0\",\"Hardware\":\"actions\"}"));
        assertTrue(bt.getLpavsotaManager() instanceof ActionOtaManager);
        assertEquals("no project: the device name", true, validates("{\"DeviceName\":\"Zentalia Speaker\",\"MainVersion\":\"3.0\"}"));
        // The project is checked first: ZV200 fails even though the device name would match.
        assertEquals(false, validates("{\"Project\":\"ZV200\",\"DeviceName\":\"Zentalia Speaker\",\"MainVersion\":\"3.0\"}"));
        assertEquals(false, validates("{\"DeviceName\":\"Other Speaker\",\"MainVersion\":\"3.0\"}"));
    }

    @Test
    public void aReplyLongerThanItsHeaderSaysIsAskedForAgain() {
        byte[] body = "{\"Project\":\"zv100\"}".getBytes(StandardCharsets.US_ASCII);
        // The outer length 6 + 19 = 25 covers the six inner header bytes and the body, so the
        // reply is 29 bytes; it is fed split at byte 20 and must be reassembled.
        byte[] reply = concat(new byte[]{0x00, (byte) 0x80, (byte) (6 + body.length), 0x00, 0x06, (byte) 0x80, 0, 0,
                (byte) body.length, 0}, body);
        bt.handleReceivedData(Arrays.copyOfRange(reply, 0, 20));
        // One extra byte makes the data longer than the header's 25 + 4 bytes, which must schedule
        // RETRY_GET_DEVICEINFO instead of validating.
        bt.handleReceivedData(concat(Arrays.copyOfRange(reply, 20, reply.length), new byte[]{0x7D}));
        assertTrue(bt.handler.hasMessages(LPAVSBTManager.RETRY_GET_DEVICEINFO));
        byte[] a = {0x30, (byte) 0x80, 0x02, 0x00, 0x0A, 0x0B};
        bt.handleReceivedData(a);
        idle(10);
        // The stray byte is dropped and the reply itself gives no frame, so the later packet
        // parses on its own as the only frame.
        assertEquals(1, frames.size());
        assertArrayEquals(a, frames.get(0));
    }

    @Test
    public void aPhoneOnlyManagerIsReleasedWhenTheTypeChanges() {
        LPAVSManager avs = LPAVSManager.getInstance(RuntimeEnvironment.getApplication());
        // Protocol type 4 gives a manager that reports CONNECTED at once; switching to 0 must
        // release it, so getBtManager returns another instance.
        avs.setProtocolType(4);
        LPAVSBTManager phoneOnly = avs.getBtManager();
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED, phoneOnly.getState());
        avs.setProtocolType(0);
        assertNotSame(phoneOnly, avs.getBtManager());
    }

    /** Feeds a get-info reply in two pieces; a device that matches goes on to the uuid rules (here: no uuid, INVALID). */
    private boolean validates(String json) {
        // Reset to CONNECTING on each call, since the previous validation leaves the manager
        // INVALID.
        bt.setState(LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTING);
        // Kept so that an identity check can tell whether a matching reply installed a new OTA
        // manager.
        Object ota = bt.getLpavsotaManager();
        byte[] body = json.getBytes(StandardCharsets.US_ASCII);
        byte[] reply = concat(new byte[]{0x00, (byte) 0x80, (byte) (6 + body.length), 0x00, 0x06, (byte) 0x80, 0, 0,
                (byte) body.length, 0}, body);
        bt.handleReceivedData(Arrays.copyOfRange(reply, 0, 20));
        bt.handleReceivedData(Arrays.copyOfRange(reply, 20, reply.length));
        idle(10);
        assertEquals(LPAVSBTManager.LpBleState.LP_BLE_STATE_INVALID, bt.getState());
        assertNull(bt.getDeviceInformation());
        return bt.getLpavsotaManager() != ota;
    }

    /**
     * Joins chunks in order, so that several packets arrive in one delivery.
     */
    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
