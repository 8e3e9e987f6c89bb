/*
 * Event JSON is built in one place. Each public method names a namespace and event and passes
 * payload pairs. build then wraps them in a new header with a fresh messageId, turns the pairs
 * into an ordered map, adds the ContextPool snapshot when asked, and serialises the whole with
 * GsonCore. Context goes only on SynchronizeState, Recognize and the four PlaybackController
 * commands, and only Recognize carries a dialogRequestId. Each call builds a new object and
 * string, so nothing is cached between events.
 */
package com.zentalia.lpvr.lpvrbean.event;

import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.context.LPAVSContext;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件构造: each builder returns the JSON of one event, {"context":[...],"event":{"header":{...},"payload":{...}}}.
 * The context (from ContextPool) is added only to the events that carry it.
 */
public class LPAVSEvent {

    /**
     * Sent in SoftwareInfo as the string "1", not as a number, because the constant is a String.
     */
    private static final String FIRMWARE_VERSION = "1";

    /**
     * Left null unless build was asked for context.
     */
    private List<LPAVSContext> context;
    private Event event;

    /**
     * Event and Header have no accessors. Gson reads their private fields when build serialises
     * them, so renaming a field renames its JSON key.
     */
    public static class Event {
        private Header header;
        private Map<String, Object> payload;
    }

    public static class Header {
        private String namespace;
        private String name;
        private String messageId;
        /**
         * dialogRequestId is null in every builder except Recognize.
         */
        private String dialogRequestId;
    }

    /**
     * Each call draws a new messageId from AvsUtil.getUuid, so two events built from identical
     * arguments still differ. keyValues must alternate a String key and its value, as map
     * requires.
     */
    private static String build(String namespace, String name, String dialogRequestId, boolean withContext, Object... keyValues) {
        LPAVSEvent lpavsEvent = new LPAVSEvent();
        lpavsEvent.event = new Event();
        lpavsEvent.event.header = new Header();
        lpavsEvent.event.header.namespace = namespace;
        lpavsEvent.event.header.name = name;
        lpavsEvent.event.header.messageId = AvsUtil.getUuid();
        lpavsEvent.event.header.dialogRequestId = dialogRequestId;
        lpavsEvent.event.payload = map(keyValues);
        if (withContext) {
            // The context is fetched when the string is built, so the event holds the pool's state
            // at build time, not at sending time.
            lpavsEvent.context = ContextPool.getInstance().getLPAVSContexts();
        }
        return GsonCore.toJson(lpavsEvent);
    }

