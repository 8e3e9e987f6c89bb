package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.selnevex.MainActivity;
import com.selnevex.stubs.audio.PhoneAudio;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.LocalServer;
import com.selnevex.stubs.server.SignInService;
import com.selnevex.stubs.server.VoiceCloud;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a validated speaker leaves it, and plays the voice cloud's part in the tests. */
class VoiceRig {

    static void startApp() {
        LocalServer.get();
        PhoneAudio.install();
        VoiceCloud.events.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent service = new Intent(app, ZentaLiaAVSConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, ZentaLiaAVSConnectionService.class),
                Robolectric.setupService(ZentaLiaAVSConnectionService.class).onBind(service));
        Robolectric.buildActivity(MainActivity.class).setup();
        // What the licence check hands over for a valid speaker.
        LPAVSManager.getInstance(app).setAlexaProfile(new AlexaProfile("btsmart", "client-1", "product-1", "secret-1", "amzn-1"));
        idle(100);
    }

    /** Signs in through the app's own sign-in (the splash and authorize pages of the sign-in stand-in). */
    static void signIn() {
        int downchannels = VoiceCloud.downchannelPaths.size();
        RecordingCallback login = (RecordingCallback) JsBridge.invoke("LPAlexaAccountRN", "login");
        idle(100);
        assertNotNull(SignInService.splash(true));
        idle(100);
        assertNotNull(SignInService.authorize(true));
        for (int i = 0; i < 500 && (VoiceCloud.downchannelPaths.size() == downchannels || !login.invoked()); i++) {
            idle(20);
        }
        assertTrue("signed in", login.invoked());
        assertTrue("downchannel open", VoiceCloud.downchannelPaths.size() > downchannels);
        // the app reports its state once its downchannel is up
        await("SynchronizeState", 1);
    }

    /** Lets ms of the app's clock pass (running the main looper) and a little real time for the network threads. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The n-th event of that name the cloud received, letting the app's clock run 50 ms a step (10 s real at most). */
    static VoiceCloud.Event await(String name, int n) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            int seen = 0;
            for (VoiceCloud.Event e : VoiceCloud.events) {
                if (e.name.equals(name) && ++seen == n) {
                    return e;
                }
            }
            idle(50);
        }
        throw new AssertionError("no " + name + " #" + n + " in " + VoiceCloud.events);
    }

    static int count(String name) {
        int n = 0;
        for (VoiceCloud.Event e : VoiceCloud.events) {
            if (e.name.equals(name)) {
                n++;
            }
        }
        return n;
    }

    static void push(String namespace, String name, String payload) {
        assertTrue(VoiceCloud.push(VoiceCloud.directive(namespace, name, null, payload)) > 0);
    }

    /** A Play directive with its audio in the same push (url null) or with a remote url. */
    static void play(String token, String url, String behavior, long delay, long interval) {
        String cid = "Play_" + UUID.randomUUID();
        String stream = "{\"url\":\"" + (url == null ? "cid:" + cid : url) + "\",\"streamFormat\":\"AUDIO_MPEG\",\"offsetInMilliseconds\":0,\"token\":\""
                + token + "\",\"progressReport\":{\"progressReportDelayInMilliseconds\":" + delay + ",\"progressReportIntervalInMilliseconds\":" + interval + "}}";
        String play = VoiceCloud.directive("AudioPlayer", "Play", null,
                "{\"playBehavior\":\"" + behavior + "\",\"audioItem\":{\"audioItemId\":\"" + token + "\",\"stream\":" + stream + "}}");
        assertTrue(url == null ? VoiceCloud.push(play, "audio:" + cid) > 0 : VoiceCloud.push(play) > 0);
    }

    static String token(VoiceCloud.Event event) {
        return event.payload().get("token").getAsString();
    }
}
