/*
 * Drives the BLE control-link module the way JS does, by invoking its methods through JsBridge. It
 * checks the events and callbacks the module sends back and the fields the ControlAudioDevice
 * records. Each test starts fresh: setUp resets the control-link singletons and puts the device in
 * range, and only then builds MainActivity, whose module rebuilds those singletons. The static
 * helpers connect, event, await and resetControlLink are shared with ControlLinkRulesTest. The
 * waits idle the main looper, so replies posted by the receive and write threads get delivered.
 */
package com.selnevex.ble;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.reflect.TypeToken;
import com.selnevex.MainActivity;
import com.zentalia.lpvr.R;
import com.selnevex.ble.callback.BleClient;
import com.selnevex.stubs.ble.ControlAudioDevice;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.FirmwareHost;
import com.selnevex.stubs.server.LocalServer;
import com.selnevex.stubs.speaker.VoiceSpeaker;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.utils.GsonCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The control-link jobs, from JS (the module's name is blank: it is reached by class name) to the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class ControlLinkJobsTest {
    static final String RN = "LPAVSBLEManagerRN";
    static final String ADDRESS = ControlAudioDevice.ADDRESS;
    private ControlAudioDevice device;

    @Before
    public void setUp() throws Exception {
        LocalServer.get();
        // Must run before buildActivity, or the module would reuse the previous test's manager and
        // client.
        resetControlLink();
        device = ControlAudioDevice.inRange();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Events from the activity's startup are dropped, so event() returns only payloads from
        // this test.
        JsBridge.clearEvents();
    }

    @Test
    public void scanReportsTheDeviceWithItsMacAndCustomerId() {
        JsBridge.invoke(RN, "startScan");
        Map<String, Object> found = event("event_found_device");
        assertEquals(ControlAudioDevice.NAME, found.get("name"));
        assertEquals(device.mac, found.get("BT_MAC"));
        // Numbers in a map payload come back as doubles, so the customer id is compared as 59.0.
        assertEquals(59.0, found.get("customerId"));
        assertEquals(1.0, found.get("state"));
        JsBridge.invoke(RN, "stopScan");
    }

    @Test
    public void connectQueriesTheDeviceAndDisconnectEndsTheLink() {
        connect();
        assertEquals(2.0, event("event_get_device_feature").get("isSupportTWSNumber"));
        await(() -> !JsBridge.payloads("event_get_power_on_off").isEmpty());
        // The power event's payload is a bare value, not a map, so it stays an Integer.
        assertEquals(1, JsBridge.payloads("event_get_power_on_off").get(0));
        assertEquals(true, isConnected());
        // Cleared so that the state 1.0 read next comes from the disconnect, not the connect's
        // 0.0.
        JsBridge.clearEvents();
        JsBridge.invoke(RN, "disconnect", ADDRESS);
        assertEquals(1.0, event("event_device_state_change").get("state"));
        assertEquals(false, isConnected());
    }

    @Test
    public void featuresPowerAndInformationAnswerFromTheDevice() {
        connect();
        await(() -> !JsBridge.payloads("event_get_power_on_off").isEmpty());
        JsBridge.clearEvents();
        JsBridge.invoke(RN, "getDeviceFeatureInfo", ADDRESS);
        assertEquals(true, event("event_get_device_feature").get("isSupportEQ"));
        await(() -> !JsBridge.payloads("event_get_power_on_off").isEmpty());
        JsBridge.invoke(RN, "getDeviceFeature", ADDRESS);
        // Events were not cleared after getDeviceFeatureInfo, so its feature event plus the one
        // from getDeviceFeature make two.
        await(() -> JsBridge.payloads("event_get_device_feature").size() == 2);
        // No await is needed: getDeviceInfo answers during the call, from the information that
        // connect() waited for.
        Map<String, Object> info = ((WritableNativeMap) callback("getDeviceInfo", ADDRESS).args()[0]).toHashMap();
        assertEquals(ControlAudioDevice.NAME, info.get("DeviceName"));
        assertEquals(device.project, info.get("Project"));
        assertEquals(device.mac, info.get("mac"));
    }

    @Test
    public void eachSetChangesTheDeviceAndEachGetAnswersIt() {
        connect();
        JsBridge.invoke(RN, "setEq", ADDRESS, 3, 9);
        JsBridge.invoke(RN, "setVolume", ADDRESS, 0, 11, 12);
        JsBridge.invoke(RN, "setSoundMode", ADDRESS, 2, 1);
        JsBridge.invoke(RN, "setAudioSource", ADDRESS, 3, 1);
        JsBridge.invoke(RN, "powerOnOff", ADDRESS, 0);
        // Joined into one string so a failure shows every field at once. The expected order traces
        // the calls above: bass 3 and treble 9; volume sync 0 with left 11 and right 12; sound
        // mode 2, giving device1 2 and device2 0; source 3 with mix 1; power 0.
        assertEquals("3 9 0 11 12 2 2 0 3 1 0", device.bass + " " + device.treble + " " + device.volumeSync + " "
                + device.volumeLeft + " " + device.volumeRight + " " + device.soundMode + " " + device.soundModeDevice1
                + " " + device.soundModeDevice2 + " " + device.audioSource + " " + device.mix + " " + device.power);
        JsBridge.clearEvents();
        // All five gets are sent before any reply is awaited; event() then waits for each one.
        for (String get : new String[]{"getEq", "getVolume", "getSoundMode", "getAudioSource", "getPowerOnOffState"}) {
            JsBridge.invoke(RN, get, ADDRESS);
        }
        assertEquals(9.0, event("event_get_eq").get("Treble"));
        assertEquals(12.0, event("event_get_volume").get("Right"));
        assertEquals(0.0, event("event_get_sound_mode").get("soundModeDevice2"));
        assertEquals(1.0, event("event_get_audio_source").get("MIX"));
        await(() -> !JsBridge.payloads("event_get_power_on_off").isEmpty());
        assertEquals(0, JsBridge.payloads("event_get_power_on_off").get(0));
    }

    @Test
    public void theDevicesLinkCommandClearsTheAutoConnectAddress() {
        connect();
        // Mode 0 is MODE_PRIVATE; connect() put the address here.
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("AutoConnection", 0);
        assertEquals(ADDRESS, preferences.getString("auto_connection_address", null));
        JsBridge.clearEvents();
        // The link command comes from the device side, not through the module.
        device.sendLinkCommand(1);
        event("event_device_state_change");
        assertNull(preferences.getString("auto_connection_address", null));
        await(() -> false); // the device advertises again; nothing reconnects it
        assertFalse(isConnected());
    }

    @Test
    public void updateCheckNamesTheFirmwareThatTheDeviceThenPulls() throws Exception {
        // The release's first URL and file bytes are what the check must name and what the device
        // must end up holding.
        FirmwareHost.Release release = FirmwareHost.publish(device.project, "1.1", "0", "1.0", "SOUNDBAR", 4000, 0);
        String url = release.urls().get(0);
        byte[] served = release.files.values().iterator().next();
        // The check runs on the voice link's OTA manager, which the voice speaker's device information creates.
        Application app = RuntimeEnvironment.getApplication();
        // Clearing both singletons makes getInstance build them again on this test's app, so no
        // OTA manager survives from an earlier test.
        for (Class<?> type : new Class<?>[]{LPAVSManager.class, OTADownloadManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The voice manager gets the device list and client id from the app's resources before its
        // Bluetooth manager is taken.
        LPAVSManager.getInstance(app).setLPDeviceConfiguration(GsonCore.fromModelJson(app.getString(R.string.device_list),
                new TypeToken<List<LPDeviceConfiguration>>() {}), app.getString(R.string.client_id));
        LPAVSBTManager voiceLink = LPAVSManager.getInstance(app).getBtManager();
        VoiceSpeaker.phoneReady(true);
        VoiceSpeaker.inRange("ble");
        await(() -> voiceLink.getLpavsotaManager() != null);
        connect();

        RecordingCallback check = callback("check", ADDRESS);
        // The check answers asynchronously, so the callback is awaited before args() is read.
        await(check::invoked);
        Map<String, Object> answer = ((WritableNativeMap) check.args()[0]).toHashMap();
        assertEquals(0.0, answer.get("state"));
        @SuppressWarnings("unchecked")
        Map<String, Object> information = (Map<String, Object>) answer.get("information");
        assertEquals("1.0 1 1.1 0", information.get("mainVersion") + " " + information.get("subVersion") + " "
                + information.get("newMainVersion") + " " + information.get("newSubVersion"));
        File firmware = new File(OTADownloadManager.getInstance(app).getFilePath(release.project, url));
        // The check starts the download itself; waiting until the file reaches the served length
        // ensures startOta finds the whole firmware.
        await(() -> firmware.length() == served.length);
        await(() -> false); // the download's end reaches the module on the main looper

        JsBridge.clearEvents();
        JsBridge.invoke(RN, "startOta", ADDRESS, 1, 1);
        await(() -> device.otaComplete);
        // The device must have received exactly the served bytes, in order.
        assertArrayEquals(served, device.firmware.toByteArray());
        List<Object> ota = JsBridge.payloads("event_ota");
        assertEquals(0.0, ((WritableNativeMap) ota.get(0)).toHashMap().get("state"));
        Map<String, Object> last = ((WritableNativeMap) ota.get(ota.size() - 1)).toHashMap();
        assertEquals("3.0 1.0", last.get("state") + " " + last.get("progress"));
    }

    /** The device information reply, longer than a packet, comes in several: the parts join into one reply. */
    @Test
    public void deviceInformationInSeveralPacketsIsJoined() {
        // A 20-byte packet size makes the device split the information reply, so connect() only
        // completes once the parts are joined.
        device.packetSize = 20;
        connect();
        Map<String, Object> info = ((WritableNativeMap) callback("getDeviceInfo", ADDRESS).args()[0]).toHashMap();
        assertEquals(device.mac, info.get("mac"));
    }

    /** No voice speaker has given the voice link its update manager: the check answers failure (state 2). */
    @Test
    public void updateCheckWithoutTheUpdateManagerAnswersFailure() throws Exception {
        Field instance = LPAVSManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        connect();
        // The failure answer comes during the call, so args() is read without waiting.
        Map<String, Object> answer = ((WritableNativeMap) callback("check", ADDRESS).args()[0]).toHashMap();
        assertEquals(2.0, answer.get("state"));
    }

    /** An update started before the check's download brought the firmware can start again once it has come. */
    @Test
    public void updateStartedBeforeTheFirmwareCameStartsAgain() {
        connect();
        JsBridge.invoke(RN, "startOta", ADDRESS, 1, 1);
        // Runs the looper for its full 4 s so the first start has settled before the firmware
        // arrives.
        await(() -> false);
        // The 3000 bytes are handed to the module through setFirmware, with no check or download.
        byte[] firmware = new byte[3000];
        ((LPAVSBLEManagerRN) JsBridge.module(RN)).setFirmware(firmware);
        JsBridge.invoke(RN, "startOta", ADDRESS, 1, 1);
        await(() -> device.otaComplete);
        assertArrayEquals(firmware, device.firmware.toByteArray());
    }

    /**
     * Scanning first lets the module find the device before connect is asked for its address; the
     * connect's state change must report 0.0.
     */
    static void connect() {
        JsBridge.invoke(RN, "startScan");
        event("event_found_device");
        JsBridge.invoke(RN, "connect", ADDRESS);
        assertEquals(0.0, event("event_device_state_change").get("state"));
        // The queries that follow a connection end with the device information.
        await(() -> BleManagerHolder.getBleManager(RuntimeEnvironment.getApplication()).getDeviceInformation(ADDRESS) != null);
    }

    /**
     * btIsConnectedByAddress answers during the call with a Boolean.
     */
    static boolean isConnected() {
        return (Boolean) callback("btIsConnectedByAddress", ADDRESS).args()[0];
    }

    /**
     * The invoke result is used as the method's RecordingCallback, whose args() holds what the
     * module answered.
     */
    static RecordingCallback callback(String method, Object... args) {
        return (RecordingCallback) JsBridge.invoke(RN, method, args);
    }

    /** The first payload of the event, once it has come. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> event(String name) {
        // await gives up quietly when its rounds run out, so the assertFalse below is what fails
        // and names the missing event.
        await(() -> !JsBridge.payloads(name).isEmpty());
        List<Object> payloads = JsBridge.payloads(name);
        assertFalse(name + " never came", payloads.isEmpty());
        return ((WritableNativeMap) payloads.get(0)).toHashMap();
    }

    /** Runs the main looper (and lets the receive/write threads run) until done, for at most 4 s of app time. */
    public static void await(BooleanSupplier done) {
        // 80 rounds of 50 ms looper time make the 4 s; the 5 ms real sleep gives the receive and
        // write threads time to post their results. Running out is not a failure, because callers
        // assert afterwards, and await(() -> false) serves as a fixed 4 s wait.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of continuing the loop.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The control-link singletons outlive a test: end the old manager's threads and drop both, so the module's
     * constructor builds them again on this test's app and Bluetooth adapter.
     */
    public static void resetControlLink() throws Exception {
        Field manager = com.selnevex.ble.hunter.BleManagerImpl.class.getDeclaredField("instance");
        manager.setAccessible(true);
        // Null before the first manager of a run exists; the thread fields are still looked up in
        // that case.
        Object old = manager.get(null);
        for (String thread : new String[]{"receiveThread", "writeThread"}) {
            Field field = com.selnevex.ble.hunter.BleManagerImpl.class.getDeclaredField(thread);
            field.setAccessible(true);
            // Quitting the old manager's receive and write threads stops them handling work after
            // the manager is replaced.
            if (old != null) {
                ((HandlerThread) field.get(old)).quit();
            }
        }
        manager.set(null, null);
        Field client = BleClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
    }
}