    /**
     * Pairs keyValues[i] with keyValues[i+1]. Example: map("key","locale","value","en-US") gives
     * {key=locale, value=en-US}, in that order because of LinkedHashMap. No arguments give an
     * empty map. A non-String key throws ClassCastException, and an odd count throws
     * ArrayIndexOutOfBoundsException at the last key. A repeated key keeps its later value at the
     * first key's position.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    // System

    public static String getSynchronizeStateEvent() {
        // Empty payload; the context list is the content of this event.
        return build("System", "SynchronizeState", null, true);
    }

    public static String getSoftwareInfoEvent() {
        return build("System", "SoftwareInfo", null, false, "firmwareVersion", FIRMWARE_VERSION);
    }

    public static String getUserInactivityReportEvent(long inactiveTimeInSeconds) {
        // The long is boxed into the map, so the JSON shows it as a number.
        return build("System", "UserInactivityReport", null, false, "inactiveTimeInSeconds", inactiveTimeInSeconds);
    }

    // Settings

    public static String getSettingsUpdatedEvent(String locale) {
        // The payload is {"settings":[{"key":"locale","value":locale}]}: a one-element list whose
        // entry is built with map, so its keys keep that order.
        return build("Settings", "SettingsUpdated", null, false,
                "settings", Collections.singletonList(map("key", "locale", "value", locale)));
    }

    // SpeechRecognizer

    public static String getSpeechRecognizerEvent(String profile, String dialogRequestId, Initiator initiator) {
        // The caller supplies dialogRequestId. The audio format string is fixed, so the streamed
        // audio must match it. Payload keys appear in the order profile, format, initiator.
        return build("SpeechRecognizer", "Recognize", dialogRequestId, true, "profile", profile,
                "format", "AUDIO_L16_RATE_16000_CHANNELS_1", "initiator", initiator);
    }

    // SpeechSynthesizer

    public static String getSpeechStartedEvent(String token) {
        return build("SpeechSynthesizer", "SpeechStarted", null, false, "token", token);
    }

    public static String getSpeechFinishedEvent(String token) {
        return build("SpeechSynthesizer", "SpeechFinished", null, false, "token", token);
    }

    // AudioPlayer

    private static String getAudioPlayerEvent(String name, String token, long offsetInMilliseconds) {
        // Shared by the nine AudioPlayer events whose payload is only token and
        // offsetInMilliseconds.
        return build("AudioPlayer", name, null, false, "token", token, "offsetInMilliseconds", offsetInMilliseconds);
    }

    public static String getPlaybackStartedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("PlaybackStarted", token, offsetInMilliseconds);
    }

    public static String getPlaybackNearlyFinishedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("PlaybackNearlyFinished", token, offsetInMilliseconds);
    }

    public static String getProgressReportDelayElapsedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("ProgressReportDelayElapsed", token, offsetInMilliseconds);
    }

    public static String getProgressReportIntervalElapsedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("ProgressReportIntervalElapsed", token, offsetInMilliseconds);
    }

    public static String getPlaybackStutterStartedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("PlaybackStutterStarted", token, offsetInMilliseconds);
    }

    public static String getPlaybackStutterFinishedEvent(String token, long offsetInMilliseconds, long stutterDurationInMilliseconds) {
        // Needs a third key, stutterDurationInMilliseconds, so it calls build directly instead of
        // the shared helper.
        return build("AudioPlayer", "PlaybackStutterFinished", null, false, "token", token,
                "offsetInMilliseconds", offsetInMilliseconds, "stutterDurationInMilliseconds", stutterDurationInMilliseconds);
    }

    public static String getPlaybackFinishedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("PlaybackFinished", token, offsetInMilliseconds);
    }

    public static String getPlaybackStoppedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("PlaybackStopped", token, offsetInMilliseconds);
    }

    public static String getPlaybackPausedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("PlaybackPaused", token, offsetInMilliseconds);
    }

    public static String getPlaybackResumedEvent(String token, long offsetInMilliseconds) {
        return getAudioPlayerEvent("PlaybackResumed", token, offsetInMilliseconds);
    }

    public static String getPlaybackFailedEvent(String token, long offsetInMilliseconds, String playerActivity, String errorType, String message) {
        // The token appears twice, at the top of the payload and inside currentPlaybackState.
        // Example: token "t", offset 1500 and activity "PLAYING" give currentPlaybackState
        // {token=t, offsetInMilliseconds=1500, playerActivity=PLAYING}, and error holds type and
        // message from errorType and message.
        return build("AudioPlayer", "PlaybackFailed", null, false, "token", token,
                "currentPlaybackState", map("token", token, "offsetInMilliseconds", offsetInMilliseconds, "playerActivity", playerActivity),
                "error", map("type", errorType, "message", message));
    }

    public static String getPlaybackQueueClearedEvent() {
        // Empty payload and no context.
        return build("AudioPlayer", "PlaybackQueueCleared", null, false);
    }

    // PlaybackController

    public static String getPlayCommandIssuedEvent() {
        // These four commands carry context and an empty payload; the command itself is carried in
        // the event name.
        return build("PlaybackController", "PlayCommandIssued", null, true);
    }

    public static String getPauseCommandIssuedEvent() {
        return build("PlaybackController", "PauseCommandIssued", null, true);
    }

    public static String getNextCommandIssuedEvent() {
        return build("PlaybackController", "NextCommandIssued", null, true);
    }

    public static String getPreviousCommandIssuedEvent() {
        return build("PlaybackController", "PreviousCommandIssued", null, true);
    }

    // Speaker

    public static String getVolumeChangedEvent(long volume, boolean muted) {
        // VolumeChanged and MuteChanged send the same volume and muted pair and differ only in
        // name.
        return build("Speaker", "VolumeChanged", null, false, "volume", volume, "muted", muted);
    }

    public static String getMuteChangedEvent(long volume, boolean muted) {
        return build("Speaker", "MuteChanged", null, false, "volume", volume, "muted", muted);
    }

    // Alerts

    public static String getSetAlertSucceededEvent(String token) {
        // Each Alerts event's payload is only the alert token.
        return build("Alerts", "SetAlertSucceeded", null, false, "token", token);
    }

    public static String getSetAlertFailedEvent(String token) {
        return build("Alerts", "SetAlertFailed", null, false, "token", token);
    }

    public static String getDeleteAlertSucceededEvent(String token) {
        return build("Alerts", "DeleteAlertSucceeded", null, false, "token", token);
    }

    public static String getDeleteAlertFailedEvent(String token) {
        return build("Alerts", "DeleteAlertFailed", null, false, "token", token);
    }

    public static String getAlertStartedEvent(String token) {
        return build("Alerts", "AlertStarted", null, false, "token", token);
    }

    public static String getAlertStoppedEvent(String token) {
        return build("Alerts", "AlertStopped", null, false, "token", token);
    }

    public static String getAlertEnteredBackgroundEvent(String token) {
        return build("Alerts", "AlertEnteredBackground", null, false, "token", token);
    }

    // Alexa.DoNotDisturb

    public static String getReportDoNotDisturb(boolean enabled) {
        // The payload is just {"enabled": enabled}, with no context.
        return build("Alexa.DoNotDisturb", "ReportDoNotDisturb", null, false, "enabled", enabled);
    }
}
