package com.zentalia.lpvr.blelib.ota;

import android.app.Application;

import com.selnevex.stubs.dsp.DspOtaNative;
import com.zentalia.lpvr.blelib.ota.actions.utils.ActionsOTADataUtil;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.utils.GsonCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.zentalia.lpvr.blelib.manager.SpeakerRig.await;
import static com.zentalia.lpvr.blelib.manager.SpeakerRig.idle;
import static com.zentalia.lpvr.blelib.manager.SpeakerRig.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The update check's version comparison (against the maker's API stand-in) and the Actions update's packet rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DspOtaNative.class)
public class OtaRulesTest {
    private Application app;
    private final List<Integer> errors = new ArrayList<>();
    private final List<byte[]> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startApp();
        app = RuntimeEnvironment.getApplication();
    }

    /** The stand-in holds zv100 3.1 / 1 / DSP 1.0. */
    @Test
    public void theCheckFindsANewerFirmwareOrDsp() {
        assertEquals("true false", check("3.0", "1", "1.0"));
        assertEquals("true false", check("v3.1", "0", "1.0"));
        assertEquals("false true", check("3.1", "1", "0.9"));
        assertEquals("none", check("3.1", "1", "1.0"));
    }

    private String check(String main, String sub, String dsp) {
        ActionOtaManager manager = new ActionOtaManager(app, null);
        manager.deviceinfoReceived(GsonCore.fromJson("{\"Project\":\"ZV100\",\"MainVersion\":\"" + main + "\",\"SubVersion\":\""
                + sub + "\",\"dsp\":\"" + dsp + "\"}", DeviceInformation.class));
        await("checked", () -> !manager.checking);
        return manager.otaEntity == null ? "none" : manager.otaEntity.isHasFWUpdate() + " " + manager.otaEntity.isHasDspUpdate();
    }

    @Test
    public void packetsCarryHeadKeyLengthsAndChecksumAndAnswersAreChecked() throws Exception {
        byte[] packet = ActionsOTADataUtil.buildPacket(ActionsOTADataUtil.makeKey(4, 113), 0, 0, new byte[]{1, 2, (byte) 0xFF});
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0x80, 15, 0, 4, 113, 19, 0, 3, 0, 0, 0, 2, 1, 0, 0, 1, 2, (byte) 0xFF}, packet);
        assertFalse(ActionsOTADataUtil.isValidKey((short) ActionsOTADataUtil.makeKey(6, 112)));
        assertFalse(ActionsOTADataUtil.isValidKey((short) ActionsOTADataUtil.makeKey(5, 117)));

        // A firmware built for module ZV100MOD: a speaker of another module fails the update.
        ActionOtaManager manager = upgrade("AOTAZV100MOD0123456789");
        manager.onReceive(answer((byte) 0xA3, 0x0570, "MISMATCH")); // not a valid head: ignored
        manager.onReceive(answer((byte) 0xA2, 0x0670, "MISMATCH")); // not a valid key: ignored
        assertTrue(manager.isUpgrading());
        manager.onReceive(answer((byte) 0xA2, 0x0570, "OTHERMOD"));
        idle(600);
        assertEquals(1, sent.size());
        assertEquals(2, (int) errors.get(0));
        // A plain file (no header) fits any module: the handshake follows the version answer.
        manager = upgrade("0123456789");
        manager.onReceive(answer((byte) 0xA2, 0x0570, "OTHERMOD"));
        assertEquals(ActionsOTADataUtil.makeKey(4, 112), (sent.get(1)[4] & 0xFF) << 8 | (sent.get(1)[5] & 0xFF));
        manager.stop();
    }

    /**
     * A second update that the speaker stalls (it asks for package 0 again and again) fails after 60 s, and so does
     * the chip's phase of an update that also carries a DSP file (its progress starts at a third).
     */
    @Test
    public void aStalledSecondUpdateTimesOut() throws Exception {
        ActionOtaManager manager = upgrade("0123456789");
        manager.onReceive(answer((byte) 0xA2, 0x0570, "OTHERMOD"));
        manager.onReceive(reply(0x0572, 2));
        manager.onReceive(reply(0x0571, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1));
        manager.stop();
        stall(manager);
        assertEquals(1, errors.size());
        assertFalse(manager.isUpgrading());
        manager.deviceinfoReceived(GsonCore.fromJson("{\"Project\":\"ZV100\",\"MainVersion\":\"3.0\",\"SubVersion\":\"1\",\"dsp\":\"0.9\"}",
                DeviceInformation.class));
        await("checked", () -> !manager.checking);
        stall(manager);
        assertEquals(2, errors.size());
        assertFalse(manager.isUpgrading());
    }

    private void stall(ActionOtaManager manager) {
        manager.startOTA(new File(app.getFilesDir(), "rule.ota").getPath());
        manager.onReceive(answer((byte) 0xA2, 0x0570, "OTHERMOD"));
        manager.onReceive(reply(0x0572, 2));
        for (int i = 0; i < 61; i++) {
            manager.onReceive(reply(0x0571, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
            idle(1000);
        }
    }

    private static byte[] reply(int key, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        byte[] packet = ActionsOTADataUtil.buildPacket(key, 0, 0, bytes);
        packet[0] = (byte) 0xA2;
        return packet;
    }

    private ActionOtaManager upgrade(String firmware) throws Exception {
        File file = new File(app.getFilesDir(), "rule.ota");
        Files.write(file.toPath(), firmware.getBytes(StandardCharsets.US_ASCII));
        ActionOtaManager manager = new ActionOtaManager(app, null);
        sent.clear();
        errors.clear();
        manager.setActionOtaListener(sent::add);
        manager.setLPAVSOTAManagerCallback(new LPAVSOTAManagerCallback() {
            public void lpavsOTAUpgrading(int state, float progress) {}
            public void lpavsOTAUpgradeSuccess() {}
            public void lpavsOTAUpgradeFailedError(int code) {
                errors.add(code);
            }
            public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity entity) {}
        });
        manager.startOTA(file.getPath());
        assertEquals(ActionsOTADataUtil.makeKey(3, 112), (sent.get(0)[4] & 0xFF) << 8 | (sent.get(0)[5] & 0xFF));
        return manager;
    }

    /** A speaker's version answer: pid vid machineId(4) moduleNum(8). */
    private static byte[] answer(byte head, int key, String module) {
        byte[] data = ("\u0001\u0000\u0002\u0000V3.0" + module).getBytes(StandardCharsets.US_ASCII);
        byte[] packet = ActionsOTADataUtil.buildPacket(key, 0, 0, data);
        packet[0] = head;
        return packet;
    }
}
