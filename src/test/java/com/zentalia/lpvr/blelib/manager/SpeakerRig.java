package com.zentalia.lpvr.blelib.manager;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.selnevex.MainActivity;
import com.selnevex.MainApplication;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.LocalServer;
import com.selnevex.stubs.speaker.VoiceSpeaker;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.utils.GsonCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app with the voice speaker's phone side ready, and waits on the link the way the tests need. */
class SpeakerRig {

    /**
     * The voice manager and the download manager are process singletons: each test's app gets its own (configured
     * from device_list as MainApplication does), then MainActivity starts.
     */
    static Application startApp() throws Exception {
        LocalServer.get();
        Application app = (MainApplication) RuntimeEnvironment.getApplication();
        // (LocalBroadcastManager too: the receivers of earlier tests' modules would hear this test's states.)
        for (Class<?> type : new Class<?>[]{LPAVSManager.class, OTADownloadManager.class, LocalBroadcastManager.class}) {
            Field instance = type.getDeclaredField(type == LocalBroadcastManager.class ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        LPAVSManager.getInstance(app).setLPDeviceConfiguration(GsonCore.fromModelJson(app.getString(R.string.device_list),
                new TypeToken<List<LPDeviceConfiguration>>() {}), app.getString(R.string.client_id));
        VoiceSpeaker.phoneReady(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        JsBridge.clearEvents();
        return app;
    }

    /**
     * Attaches the speaker and hands the manager what a valid device leaves: while the speaker holds its answers
     * (so the licence check never runs), the link comes up, then the check's own success path runs with the
     * speaker's device information and its configuration (which sets the AlexaProfile and the state CONNECTED).
     */
    static VoiceSpeaker validDevice(String transport) throws Exception {
        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", transport);
        idle(100);
        VoiceSpeaker speaker = VoiceSpeaker.inRange(transport);
        speaker.silent = true;
        LPAVSBTManager bt = btManager();
        await("link up", () -> bt.getValidDevice() != null && bt.getValidDevice().isConnected());
        bt.handler.removeMessages(LPAVSBTManager.RETRY_SET_DEVICEINFO);
        DeviceInformation information = GsonCore.fromJson(speaker.informationJson(), DeviceInformation.class);
        information.setMac(bt.deviceMac);
        Field field = LPAVSBTManager.class.getDeclaredField("deviceInformation");
        field.setAccessible(true);
        field.set(bt, information);
        Method initOtaManager = LPAVSBTManager.class.getDeclaredMethod("initOtaManager", String.class);
        initOtaManager.setAccessible(true);
        initOtaManager.invoke(bt, information.getHardware());
        Method apply = LPAVSBTManager.class.getDeclaredMethod("applyDeviceConfiguration", LPDeviceConfiguration.class, DeviceInformation.class);
        apply.setAccessible(true);
        apply.invoke(bt, LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getLPDeviceConfiguration().get(0), information);
        speaker.silent = false;
        await("connected", () -> states().contains(0));
        return speaker;
    }

    static LPAVSBTManager btManager() {
        return LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getBtManager();
    }

    /** The states JS heard, in order. */
    static List<Object> states() {
        return JsBridge.payloads("LPVSBTManagerStateChangeNotify");
    }

    static List<String> notes() {
        List<String> notes = new ArrayList<>();
        for (Object note : JsBridge.payloads("LPAVSMessageNoteNotify")) {
            notes.add(String.valueOf(((com.facebook.react.bridge.WritableNativeMap) note).toHashMap().get("message")));
        }
        return notes;
    }

    static Object[] call(String module, String method, Object... args) {
        RecordingCallback callback = (RecordingCallback) JsBridge.invoke(module, method, args);
        assertTrue(module + "." + method + " answered", callback.invoked());
        return callback.args();
    }

    /** Runs the app's clock 50 ms a step (and lets the link threads run) until done: 30 s of app time at most. */
    static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
