// Stand-in for the app's JavaScript side (the JS UI is not part of the project): it starts the app under Robolectric
// (MainApplication, then MainActivity, whose React Native stand-in builds the native modules), starts the local
// server and the stand-in devices, then reads one command a line from standard input: `Module.method arg...`
// (JSON values) calls that @ReactMethod as JS would; each callback's arguments and each emitted event are printed.
package com.selnevex.console;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.MainActivity;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    private static final Map<String, String> helps = new LinkedHashMap<>();
    private static final Map<String, Action> actions = new LinkedHashMap<>();
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    /** The app's activity as the console started it. */
    public static ActivityController<MainActivity> mainActivity;
    private static final String EOF = "\u0000EOF";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppConsole.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves its main thread running: end the process.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A stand-in's command; what it throws is printed. */
    public interface Action {
        void accept(String[] args) throws Exception;
    }

    /** A stand-in's own console command: `name arg...` calls action with the args. */
    public static void command(String name, String help, Action action) {
        helps.put(name, help);
        actions.put(name, action);
    }

    /** Stand-in devices and servers that start with the app: one line each. */
    static void startStandIns() {
        com.selnevex.stubs.system.BoundServices.install();
        com.selnevex.stubs.system.PhoneScreen.install();
        com.selnevex.stubs.audio.PhoneAudio.install(); com.zentalia.lpvr.avslib.CallsConsole.install();
        com.selnevex.stubs.iot.IotConsole.install();
        com.selnevex.stubs.mqtt.MqttBench.install();
        com.selnevex.stubs.ble.ControlAudioDevice.install();
        com.selnevex.stubs.speaker.VoiceSpeaker.install(); com.zentalia.lpvr.blelib.manager.ValidSpeaker.install();
    }

    @Test
    public void run() throws Exception {
        LocalServer.get();
        startStandIns();
        mainActivity = Robolectric.buildActivity(MainActivity.class).setup();
        JsBridge.setEventPrinter((name, payload) -> System.out.println("event " + name + " " + show(payload)));
        JsBridge.setCallbackPrinter((name, values) -> System.out.println("callback " + name + " " + show(values)));
        shadowOf(Looper.getMainLooper()).idle();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        }, "console-stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready");
        while (true) {
            // The main looper keeps running what the app posts while the console waits for a line.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (line == null) {
                continue;
            }
            if (line.equals(EOF) || line.trim().equals("quit")) {
                break;
            }
            line = line.trim();
            if (!line.isEmpty()) {
                try {
                    execute(line);
                } catch (Throwable e) {
                    System.out.println("error " + e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static void execute(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("help")) {
            System.out.println("Module.method arg...   call a native module's @ReactMethod; args are JSON values, "
                    + "a Callback argument is supplied");
            System.out.println("sleep N                let N seconds pass, running the main looper");
            for (String name : helps.keySet()) {
                System.out.println(name + "   " + helps.get(name));
            }
            System.out.println("quit                   exit");
        } else if (words[0].equals("sleep")) {
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("slept " + words[1]);
        } else if (actions.containsKey(words[0])) {
            actions.get(words[0]).accept(Arrays.copyOfRange(words, 1, words.length));
        } else if (words[0].contains(".")) {
            int dot = words[0].indexOf('.');
            String rest = line.substring(words[0].length());
            Object callback = JsBridge.invoke(words[0].substring(0, dot), words[0].substring(dot + 1),
                    parseArgs(rest).toArray());
            if (callback == null) {
                System.out.println("called " + words[0]);
            } else if (!((RecordingCallback) callback).invoked()) {
                System.out.println("called " + words[0] + ", its callback is pending");
            }
        } else {
            System.out.println("unknown command " + words[0] + " (help lists the commands)");
        }
    }

    private static List<Object> parseArgs(String text) throws Exception {
        List<Object> args = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        while (!text.trim().isEmpty() && reader.peek() != JsonToken.END_DOCUMENT) {
            args.add(gson.fromJson(reader, Object.class));
        }
        return args;
    }

    private static String show(Object value) {
        if (value instanceof Object[]) {
            List<String> shown = new ArrayList<>();
            for (Object item : (Object[]) value) {
                shown.add(show(item));
            }
            return shown.toString();
        }
        if (value instanceof WritableNativeMap) {
            return gson.toJson(((WritableNativeMap) value).toHashMap());
        }
        if (value instanceof WritableNativeArray) {
            return gson.toJson(((WritableNativeArray) value).toArrayList());
        }
        return gson.toJson(value);
    }
}
