/*
 * Exercises the voice player end to end under Robolectric. Each test starts the app through
 * VoiceRig, then drives it either with JsBridge calls into the app's React Native modules or with
 * directives pushed from VoiceCloud. It then checks the events the cloud received and the payloads
 * JS heard. The @Before hook clears the JS event log before starting the app, and the @After hook
 * logs out and idles, so one test's playback and notifications do not leak into the next. The
 * helpers fold repeated JS payloads, pick a named context out of a cloud event and poll a
 * condition on the app's clock. Two Robolectric shadows replace a microphone that will not
 * initialize and count tone-file closes.
 */
package com.zentalia.lpvr.avslib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioRecord;

import com.google.gson.JsonElement;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.MediaHost;
import com.selnevex.stubs.server.VoiceCloud;
import com.selnevex.stubs.speaker.VoiceSpeaker;
import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.avslib.speechutils.LocalAudioRecorder;
import com.zentalia.lpvr.blelib.manager.ValidSpeaker;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.utils.GsonCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.zentalia.lpvr.avslib.VoiceRig.await;
import static com.zentalia.lpvr.avslib.VoiceRig.idle;
import static com.zentalia.lpvr.avslib.VoiceRig.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The player's jobs, each from the app's modules and the voice cloud's directives. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    @After
    public void signOut() {
        // Runs after every test, whether or not it signed in, so the next test's setUp starts from
        // a logged-out account. The logout callback goes to AccountJobsTest.answer.
        AccountJobsTest.answer(JsBridge.invoke("LPAlexaAccountRN", "logout"));
        // the player stops what it played while signed out
        idle(100);
    }

    @Before
    public void setUp() {
        // Cleared before startApp, so runs() and the payload checks see only this test's app start
        // and what follows it.
        JsBridge.clearEvents();
        VoiceRig.startApp();
    }

    /**
     * Looked up through the manager's getInstance on every call, so callers get whatever player
     * the manager holds at that moment.
     */
    private static LPAVSPlayer player() {
        return LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getPlayer();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // At most 250 steps of 10 ms of app clock, about 2.5 s, each also sleeping a little real
        // time inside idle; it stops early as soon as the condition holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        // Checks the condition once more after the loop, so a condition met on the last step
        // passes and one never met fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /** An event's payloads with repeats in a row taken as one (each module the app built hears it). */
    private static List<Object> runs(String jsEvent) {
        List<Object> runs = new ArrayList<>();
        for (Object payload : JsBridge.payloads(jsEvent)) {
            // A payload is kept only when it differs from the last kept one. For example
            // 1,1,2,2,3,0 becomes 1,2,3,0, while 1,2,1 stays as it is, so a state that comes back
            // later still counts.
            if (runs.isEmpty() || !runs.get(runs.size() - 1).equals(payload)) {
                runs.add(payload);
            }
        }
        return runs;
    }

    private static JsonElement context(VoiceCloud.Event event, String name) {
        for (JsonElement c : event.json.getAsJsonArray("context")) {
            // Matches on header.name within the event's context array and returns that entry's
            // payload.
            if (c.getAsJsonObject().getAsJsonObject("header").get("name").getAsString().equals(name)) {
                return c.getAsJsonObject().get("payload");
            }
        }
        // Null when the event carries no such context, so a caller that chains getAsJsonObject
        // fails with a NullPointerException rather than a failed assertion.
        return null;
    }

    @Test
    public void talkToTheAssistant() {
        VoiceRig.signIn();
        JsBridge.invoke("LPAVSManagerRN", "startRecognize");
        // The first Recognize event the cloud got; a positive audioBytes shows the phone
        // microphone's audio was streamed with it.
        VoiceCloud.Event recognize = await("Recognize", 1);
        assertTrue(recognize.audioBytes > 0);
        // sign-in reset the contexts: no speech has played since
        assertEquals("FINISHED", context(recognize, "SpeechState").getAsJsonObject().get("playerActivity").getAsString());
        await("SpeechStarted", 1);
        await("SpeechFinished", 1);
        // Lets the trailing state notifications reach JS before the sequence is compared.
        idle(100);
        // Compared after folding repeats, because every module the app built emits each state.
        assertEquals(Arrays.<Object>asList(1, 2, 3, 0), runs("LPAVSRecordSpeechStateNotify"));
        assertFalse(JsBridge.payloads("LPAVSRecordStateNotify").isEmpty());
        RecordingCallback state = (RecordingCallback) JsBridge.invoke("LPAVSManagerRN", "getSpeechState");
        // The first callback argument is the current speech state, which must match the 0 that
        // ends the sequence above.
        assertEquals(0, state.args()[0]);
    }

    @Test
    public void talkThroughTheVoiceSpeaker() throws Exception {
        // The speaker's phone side is made ready before attaching, as SpeakerRig.startApp also
        // does.
        VoiceSpeaker.phoneReady(true);
        // a new Bluetooth manager, on this test's app (the voice manager outlives each test's app)
        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", "spp");
        // Attached through ValidSpeaker, so the speaker starts already past the licence check.
        VoiceSpeaker speaker = ValidSpeaker.attach("ble");
        VoiceRig.signIn();
        speaker.talk(1000);
        // An exact byte count for the speaker's talk(1000), unlike the greater-than-zero check on
        // the phone microphone path.
        assertEquals(32000, await("Recognize", 1).audioBytes);
        await("SpeechFinished", 1);
        idle(100);
        // Expects the same folded speech-state sequence as the phone microphone path.
        assertEquals(Arrays.<Object>asList(1, 2, 3, 0), runs("LPAVSRecordSpeechStateNotify"));
        // the phone's microphone again for the tests that follow
        speaker.away();
    }

    @Test
    public void phoneMicrophoneChunksHoldWholeSamples() {
        LocalAudioRecorder recorder = new LocalAudioRecorder(RuntimeEnvironment.getApplication());
        recorder.startRecording();
        byte[] chunk = null;
        // Polls up to 250 times, 10 ms apart, until readBuffer returns something.
        for (int i = 0; i < 250 && chunk == null; i++) {
            idle(10);
            chunk = recorder.readBuffer();
        }
        recorder.stopRecording();
        // If no chunk arrived, chunk is still null and this line throws; otherwise the chunk's
        // length must be a multiple of two bytes.
        assertEquals(0, chunk.length % 2);
    }

    /** The microphone held by another app: the recorder is built but never initialized. */
    @Implements(AudioRecord.class)
    public static class HeldMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive minimum buffer size lets the recorder get as far as building its
            // AudioRecord.
            return 1280;
        }

        @Implementation
        protected int getState() {
            // Every AudioRecord built while this shadow is active reports itself uninitialized.
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = HeldMicrophone.class)
    public void microphoneHeldByAnotherAppIsNotStarted() {
        // There is no assertion: the test passes as long as startRecording returns without
        // throwing on the uninitialized recorder.
        new LocalAudioRecorder(RuntimeEnvironment.getApplication()).startRecording();
    }

    /** Counts the tone files closed (Robolectric's asset keeps its own descriptor open either way). */
    @Implements(AssetFileDescriptor.class)
    public static class CountedToneFile {
        /**
         * Static and never reset here, so it counts every close made while the shadow is active;
         * that is why the test checks at least three, not exactly three.
         */
        static int closed;

        @Implementation
        protected void close() {
            // Replaces close entirely, so the shadow only counts and closes nothing.
            closed++;
        }
    }

    @Test
    @Config(shadows = CountedToneFile.class)
    public void tonesCloseTheirFiles() throws Exception {
        LPAVSCommsManager comms = LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getCommsManager();
        // The directive is built as JSON and parsed by the app's own ResponseParser, then its
        // header and payload are handed straight to the comms manager without going through the
        // downchannel.
        LPAVSDirective ring = ResponseParser.parseDirectiveFromJson(VoiceCloud.directive("SipUserAgent", "Ring", null, "{\"ringToneUrl\":\"CallConnected\"}"));
        for (int i = 0; i < 3; i++) {
            comms.handleDirective(new CommsDirective(null, ring.getHeader(), ring.getPayload()));
        }
        // Three Ring directives, each playing the tone, must close at least three asset
        // descriptors.
        assertTrue(CountedToneFile.closed >= 3);
        // Ends the call started by the rings before the next test.
        LPAVSCommsJNI.get().stopCommsCall();
    }

    @Test
    public void signedOutTalkPlaysTheNoLoginPrompt() {
        // No signIn here, so recognition starts while logged out.
        JsBridge.invoke("LPAVSManagerRN", "startRecognize");
        // Up to 100 steps of 20 ms, ending once three distinct states have been folded together.
        for (int i = 0; i < 100 && runs("LPAVSRecordSpeechStateNotify").size() < 3; i++) {
            idle(20);
        }
        assertEquals(Arrays.<Object>asList(1, 4, 0), runs("LPAVSRecordSpeechStateNotify"));
        // Nothing reached the cloud: a logged-out recognition sends no event.
        assertEquals(0, VoiceCloud.events.size());
    }

    @Test
    public void music() {
        VoiceRig.signIn();
        // A null url puts the audio in the same push as a cid attachment. Delay 0 and interval 0
        // are passed as the progress-report values.
        VoiceRig.play("song-1", null, "REPLACE_ALL", 0, 0);
        assertEquals("song-1", VoiceRig.token(await("PlaybackStarted", 1)));
        assertEquals("song-1", VoiceRig.token(await("PlaybackFinished", 1)));
        // a stream from the music service's host
        VoiceRig.play("song-2", MediaHost.url("song2", 30), "REPLACE_ALL", 0, 0);
        // The second PlaybackStarted event belongs to song-2, since song-1 has already finished.
        assertEquals("song-2", VoiceRig.token(await("PlaybackStarted", 2)));
        assertEquals(true, ((RecordingCallback) JsBridge.invoke("LPAVSPlayerRN", "getIsPlaying")).args()[0]);
        assertEquals(1, ((RecordingCallback) JsBridge.invoke("LPAVSPlayerRN", "getState")).args()[0]);
        // The host serves a 30-second stream, so the duration must be 30000 ms within 50 ms either
        // way.
        assertEquals(30000, (Integer) ((RecordingCallback) JsBridge.invoke("LPAVSPlayerRN", "getDuration")).args()[0], 50);
        assertTrue((Integer) ((RecordingCallback) JsBridge.invoke("LPAVSPlayerRN", "getCurrentTime")).args()[0] > 0);
        // Each transport call from JS sends its own CommandIssued event; pause and play also
        // produce PlaybackPaused and PlaybackResumed.
        JsBridge.invoke("LPAVSPlayerRN", "pause");
        await("PauseCommandIssued", 1);
        await("PlaybackPaused", 1);
        JsBridge.invoke("LPAVSPlayerRN", "play");
        await("PlayCommandIssued", 1);
        await("PlaybackResumed", 1);
        JsBridge.invoke("LPAVSPlayerRN", "next");
        await("NextCommandIssued", 1);
        JsBridge.invoke("LPAVSPlayerRN", "previous");
        await("PreviousCommandIssued", 1);
        VoiceRig.play("song-3", MediaHost.url("song3", 30), "REPLACE_ALL", 0, 0);
        // REPLACE_ALL first stops the playing song-2, which gives the first PlaybackStopped, and
        // then starts song-3.
        assertEquals("song-2", VoiceRig.token(await("PlaybackStopped", 1)));
        assertEquals("song-3", VoiceRig.token(await("PlaybackStarted", 3)));
        assertTrue(VoiceCloud.push(VoiceCloud.sample("RenderPlayerInfo")) > 0);
        // the push is parsed on the downchannel's thread: asked until it shows (10 s real at most)
        RecordingCallback info;
        // The deadline uses System.nanoTime because the Robolectric clock is not real time.
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            idle(50);
            info = (RecordingCallback) JsBridge.invoke("LPAVSPlayerRN", "getCurrentMusicInfo");
        } while (!String.valueOf(info.args()[0]).contains("Song") && System.nanoTime() < end);
        assertTrue(String.valueOf(info.args()[0]).contains("Song"));
        push("AudioPlayer", "Stop", "{}");
        // The Stop directive gives the second PlaybackStopped event, this time for song-3.
        assertEquals("song-3", VoiceRig.token(await("PlaybackStopped", 2)));
        push("AudioPlayer", "ClearQueue", "{\"clearBehavior\":\"CLEAR_ALL\"}");
        await("PlaybackQueueCleared", 1);
        idle(100);
        // The whole folded run of player states JS heard across the test, compared in order.
        assertEquals(Arrays.<Object>asList(1, 5, 1, 3, 1, 2, 1, 2), runs("LPVSPlayerStateChangeNotify"));
    }

    @Test
    public void volume() {
        VoiceRig.signIn();
        JsBridge.invoke("LPAVSPlayerRN", "setVolume", 30);
        // A volume set from JS is reported to the cloud as the first VolumeChanged event and read
        // back by getVolume.
        assertEquals(30, VoiceRig.await("VolumeChanged", 1).payload().get("volume").getAsInt());
        assertEquals(30, ((RecordingCallback) JsBridge.invoke("LPAVSPlayerRN", "getVolume")).args()[0]);
        push("Speaker", "SetVolume", "{\"volume\":50}");
        assertEquals(50, await("VolumeChanged", 2).payload().get("volume").getAsInt());
        push("Speaker", "AdjustVolume", "{\"volume\":-20}");
        // AdjustVolume is relative: the 50 set just before, plus -20, gives 30.
        assertEquals(30, await("VolumeChanged", 3).payload().get("volume").getAsInt());
        push("Speaker", "SetMute", "{\"mute\":true}");
        assertTrue(await("MuteChanged", 1).payload().get("muted").getAsBoolean());
    }

    @Test
    public void alertRingsAtItsTimeAndIsDeleted() {
        VoiceRig.signIn();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // Formatted in UTC to whole seconds, so the zone offset in the string is +0000.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Scheduled 60 s ahead on the real clock.
        String at = format.format(new Date(System.currentTimeMillis() + 60_000));
        String tone = MediaHost.url("alarm", 2);
        push("Alerts", "SetAlert", "{\"token\":\"alarm-1\",\"type\":\"ALARM\",\"scheduledTime\":\"" + at + "\",\"assets\":[{\"assetId\":\"a1\",\"url\":\""
                + tone + "\"}],\"assetPlayOrder\":[\"a1\"],\"loopCount\":0,\"loopPauseInMilliSeconds\":1000}");
        await("SetAlertSucceeded", 1);
        idle(30_000);
        // After 30 s of app clock the alert has not fired yet.
        assertEquals(0, VoiceRig.count("AlertStarted"));
        idle(31_000);
        // Another 31 s takes the app clock past the 60 s mark, so the first AlertStarted event
        // must carry the alert's token.
        assertEquals("alarm-1", VoiceRig.token(await("AlertStarted", 1)));
        // Deleting the sounding alert first stops it (AlertStopped) and then confirms the
        // deletion.
        push("Alerts", "DeleteAlert", "{\"token\":\"alarm-1\"}");
        await("AlertStopped", 1);
        await("DeleteAlertSucceeded", 1);
    }

    @Test
    public void indicatorAndExpectSpeech() {
        VoiceRig.signIn();
        push("Notifications", "SetIndicator", "{\"persistVisualIndicator\":true,\"playAudioIndicator\":false,\"asset\":{\"assetId\":\"n\",\"url\":\"\"}}");
        // ExpectSpeech opens recognition with no JS call. Its initiator token must come back in
        // the Recognize payload, and the indicator set just before must show as enabled in the
        // event's context.
        push("SpeechRecognizer", "ExpectSpeech", "{\"timeoutInMilliseconds\":8000,\"initiator\":{\"type\":\"TAP\",\"payload\":{\"token\":\"exp-1\"}}}");
        VoiceCloud.Event recognize = await("Recognize", 1);
        assertEquals("exp-1", recognize.payload().getAsJsonObject("initiator").getAsJsonObject("payload").get("token").getAsString());
        assertTrue(context(recognize, "IndicatorState").getAsJsonObject().get("isEnabled").getAsBoolean());
        await("SpeechFinished", 1);
        push("Notifications", "ClearIndicator", "{}");
        // The ClearIndicator push is handled off the test thread, so the test polls the context
        // pool's JSON until a disabled indicator appears before it recognizes again.
        waitFor(() -> GsonCore.toJson(ContextPool.getInstance().getLPAVSContexts()).contains("\"isEnabled\":false"));
        JsBridge.invoke("LPAVSManagerRN", "startRecognize");
        // The second Recognize event, started from JS, reports the indicator as disabled.
        assertFalse(context(await("Recognize", 2), "IndicatorState").getAsJsonObject().get("isEnabled").getAsBoolean());
    }

    @Test
    public void callFromTheCloud() {
        VoiceRig.signIn();
        LPAVSCommsJNI.get().startComms("127.0.0.1");
        LPAVSCommsManager comms = LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getCommsManager();
        push("SipUserAgent", "Invite", "{\"displayName\":\"Bob\",\"deprecated\":{\"state\":{\"callProvider\":\"Bell\"}}}");
        // Each step waits for the comms manager's call state to reach a specific number: 1 after
        // Invite, 3 after Accept and 4 after Stop.
        waitFor(() -> comms.getCallState() == 1);
        // While the call rings, the player is in comms mode; it leaves that mode once the call is
        // stopped.
        assertTrue(player().isCommsMode());
        push("SipUserAgent", "Accept", "{}");
        waitFor(() -> comms.getCallState() == 3);
        push("SipUserAgent", "Stop", "{}");
        waitFor(() -> comms.getCallState() == 4);
        waitFor(() -> !player().isCommsMode());
        // The comms layer must have seen all three SIP directives, in any order and possibly with
        // others.
        assertTrue(LPAVSCommsJNI.get().directives().containsAll(Arrays.asList("Invite", "Accept", "Stop")));
        JsBridge.invoke("LPAVSPlayerRN", "play");
        JsonElement activity = context(await("PlayCommandIssued", 1), "ActivityState");
        // A play command right after the call reports a communications idle time under 2000 ms in
        // its ActivityState context.
        assertTrue(activity.getAsJsonObject().getAsJsonObject("communications").get("idleTimeInMilliseconds").getAsLong() < 2000);
    }
}
