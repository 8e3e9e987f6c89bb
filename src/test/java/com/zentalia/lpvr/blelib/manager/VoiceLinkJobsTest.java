/*
 * Drives the voice speaker's link and firmware update from JS calls, through the app's Bluetooth
 * and OTA managers, to VoiceSpeaker and FirmwareHost, with DspOtaNative shadowed. setUp calls
 * SpeakerRig.startApp, which clears the manager singletons and the JS log, so each test begins
 * with fresh managers. Tests attach the speaker with validDevice or VoiceSpeaker.inRange, then use
 * SpeakerRig.await to run the app's clock in 20 ms steps until a JS payload, a speaker field or a
 * link state shows up. gatts() lists the GATT connections made to the speaker's BLE address, so a
 * test can check whether a given link was closed.
 */
package com.zentalia.lpvr.blelib.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.MainActivity;
import com.selnevex.stubs.dsp.DspOtaNative;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.server.FirmwareHost;
import com.selnevex.stubs.speaker.VoiceSpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.zentalia.lpvr.blelib.manager.SpeakerRig.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice speaker's jobs, from JS through the app's managers to the speaker stand-in and the maker's API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DspOtaNative.class)
public class VoiceLinkJobsTest {

    /**
     * Kept so the GPS test can read the activity started for a result and move it through pause,
     * stop and start.
     */
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        activity = startApp();
    }

    @Test
    public void attachOverBleThenSppIsRefusedByThePairingCheck() {
        for (String transport : new String[]{"ble", "spp"}) {
            // Cleared on each pass, so the state and note checks see only this transport's
            // attempt.
            JsBridge.clearEvents();
            JsBridge.invoke("LPAVSManagerRN", "setProtocolType", transport);
            idle(100);
            // Attached with plain inRange, unlike the ValidSpeaker.attach used by validDevice.
            VoiceSpeaker.inRange(transport);
            await(transport + " refused and let go", () -> notes().contains("[BLE] Connect Error"));
            // A further 1.5 s of app clock lets the trailing state changes arrive before the last
            // two are read.
            for (int i = 0; i < 30; i++) {
                idle(50);
            }
            List<Object> states = states();
            // The folded states must end with 2 then 3, and getState must answer 3.
            assertEquals(transport + " " + states, Arrays.asList(2, 3), states.subList(states.size() - 2, states.size()));
            assertEquals(3, call("LPAVSBTManagerRN", "getState")[0]);
            // Only the BLE attempt scans, so only its notes include StartScan and StopScan.
            assertTrue(transport + " " + notes(), notes().containsAll(transport.equals("ble")
                    ? Arrays.asList("[BLE] StartScan", "[BLE] StopScan", "[BLE] Connecting") : Arrays.asList("[BLE] Connecting")));
            // Removes the speaker before the next transport's attempt.
            VoiceSpeaker.current().away();
        }
    }

    @Test
    public void deviceInformationAnswersTheSpeakersFields() throws Exception {
        VoiceSpeaker speaker = validDevice("ble");
        // getDeviceInformation answers its map as the callback's second argument.
        Map<String, Object> info = ((WritableNativeMap) call("LPAVSBTManagerRN", "getDeviceInformation")[1]).toHashMap();
        assertEquals(VoiceSpeaker.NAME, info.get("DeviceName"));
        assertEquals(speaker.mainVersion + " " + speaker.subVersion + " " + speaker.project + " " + speaker.dsp,
                info.get("MainVersion") + " " + info.get("SubVersion") + " " + info.get("Project") + " " + info.get("dsp"));
        // The BT_MAC field is the A2DP address with its colons removed.
        assertEquals(VoiceSpeaker.A2DP_ADDRESS.replace(":", ""), info.get("BT_MAC"));
    }

    @Test
    public void theUpdateNoticeCarriesTheVersionsTheCheckFound() throws Exception {
        validDevice("ble");
        await("notice", () -> !JsBridge.payloads("LPAVSOTAManagerCanUpgradeNotify").isEmpty());
        Map<String, Object> notice = ((WritableNativeMap) JsBridge.payloads("LPAVSOTAManagerCanUpgradeNotify").get(0)).toHashMap();
        // The fields are joined into one string, so a mismatch shows them all at once. The
        // expected values are those of the default release that startApp publishes.
        assertEquals("actions 3.0 1 3.1 1 true", notice.get("type") + " " + notice.get("mainVersion") + " " + notice.get("subVersion")
                + " " + notice.get("newMainVersion") + " " + notice.get("newSubVersion") + " " + notice.get("reboot"));
        assertTrue(String.valueOf(notice.get("firmwareUrl")).endsWith("/firmware/zv100/zv100_v3.1.1.ota"));
        assertEquals("Firmware 3.1.1", ((Map<?, ?>) notice.get("releaseNote")).get("en"));
    }

    @Test
    public void theFirmwareUpdateDownloadsThenUpdatesTheDspAndTheChip() throws Exception {
        // Published before the speaker attaches, so the update check finds this release and its
        // DSP file.
        FirmwareHost.Release release = FirmwareHost.publish("zv100", "3.1", "2", "1.1", VoiceSpeaker.MODULE_NUM, 60 * 256, 1000);
        VoiceSpeaker speaker = validDevice("ble");
        await("notice", () -> !JsBridge.payloads("LPAVSOTAManagerCanUpgradeNotify").isEmpty());
        JsBridge.invoke("LPAVSOTAManagerRN", "start");
        assertEquals(true, call("LPAVSOTAManagerRN", "getIsUpgrading")[0]);
        await("updated", () -> !JsBridge.payloads("LPAVSOTAUpdateSuccessNotify").isEmpty());
        List<Object> progress = JsBridge.payloads("LPAVSOTAUpdatingProgressNotify");
        // Each progress value must be at least the one before it.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue("rising " + progress, (Integer) progress.get(i) >= (Integer) progress.get(i - 1));
        }
        // The report must include 20 and have more than 30 entries, and the last entry must be
        // 100.
        assertTrue(progress.toString(), progress.contains(20) && progress.size() > 30);
        assertEquals(100, progress.get(progress.size() - 1));
        assertEquals(false, call("LPAVSOTAManagerRN", "getIsUpgrading")[0]);
        // The speaker counts one confirmed update, and its installed firmware and DSP bytes must
        // equal what the host published.
        await("confirmed", () -> speaker.updates == 1);
        assertArrayEquals(FirmwareHost.image(release), speaker.installedFirmware);
        assertArrayEquals(release.files.get("cxdish_pack_v1.1.bin"), speaker.installedDsp);
        // Replies from the DSP during the update must not be reported to JS as speech states.
        assertTrue("the DSP's replies are no speech", JsBridge.payloads("LPAVSRecordSpeechStateNotify").isEmpty());
    }

    @Test
    public void stopEndsTheUpdateAndASilentSpeakerFailsIt() throws Exception {
        VoiceSpeaker speaker = validDevice("spp");
        await("notice", () -> !JsBridge.payloads("LPAVSOTAManagerCanUpgradeNotify").isEmpty());
        JsBridge.invoke("LPAVSOTAManagerRN", "start");
        // The test stops once any progress value reaches 60, and getIsUpgrading turns false after
        // stop.
        await("half way", () -> JsBridge.payloads("LPAVSOTAUpdatingProgressNotify").stream().anyMatch(p -> (Integer) p >= 60));
        JsBridge.invoke("LPAVSOTAManagerRN", "stop");
        assertEquals(false, call("LPAVSOTAManagerRN", "getIsUpgrading")[0]);
        // With the speaker silent, the second start fails with code 2, sends no success notice and
        // leaves the update count at 0.
        speaker.silent = true;
        JsBridge.invoke("LPAVSOTAManagerRN", "start");
        await("failed", () -> !JsBridge.payloads("LPAVSOTAUpdateFailedErrorNotify").isEmpty());
        assertEquals(2, JsBridge.payloads("LPAVSOTAUpdateFailedErrorNotify").get(0));
        assertTrue(JsBridge.payloads("LPAVSOTAUpdateSuccessNotify").isEmpty());
        assertEquals(0, speaker.updates);
    }

    @Test
    public void aFailedDownloadEndsTheUpdate() throws Exception {
        validDevice("ble");
        await("notice", () -> !JsBridge.payloads("LPAVSOTAManagerCanUpgradeNotify").isEmpty());
        // With the release's files removed after the notice, the download fails with code 2 and
        // the manager is no longer upgrading.
        FirmwareHost.release("zv100").files.clear();
        JsBridge.invoke("LPAVSOTAManagerRN", "start");
        await("failed", () -> !JsBridge.payloads("LPAVSOTAUpdateFailedErrorNotify").isEmpty());
        assertEquals(2, JsBridge.payloads("LPAVSOTAUpdateFailedErrorNotify").get(0));
        assertEquals(false, call("LPAVSOTAManagerRN", "getIsUpgrading")[0]);
    }

    @Test
    public void aLinkThatDropsOrIsLetGoBeforeDiscoveryIsClosed() {
        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", "ble");
        idle(100);
        VoiceSpeaker.inRange("ble");
        // The first connection is index 0; dropping the speaker before discovery must close it.
        await("first link", () -> gatts().size() == 1);
        VoiceSpeaker.current().away();
        idle(100);
        assertTrue("dropped before discovery", shadowOf(gatts().get(0)).isClosed());
        // A silent speaker still gets a connected valid device, and the test then drops it.
        VoiceSpeaker.inRange("ble").silent = true;
        await("second link up", () -> btManager().getValidDevice() != null && btManager().getValidDevice().isConnected());
        VoiceSpeaker.current().away();
        VoiceSpeaker.inRange("ble");
        // The third connection, index 2, is closed when the app lets go through disconnect before
        // discovery.
        await("third link", () -> gatts().size() == 3);
        btManager().disconnect();
        idle(100);
        assertTrue("let go before discovery", shadowOf(gatts().get(2)).isClosed());
    }

    @Test
    public void aWriteRefusedWhileTheLinkIsBusyIsTriedAgain() throws Exception {
        VoiceSpeaker speaker = validDevice("ble");
        byte[] dsp = new byte[300];
        Arrays.fill(dsp, (byte) 0x5A);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write(new byte[]{0x30, (byte) 0x80, 0x30, 0x01, 0, 0, 0, 0});
        chunk.write(dsp);
        List<BluetoothGatt> gatts = gatts();
        // Writes on the newest connection are refused as busy while both sends are queued.
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        btManager().sendData(new byte[]{0x32, (byte) 0x80, 0x04, 0x00, 0x2C, 0x01, 0, 0});
        btManager().sendData(chunk.toByteArray());
        // 300 ms of real time with the main looper not run, so the refused writes happen before
        // success is allowed again.
        Thread.sleep(300);
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        await("the DSP image arrived", () -> speaker.installedDsp != null);
        // The DSP bytes must arrive unchanged after the retries.
        assertArrayEquals(dsp, speaker.installedDsp);
    }

    private static List<BluetoothGatt> gatts() {
        // Every BluetoothGatt the shadowed adapter opened to the speaker's BLE address, oldest
        // first.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(VoiceSpeaker.BLE_ADDRESS)).getBluetoothGatts();
    }

    @Test
    public void theGpsDialogAndTheAppsForegroundAndBackground() throws Exception {
        VoiceSpeaker.phoneReady(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", "ble");
        // The phone side is not ready, so setProtocolType leads to a dialog and checkGPSIsOpen
        // answers false.
        await("gps dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        LPAVSBTManager bt = btManager();
        assertEquals(false, bt.checkGPSIsOpen());
        VoiceSpeaker.phoneReady(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        idle(100);
        // The positive button starts the location settings screen for a result; an OK result
        // leaves no dialog showing.
        Intent settings = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(activity.get()).receiveResult(settings, Activity.RESULT_OK, null);
        idle(100);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        activity.pause().stop();
        // Pausing and stopping the activity sets the manager's inBackground flag, and starting the
        // activity again clears it.
        assertTrue(bt.inBackground);
        activity.start();
        assertEquals(false, bt.inBackground);
    }
}
