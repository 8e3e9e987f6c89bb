/*
 * Checks the rules of the player, alerts and speaker volume against VoiceCloud. Every test runs
 * logged in because setUp starts the app and signs in, and signOut logs out afterwards. Tests push
 * Play directives built by play() for streams of a given length in seconds, or push other
 * directives through VoiceRig.push. Results are then read back from the cloud's events, in arrival
 * order, with await, count and tokens. inSeconds gives alert times relative to the real clock.
 */
package com.zentalia.lpvr.avslib;

import com.selnevex.stubs.server.MediaHost;
import com.selnevex.stubs.server.VoiceCloud;
import com.selnevex.stubs.rn.JsBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.zentalia.lpvr.avslib.VoiceRig.await;
import static com.zentalia.lpvr.avslib.VoiceRig.count;
import static com.zentalia.lpvr.avslib.VoiceRig.idle;
import static com.zentalia.lpvr.avslib.VoiceRig.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The player's rules: play behaviours, progress reports, alert scheduling, volume bounds. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @After
    public void signOut() {
        AccountJobsTest.answer(JsBridge.invoke("LPAlexaAccountRN", "logout"));
        // the player stops what it played while signed out
        idle(100);
    }

    @Before
    public void setUp() {
        JsBridge.clearEvents();
        VoiceRig.startApp();
        VoiceRig.signIn();
    }

    /**
     * Returns the directive without pushing it, so several can go into one VoiceCloud.push. Unlike
     * VoiceRig.play, it sends no progressReport.
     */
    private static String play(String token, int seconds, String behavior) {
        String stream = "{\"url\":\"" + MediaHost.url(token, seconds) + "\",\"offsetInMilliseconds\":0,\"token\":\"" + token + "\"}";
        return VoiceCloud.directive("AudioPlayer", "Play", null, "{\"playBehavior\":\"" + behavior + "\",\"audioItem\":{\"stream\":" + stream + "}}");
    }

    /**
     * Tokens of every event with that name, in the order the cloud received them.
     */
    private static List<String> tokens(String name) {
        List<String> tokens = new ArrayList<>();
        for (VoiceCloud.Event e : VoiceCloud.events) {
            if (e.name.equals(name)) {
                tokens.add(VoiceRig.token(e));
            }
        }
        return tokens;
    }

    private static String inSeconds(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The seconds are widened to long before multiplying. The format has no milliseconds, so
        // inSeconds(30) gives now plus 30 s rounded down to a whole second.
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    @Test
    public void playBehaviours() {
        // B and C wait behind A; REPLACE_ENQUEUED puts D in their place
        VoiceCloud.push(play("a", 1, "REPLACE_ALL"), play("b", 1, "ENQUEUE"), play("c", 1, "ENQUEUE"), play("d", 1, "REPLACE_ENQUEUED"));
        // The second finish is d's, because REPLACE_ENQUEUED removed b and c before they could
        // play.
        await("PlaybackFinished", 2);
        // F waits behind E; CLEAR_ENQUEUED drops F and lets E play on; REPLACE_ALL stops G for H
        VoiceCloud.push(play("e", 2, "REPLACE_ALL"), play("f", 1, "ENQUEUE"));
        // The third start is e's.
        await("PlaybackStarted", 3);
        push("AudioPlayer", "ClearQueue", "{\"clearBehavior\":\"CLEAR_ENQUEUED\"}");
        // The third finish is e's, and f never starts; the 2 s idle that follows leaves time for
        // any stray start to show up in the token lists.
        await("PlaybackFinished", 3);
        idle(2000);
        VoiceCloud.push(play("g", 10, "REPLACE_ALL"));
        await("PlaybackStarted", 4);
        // h replaces g while g is still playing, which is why g is the only token that ever stops.
        VoiceCloud.push(play("h", 10, "REPLACE_ALL"));
        await("PlaybackStarted", 5);
        assertEquals(Arrays.asList("a", "d", "e", "g", "h"), tokens("PlaybackStarted"));
        assertEquals(Arrays.asList("a", "d", "e"), tokens("PlaybackFinished"));
        assertEquals(Arrays.asList("g"), tokens("PlaybackStopped"));
    }

    @Test
    public void aDialogPausesMusicUntilItEnds() {
        VoiceCloud.push(play("m", 30, "REPLACE_ALL"));
        await("PlaybackStarted", 1);
        JsBridge.invoke("LPAVSManagerRN", "startRecognize");
        // Starting recognition pauses the music; once the speech finishes, the same token resumes.
        await("PlaybackPaused", 1);
        await("SpeechFinished", 1);
        assertEquals("m", VoiceRig.token(await("PlaybackResumed", 1)));
    }

    @Test
    public void progressReportsFollowThePlaybackPosition() {
        // The 10-second stream sets a 3000 ms delay and a 4000 ms interval, so reports are
        // expected at 3000, 4000 and 8000. The next interval, 12000, falls past the end, which is
        // why exactly two interval events come.
        String stream = "{\"url\":\"" + MediaHost.url("p", 10) + "\",\"offsetInMilliseconds\":0,\"token\":\"p\",\"progressReport\":"
                + "{\"progressReportDelayInMilliseconds\":3000,\"progressReportIntervalInMilliseconds\":4000}}";
        VoiceCloud.push(VoiceCloud.directive("AudioPlayer", "Play", null, "{\"playBehavior\":\"REPLACE_ALL\",\"audioItem\":{\"stream\":" + stream + "}}"));
        await("PlaybackFinished", 1);
        assertEquals(1, count("ProgressReportDelayElapsed"));
        assertEquals(3000, await("ProgressReportDelayElapsed", 1).payload().get("offsetInMilliseconds").getAsLong(), 100);
        assertEquals(2, count("ProgressReportIntervalElapsed"));
        assertEquals(4000, await("ProgressReportIntervalElapsed", 1).payload().get("offsetInMilliseconds").getAsLong(), 100);
        assertEquals(8000, await("ProgressReportIntervalElapsed", 2).payload().get("offsetInMilliseconds").getAsLong(), 100);
    }

    @Test
    public void alertScheduling() {
        // A scheduledTime that cannot be parsed fails the SetAlert, and the failure event carries
        // the same token.
        push("Alerts", "SetAlert", "{\"token\":\"bad\",\"type\":\"TIMER\",\"scheduledTime\":\"tomorrow\"}");
        assertEquals("bad", VoiceRig.token(await("SetAlertFailed", 1)));
        // the same token again moves the alert
        push("Alerts", "SetAlert", "{\"token\":\"t\",\"type\":\"TIMER\",\"scheduledTime\":\"" + inSeconds(10) + "\"}");
        push("Alerts", "SetAlert", "{\"token\":\"t\",\"type\":\"TIMER\",\"scheduledTime\":\"" + inSeconds(30) + "\"}");
        await("SetAlertSucceeded", 2);
        idle(20_000);
        // Nothing after 20 s, so the 10 s time was replaced by the 30 s one.
        assertEquals(0, count("AlertStarted"));
        // The extra 11 s takes the app clock past 30 s, and the moved alert starts.
        idle(11_000);
        await("AlertStarted", 1);
        // an alert whose sound loops once stops by itself
        String tone = MediaHost.url("beep", 1);
        // Scheduled for now, with a 1-second tone played once.
        push("Alerts", "SetAlert", "{\"token\":\"once\",\"type\":\"ALARM\",\"scheduledTime\":\"" + inSeconds(0) + "\",\"assets\":[{\"assetId\":\"x\",\"url\":\""
                + tone + "\"}],\"assetPlayOrder\":[\"x\"],\"loopCount\":1,\"loopPauseInMilliSeconds\":0}");
        await("AlertStarted", 2);
        // The first AlertStopped event carries t and the second carries once.
        assertEquals("t", VoiceRig.token(await("AlertStopped", 1)));
        assertEquals("once", VoiceRig.token(await("AlertStopped", 2)));
        push("Alerts", "DeleteAlert", "{\"token\":\"unknown\"}");
        // Deleting a token that was never set fails.
        await("DeleteAlertFailed", 1);
    }

    @Test
    public void volumeStaysWithinBounds() {
        push("Speaker", "SetVolume", "{\"volume\":150}");
        // 150 is held to the upper bound of 100.
        assertEquals(100, await("VolumeChanged", 1).payload().get("volume").getAsInt());
        push("Speaker", "AdjustVolume", "{\"volume\":-300}");
        // 100 minus 300 is held at 0 instead of going negative.
        assertEquals(0, await("VolumeChanged", 2).payload().get("volume").getAsInt());
    }
}
