package com.zentalia.lpvr.iotlib;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.selnevex.MainActivity;
import com.selnevex.MainApplication;
import com.selnevex.stubs.iot.IotBroker;
import com.selnevex.stubs.server.IotCloudService;
import com.selnevex.stubs.server.LocalServer;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.iotlib.iot.action.MqttHelper;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app for the IoT tests and plays the member's part. */
public class IotRig {
    /** This phone's ANDROID_ID: the IoT thing name and MQTT client id. */
    public static final String DEVICE = "iot-device-1";

    /** The IoT manager and MQTT helper are process singletons: each test's app gets its own, on this phone. */
    public static Application prepare() {
        LocalServer.get();
        try {
            Field manager = LPAWSIOTManager.class.getDeclaredField("instance");
            manager.setAccessible(true);
            if (manager.get(null) != null) {
                ((LPAWSIOTManager) manager.get(null)).disconnect();
            }
            manager.set(null, null);
            Field helper = MqttHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        IotBroker.clear();
        // MainApplication, created by Robolectric from the manifest.
        Application app = (MainApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        return app;
    }

    public static Application startApp() {
        Application app = prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        return app;
    }

    public static LPAWSIOTManager manager() {
        return LPAWSIOTManager.getInstance(RuntimeEnvironment.getApplication());
    }

    public static String newUser() {
        return "member-" + UUID.randomUUID() + "@example.com";
    }

    /** A confirmed member signed in through the IoT account; the device then registers and connects. */
    public static String signIn() {
        String user = newUser();
        Answer answer = new Answer();
        IOTAccountRequestManager.signUp(user, "pw-1", "+15550100", answer);
        assertEquals("0", answer.code());
        IOTAccountRequestManager.confirmSignUp(user, IotCloudService.code(user), answer);
        assertEquals("0", answer.code());
        CloudAnswer login = new CloudAnswer();
        manager().getLPAWSIOTAccount().login(user, "pw-1", login);
        assertTrue(login.next() instanceof String);
        // Signed in, the account registers the device with a fresh token.
        waitFor("the device registration", () -> IOTLocalPreference.isRegistered(DEVICE));
        return user;
    }

    /** Waits (10 s real at most) until the condition holds, running the main looper meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A REST callback: each answer's body, in turn. */
    public static class Answer implements HttpRequestUtils.ResultCallback {
        private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(Object result) {
            answers.add(((OkHttpResponseItem) result).body);
        }

        @Override
        public void onFailure(Exception e) {
            answers.add(e);
        }

        public Object next() {
            return take(answers);
        }

        public String body() {
            Object answer = take(answers);
            assertTrue("answer " + answer, answer instanceof String);
            return (String) answer;
        }

        /** The envelope's code of the next answer. */
        public String code() {
            return new com.google.gson.JsonParser().parse(body()).getAsJsonObject().get("code").getAsString();
        }
    }

    /** An IotCloudCallback: each answer (the success result, or the failure's message or exception), in turn. */
    public static class CloudAnswer implements IotCloudCallback {
        private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(Object result) {
            answers.add(result);
        }

        @Override
        public void onFailure(String message) {
            answers.add(new Failure(message));
        }

        @Override
        public void onFailure(Exception e) {
            answers.add(e);
        }

        public Object next() {
            return take(answers);
        }
    }

    /** A failure the app reported with a message. */
    public static class Failure {
        public final String message;

        Failure(String message) {
            this.message = message;
        }
    }

    static Object take(BlockingQueue<Object> answers) {
        try {
            Object answer = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer in 10 s", answer);
            return answer;
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
