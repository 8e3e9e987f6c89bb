package com.zentalia.lpvr.blelib.manager;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.selnevex.MainActivity;
import com.selnevex.MainApplication;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.FirmwareHost;
import com.selnevex.stubs.server.LocalServer;
import com.selnevex.stubs.speaker.VoiceSpeaker;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.utils.GsonCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app with the voice speaker's phone side ready, and waits on the link the way the tests need. */
public class SpeakerRig {

    /**
     * The voice manager and the download manager are process singletons: each test's app gets its own (configured
     * from device_list as MainApplication does), then MainActivity starts.
     */
    public static ActivityController<MainActivity> startApp() throws Exception {
        LocalServer.get();
        FirmwareHost.publishDefault();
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
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        JsBridge.clearEvents();
        return activity;
    }

    /** Attaches the speaker as a licensed one: the test starts behind the licence check (ValidSpeaker). */
    public static VoiceSpeaker validDevice(String transport) throws Exception {
        VoiceSpeaker speaker = ValidSpeaker.attach(transport);
        await("connected", () -> states().contains(0));
        return speaker;
    }

    public static LPAVSBTManager btManager() {
        return LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getBtManager();
    }

    /** The states JS heard, in order (a repeat is dropped: each setProtocolType call adds one more listener). */
    public static List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (Object state : JsBridge.payloads("LPVSBTManagerStateChangeNotify")) {
            if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
                states.add(state);
            }
        }
        return states;
    }

    public static List<String> notes() {
        List<String> notes = new ArrayList<>();
        for (Object note : JsBridge.payloads("LPAVSMessageNoteNotify")) {
            notes.add(String.valueOf(((com.facebook.react.bridge.WritableNativeMap) note).toHashMap().get("message")));
        }
        return notes;
    }

    public static Object[] call(String module, String method, Object... args) {
        RecordingCallback callback = (RecordingCallback) JsBridge.invoke(module, method, args);
        assertTrue(module + "." + method + " answered", callback.invoked());
        return callback.args();
    }

    /** Runs the app's clock 20 ms a step (and lets the link threads run) until done: 60 s of real time at most. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            idle(20);
        }
        List<Object[]> events = JsBridge.events();
        assertTrue(what + ", last events: " + events.subList(Math.max(0, events.size() - 8), events.size()).stream()
                .map(Arrays::toString).collect(Collectors.toList()), done.getAsBoolean());
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
