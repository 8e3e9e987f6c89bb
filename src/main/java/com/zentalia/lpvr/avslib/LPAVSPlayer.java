/*
 * Drives every audio channel of the voice client from one main-looper Handler, and most directives
 * and app calls post their work there, so queue and alert changes happen on that thread. Speech
 * items play in order on their own MediaPlayer and pause any playing content. That content resumes
 * once dialogListener sees speech state 0, while a held ExpectSpeech or call invite waits for the
 * speech to end. Content items queue by play behavior and play on the shared stream player, whose
 * callbacks drive the Playback events, progress reports and state broadcasts. Alerts are timed
 * Runnables that ring their assets on an alarm-stream player. Each change is mirrored into
 * ContextPool and queued to the cloud as an event.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.lpplayer.LPPlayerListener;
import com.zentalia.lpvr.avslib.lpplayer.LPPlayerManager;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayRemoteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsSetIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.utils.GsonCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays speech, content, alerts and prompts, keeps volume and mute, and reports the player's
 * state to the voice cloud (events and context) and to the app (local broadcast). All work runs
 * on the main looper; directives arrive from network threads and are posted there.
 */
public class LPAVSPlayer {
    private static final String TAG = "LPAVSPlayer";

    /**
     * Local broadcast action sent by setState on every state change; the PLAYER_STATE extra
     * carries the new STATE_ value as an int.
     */
    public static final String PLAYER_STATE_ACTION = "com.zentalia.LPVSPlayerStateChangeNotify";
    public static final String PLAYER_STATE = "com.zentalia.lpvr.avslib.PLAYER_STATE";

    /**
     * Values held in state and returned by getState; STATE_IDLE holds only until the first track
     * changes it.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_BUFFER_UNDERRUN = 4;
    public static final int STATE_FINISHED = 5;

    /** An alert rings at most this long (the voice cloud's limit for alarms and timers). */
    static final long ALERT_MAX_RING_MS = 60 * 60 * 1000;

    private final Context context;
    private final LPAVSManager manager;
    /**
     * Every posted directive, player callback, progress report and alert timer runs through this
     * Handler, so they run one after another in posting order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    /**
     * Shared singleton player for remote streams and response audio; its callbacks arrive through
     * contentListener and are posted again to handler.
     */
    private final LPPlayerManager content;

    // speech
    private final LinkedList<AvsSpeakItem> speechQueue = new LinkedList<>();
    /**
     * Speech now playing, or null when no speech item owns the speech player; the player callbacks
     * read null as "ignore this event".
     */
    private AvsSpeakItem currentSpeech;
    private MediaPlayer speechPlayer;
    /**
     * True while a bundled prompt, not a speech item, owns the speech player; with no current
     * speech, onPrepared starts playback only when this is set.
     */
    private boolean prompting;
    /**
     * Held until onDialogEnd, which handles the invite first and then opens the mic for the
     * ExpectSpeech.
     */
    private AvsExpectSpeechItem pendingExpectSpeech;
    private CommsDirective pendingInvite;
    /**
     * Set when speech or the mic paused playing content; cleared when that content resumes through
     * dialogListener or is stopped.
     */
    private boolean resumeAfterDialog;

    // content
    private final LinkedList<AvsPlayItem> playQueue = new LinkedList<>();
    private AvsPlayItem currentItem;
    /**
     * Index into the remote item's URL list; onError moves it forward before reporting a failure.
     */
    private int urlIndex;
    /**
     * volatile because getState, isPlaying and getDuration read it from the caller's thread.
     */
    private volatile int state = STATE_IDLE;
    /**
     * Wall-clock time when buffering began; onBufferingEnd subtracts it to get the stutter
     * duration.
     */
    private long stutterStart;

    // alerts
    private final Map<String, AvsSetAlertItem> alerts = new LinkedHashMap<>();
    private final Map<String, Runnable> alertTimers = new LinkedHashMap<>();
    private AvsSetAlertItem activeAlert;
    private MediaPlayer alertPlayer;
    /**
     * Position in the active alert's asset play order and the number of whole passes finished.
     */
    private int alertAssetIndex;
    private int alertLoops;

    // volume
    private volatile int volume;
    private volatile boolean muted;

    // comms and activity
    private volatile boolean commsMode;
    /**
     * Last-activity times per channel for idle(): 0 means the channel is busy now, any other value
     * is when it went idle.
     */
    private long lastDialog, lastContent, lastAlert, lastComms;

    /**
     * Field initializers run before this body, so contentListener and dialogListener already exist
     * when they are registered below.
     */
    LPAVSPlayer(Context context, LPAVSManager manager) {
        this.context = context;
        this.manager = manager;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is kept as a percentage of the music stream: a stream at 7 of a maximum 15 gives
        // 700 / 15 = 46. A maximum of 0 gives 0 rather than a division by zero.
        volume = max == 0 ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
        content = LPPlayerManager.getInstance(context);
        content.setListener(contentListener);
        // Idle times start counting from construction.
        lastDialog = lastContent = lastAlert = lastComms = System.currentTimeMillis();
        manager.registerAVSListener(dialogListener);
    }

    /**
     * The dialog ends when the speech state goes back to idle (after the speech, or after a
     * request that brought none): content paused for it resumes.
     */
    private final AVSListener dialogListener = new AVSListener() {
        @Override
        public void zentaLiaAVSSpeechStateChange(int speechState) {
            // This may be called off the main thread, so the check is posted to see the
            // handler-owned fields.
            if (speechState == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // currentSpeech must be null, so speech that arrived after the request
                        // keeps content paused. The flag is cleared first, so the resume happens
                        // once.
                        if (resumeAfterDialog && currentSpeech == null) {
                            resumeAfterDialog = false;
                            resumeContent();
                        }
                    }
                });
            }
        }
    };

    // ---------------------------------------------------------------- app controls (LPAVSPlayerRN)

    public void play() {
        // The command event goes out and the track also resumes here; resumeContent does nothing
        // unless the state is STATE_PAUSED.
        manager.enqueueEvent(LPAVSEvent.getPlayCommandIssuedEvent(), "", null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                resumeContent();
            }
        });
    }

    public void pause() {
        manager.enqueueEvent(LPAVSEvent.getPauseCommandIssuedEvent(), "", null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                pauseContent();
            }
        });
    }

    /**
     * Only the command event is sent; local playback is left as it is.
     */
    public void next() {
        manager.enqueueEvent(LPAVSEvent.getNextCommandIssuedEvent(), "", null);
    }

    public void previous() {
        manager.enqueueEvent(LPAVSEvent.getPreviousCommandIssuedEvent(), "", null);
    }

    public void setCurrentVolume(int volume) {
        adjustVolume(volume, false);
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public int getDuration() {
        // Duration is reported only while a track is playing or paused, and is 0 in every other
        // state.
        return state == STATE_PLAYING || state == STATE_PAUSED ? (int) content.getDuration() : 0;
    }

    public int getCurrentTime() {
        // Position is read whenever a track is current, whatever its state.
        return currentItem == null ? 0 : (int) content.getCurrentPosition();
    }

    public int getVolume() {
        return volume;
    }

    public int getState() {
        return state;
    }

    // ---------------------------------------------------------------- speaker

    /**
     * A relative change adds value to the volume, an absolute one sets it; either is held to
     * 0..100. The device's music stream follows, and VolumeChanged goes to the voice cloud.
     */
    void adjustVolume(long value, boolean relative) {
        // For example, volume 90 with relative +20 gives 110, held to 100, and an absolute -5
        // gives 0. With a stream maximum of 15, volume 50 sets 50 * 15 / 100 = 7 after integer
        // division.
        long target = relative ? volume + value : value;
        volume = (int) Math.max(0, Math.min(100, target));
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume * max / 100, 0);
        manager.enqueueEvent(LPAVSEvent.getVolumeChangedEvent(volume, muted), "", null);
    }

    void setMuted(boolean muted) {
        // Mute sets only player gain to 0 or 1 and leaves volume unchanged, so the percentage
        // survives the mute and is reported with it.
        this.muted = muted;
        float level = muted ? 0f : 1f;
        content.setVolume(level, level);
        // The speech player is created lazily and may not exist yet. A prompt or speech started
        // later gets no gain change here.
        if (speechPlayer != null) {
            speechPlayer.setVolume(level, level);
        }
        manager.enqueueEvent(LPAVSEvent.getMuteChangedEvent(volume, muted), "", null);
    }

    // ---------------------------------------------------------------- navigation

    void setDestination(DestinationBean destinationBean) {
        // Fans the destination out to each listener registered on the manager, on the caller's
        // thread.
        for (AVSListener listener : manager.getAVSListeners()) {
            listener.lpAVSSetDestinationNotify(destinationBean);
        }
    }

    // ---------------------------------------------------------------- speech

    void enqueueSpeak(final AvsSpeakItem item) {
        // Set at once, so the Recognize request that brought the speech ends in state 3, not 0.
        manager.setSpeechState(3);
        // The queue change runs on the handler. If speech is already playing, its completion
        // callback picks this item up in turn.
        handler.post(new Runnable() {
            @Override
            public void run() {
                speechQueue.add(item);
                if (currentSpeech == null) {
                    playNextSpeech();
                }
            }
        });
    }

    private void playNextSpeech() {
        // An empty poll ends the dialog, and this is the path after the last speech finishes,
        // fails or is skipped.
        currentSpeech = speechQueue.poll();
        if (currentSpeech == null) {
            onDialogEnd();
            return;
        }
        // Only content in STATE_PLAYING is paused and marked to resume; paused or buffering
        // content is left as it is.
        if (state == STATE_PLAYING) {
            pauseContent();
            resumeAfterDialog = true;
        }
        try {
            // The audio is written to a fixed cache file. prepareAsync returns at once, and
            // playback begins in onPrepared.
            File file = writeAudio("speak", currentSpeech.getAudio());
            MediaPlayer player = getSpeechPlayer();
            player.reset();
            player.setDataSource(file.getAbsolutePath());
            player.prepareAsync();
        } catch (Exception e) {
            Logger.error(TAG, "speak failed: " + e);
            // A failing item is skipped by recursion, so each broken entry costs one poll and the
            // queue still drains to onDialogEnd.
            playNextSpeech();
        }
    }

    private MediaPlayer getSpeechPlayer() {
        // Built once on first use, with its three listeners; later calls only return it.
        if (speechPlayer == null) {
            speechPlayer = new MediaPlayer();
            speechPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            speechPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // With no current speech, a prompt is started; otherwise the prepared data is
                    // left unstarted.
                    if (currentSpeech == null) {
                        if (prompting) {
                            mp.start();
                        }
                        return;
                    }
                    mp.start();
                    // 0 marks the dialog channel active for idle() until onDialogEnd stamps it
                    // again.
                    lastDialog = 0;
                    // The context shows this token at offset 0 as PLAYING before SpeechStarted is
                    // queued.
                    ContextPool.getInstance().setSpeechState(currentSpeech.getToken(), 0, "PLAYING");
                    manager.enqueueEvent(LPAVSEvent.getSpeechStartedEvent(currentSpeech.getToken()), "", null);
                    if (manager.getAVSDebugListener() != null) {
                        manager.getAVSDebugListener().playBegin();
                    }
                }
            });
            speechPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Any completion, speech or prompt, releases the prompt flag.
                    prompting = false;
                    if (currentSpeech == null) {
                        return;
                    }
                    // The finish offset is the player's position at completion.
                    ContextPool.getInstance().setSpeechState(currentSpeech.getToken(), mp.getCurrentPosition(), "FINISHED");
                    manager.enqueueEvent(LPAVSEvent.getSpeechFinishedEvent(currentSpeech.getToken()), "", null);
                    playNextSpeech();
                }
            });
            speechPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // onCompletion. The failed speech is skipped without a SpeechFinished event.
                    prompting = false;
                    if (currentSpeech != null) {
                        playNextSpeech();
                    }
                    return true;
                }
            });
        }
        return speechPlayer;
    }

    /**
     * The speech is over: a held call invite goes out first, then an ExpectSpeech opens the mic
     * again; otherwise the dialog ends.
     */
    private void onDialogEnd() {
        // The dialog channel's idle time starts counting here.
        lastDialog = System.currentTimeMillis();
        // The invite goes out before the mic can reopen, so it is sent even when an ExpectSpeech
        // follows.
        if (pendingInvite != null) {
            sendInvite(pendingInvite);
            pendingInvite = null;
        }
        if (pendingExpectSpeech != null) {
            AvsExpectSpeechItem expectSpeech = pendingExpectSpeech;
            pendingExpectSpeech = null;
            // The ExpectSpeech initiator is handed to the speech sender before startRecognize
            // opens the mic.
            manager.getSpeechSendAudio().setInitiator(expectSpeech.getInitiator());
            manager.startRecognize();
            // Returning skips setSpeechState(0), so dialogListener does not resume content while
            // the mic is open.
            return;
        }
        // Speech state 0 is what dialogListener waits for to resume content paused for the dialog.
        manager.setSpeechState(0);
    }

    void setExpectSpeech(final AvsExpectSpeechItem item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingExpectSpeech = item;
                // While speech plays, the item only waits; playNextSpeech reaches onDialogEnd once
                // the queue is empty.
                if (currentSpeech == null) {
                    onDialogEnd();
                }
            }
        });
    }

    /**
     * The microphone opens: speech stops, queued speech is dropped and playing content pauses
     * until the dialog ends.
     */
    public void startAudioRequest() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog channel counts as active from the moment the mic opens.
                lastDialog = 0;
                speechQueue.clear();
                if (currentSpeech != null) {
                    // reset() stops the speech without a completion callback, so no SpeechFinished
                    // is sent for the cut item.
                    currentSpeech = null;
                    speechPlayer.reset();
                }
                if (state == STATE_PLAYING) {
                    pauseContent();
                    resumeAfterDialog = true;
                }
            }
        });
    }

    // ---------------------------------------------------------------- content

    void handlePlayItem(final AvsPlayItem item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // REPLACE_ALL stops the current track and drops the queue, REPLACE_ENQUEUED drops
                // only the queue, and any other behavior appends. Example: one track playing, two
                // queued, then REPLACE_ALL; the queue empties, stopContent sets currentItem to
                // null, and the new item is added and starts at once.
                String behavior = item.getPlayBehavior();
                if ("REPLACE_ALL".equalsIgnoreCase(behavior)) {
                    playQueue.clear();
                    stopContent();
                } else if ("REPLACE_ENQUEUED".equalsIgnoreCase(behavior)) {
                    playQueue.clear();
                }
                playQueue.add(item);
                if (currentItem == null) {
                    playNextItem();
                }
            }
        });
    }

    private void playNextItem() {
        // An empty queue stamps the content channel idle; state keeps whatever the last track
        // left.
        currentItem = playQueue.poll();
        if (currentItem == null) {
            lastContent = System.currentTimeMillis();
            return;
        }
        // Each new item starts from its first URL.
        urlIndex = 0;
        prepareCurrent();
    }

    /**
     * Audio carried in the response plays from a file on the MediaPlayer; remote streams play
     * on the stream player, one URL after another until one works.
     */
    private void prepareCurrent() {
        try {
            content.reset();
            if (currentItem instanceof AvsPlayRemoteItem) {
                // Type 0 plays the remote URL as a stream; type 1 plays the response audio from
                // the cache file.
                content.setPlayerType(0);
                content.setDataSource(((AvsPlayRemoteItem) currentItem).getUrls().get(urlIndex));
            } else {
                content.setPlayerType(1);
                content.setDataSource(writeAudio("play", ((AvsPlayAudioItem) currentItem).getAudio()).getAbsolutePath());
            }
            content.prepareAsync();
        } catch (Exception e) {
            // A setup failure takes the same path as a player error, so the next URL is tried or
            // PlaybackFailed is sent.
            contentListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private final LPPlayerListener contentListener = new LPPlayerListener() {
        @Override
        public void onPrepared() {
            // Player callbacks are posted again and dropped if the track was stopped in the
            // meantime.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentItem == null) {
                        return;
                    }
                    // A positive offset resumes the track mid-way; 0 starts it from the beginning.
                    long offset = currentItem.getOffsetInMilliseconds();
                    if (offset > 0) {
                        content.seekTo(offset);
                    } else {
                        content.start();
                    }
                    // Mute is applied again for each prepared track.
                    if (muted) {
                        content.setVolume(0f, 0f);
                    }
                    // PlaybackStarted and PlaybackNearlyFinished are both queued at the start
                    // offset, before the state turns to PLAYING.
                    playerEvent("PlaybackStarted", LPAVSEvent.getPlaybackStartedEvent(currentItem.getToken(), offset), offset);
                    playerEvent("PlaybackNearlyFinished", LPAVSEvent.getPlaybackNearlyFinishedEvent(currentItem.getToken(), offset), offset);
                    setState(STATE_PLAYING);
                    // Reports are timed from the start offset, so a track that starts at 3000 ms
                    // does not repeat reports due before that point.
                    scheduleProgressReports(offset);
                }
            });
        }

        @Override
        public void onError(final int what, final int extra) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentItem == null) {
                        return;
                    }
                    // Example: three URLs, and the first fails. The index moves to 1 and then 2;
                    // at 2, 2 + 1 < 3 is false, so the failure is reported.
                    if (currentItem instanceof AvsPlayRemoteItem && urlIndex + 1 < ((AvsPlayRemoteItem) currentItem).getUrls().size()) {
                        urlIndex++;
                        prepareCurrent();
                        return;
                    }
                    cancelProgressReports();
                    // The failure is reported at the position reached. The reported state is
                    // PLAYING only if the track had started.
                    long offset = offset();
                    playerEvent("PlaybackFailed", LPAVSEvent.getPlaybackFailedEvent(currentItem.getToken(), offset,
                            state == STATE_PLAYING ? "PLAYING" : "IDLE", "MEDIA_ERROR_UNKNOWN", "error " + what + "/" + extra), offset);
                    setState(STATE_STOPPED);
                    // A failed track does not stop the queue; the next item is prepared.
                    playNextItem();
                }
            });
        }

        @Override
        public void onCompletion() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentItem == null) {
                        return;
                    }
                    cancelProgressReports();
                    // A finished track is reported at its full duration.
                    long offset = content.getDuration();
                    playerEvent("PlaybackFinished", LPAVSEvent.getPlaybackFinishedEvent(currentItem.getToken(), offset), offset);
                    setState(STATE_FINISHED);
                    playNextItem();
                }
            });
        }

        @Override
        public void onBufferingStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentItem == null) {
                        return;
                    }
                    // The start time is kept so that onBufferingEnd can report how long the
                    // stutter lasted.
                    stutterStart = System.currentTimeMillis();
                    playerEvent("PlaybackStutterStarted", LPAVSEvent.getPlaybackStutterStartedEvent(currentItem.getToken(), offset()), offset());
                    setState(STATE_BUFFER_UNDERRUN);
                }
            });
        }

        @Override
        public void onBufferingEnd() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentItem == null) {
                        return;
                    }
                    // Stutter duration is the wall-clock time since onBufferingStart.
                    playerEvent("PlaybackStutterFinished", LPAVSEvent.getPlaybackStutterFinishedEvent(currentItem.getToken(), offset(),
                            System.currentTimeMillis() - stutterStart), offset());
                    setState(STATE_PLAYING);
                }
            });
        }
    };

    /**
     * Posted once per start or resume, and fires ProgressReportDelayElapsed when playback passes
     * the delay.
     */
    private final Runnable delayReport = new Runnable() {
        @Override
        public void run() {
            playerEvent("ProgressReportDelayElapsed", LPAVSEvent.getProgressReportDelayElapsedEvent(currentItem.getToken(), offset()), offset());
        }
    };

    /**
     * Posts itself again every interval until cancelProgressReports removes it.
     */
    private final Runnable intervalReport = new Runnable() {
        @Override
        public void run() {
            playerEvent("ProgressReportIntervalElapsed", LPAVSEvent.getProgressReportIntervalElapsedEvent(currentItem.getToken(), offset()), offset());
            handler.postDelayed(this, currentItem.getProgressReportIntervalInMilliseconds());
        }
    };

    /**
     * Progress reports count from the track's start: the delay report fires once when playback
     * passes the delay, the interval report at every multiple of the interval after the offset.
     */
    private void scheduleProgressReports(long position) {
        // Pending reports are removed first, so a resume never leaves two copies posted.
        cancelProgressReports();
        long delay = currentItem.getProgressReportDelayInMilliseconds();
        long interval = currentItem.getProgressReportIntervalInMilliseconds();
        // For example, with delay 5000, interval 10000 and a start at 3000, the delay report fires
        // in 2000 ms. The interval report fires in 10000 - 3000 = 7000 ms, which is position
        // 10000. A resume at 23000 skips the delay report and posts the interval report in 10000 -
        // 23000 % 10000 = 7000 ms, which is position 30000.
        if (delay > 0 && delay > position) {
            handler.postDelayed(delayReport, delay - position);
        }
        if (interval > 0) {
            handler.postDelayed(intervalReport, interval - position % interval);
        }
    }

    private void cancelProgressReports() {
        handler.removeCallbacks(delayReport);
        handler.removeCallbacks(intervalReport);
    }

    private long offset() {
        return content.getCurrentPosition();
    }

    private void pauseContent() {
        // Only PLAYING moves to PAUSED; a stuttering, stopped or finished track is left alone.
        if (currentItem == null || state != STATE_PLAYING) {
            return;
        }
        content.pause();
        cancelProgressReports();
        playerEvent("PlaybackPaused", LPAVSEvent.getPlaybackPausedEvent(currentItem.getToken(), offset()), offset());
        setState(STATE_PAUSED);
    }

    private void resumeContent() {
        // Only PAUSED moves back to PLAYING.
        if (currentItem == null || state != STATE_PAUSED) {
            return;
        }
        content.start();
        playerEvent("PlaybackResumed", LPAVSEvent.getPlaybackResumedEvent(currentItem.getToken(), offset()), offset());
        setState(STATE_PLAYING);
        // Progress reports are rescheduled from the resume position.
        scheduleProgressReports(offset());
    }

    /**
     * The current track stops (PlaybackStopped); the queue is kept.
     */
    private void stopContent() {
        if (currentItem == null) {
            return;
        }
        cancelProgressReports();
        // The position is read before stop and reset clear it.
        long offset = offset();
        content.stop();
        content.reset();
        playerEvent("PlaybackStopped", LPAVSEvent.getPlaybackStoppedEvent(currentItem.getToken(), offset), offset);
        // currentItem is cleared after the event, because playerEvent reads its token. The queue
        // is not advanced, so nothing new starts until another Play directive or a queue change.
        currentItem = null;
        // A stopped track must not be resumed when the dialog ends.
        resumeAfterDialog = false;
        lastContent = System.currentTimeMillis();
        setState(STATE_STOPPED);
        if (manager.getAVSDebugListener() != null) {
            manager.getAVSDebugListener().playbackStoped();
        }
    }

    /**
     * Unlike the app's pause(), stopPlayback and pausePlayback send no command event, only the
     * Playback event from the step itself.
     */
    void stopPlayback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopContent();
            }
        });
    }

    void pausePlayback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pauseContent();
            }
        });
    }

    /**
     * CLEAR_ALL empties the queue and stops the current track; CLEAR_ENQUEUED empties the queue
     * only.
     */
    void handleClearQueue(final String clearBehavior) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The queue is emptied for either behavior. Because stopContent does not advance
                // the queue, nothing starts afterwards.
                playQueue.clear();
                if ("CLEAR_ALL".equalsIgnoreCase(clearBehavior)) {
                    stopContent();
                }
            }
        });
    }

    private void playerEvent(String name, String event, long offset) {
        EventQueueEntity entity = new EventQueueEntity(event, name);
        // Needs currentItem to be non-null, because its token tags both the event and the context.
        entity.setToken(currentItem.getToken());
        entity.setOffset(offset);
        // The activity comes from the current state unless the event name fixes it. For example,
        // PlaybackFailed gives STOPPED, while PlaybackResumed, read before setState, gives PAUSED.
        String activity = state == STATE_PAUSED ? "PAUSED" : "PLAYING";
        if ("PlaybackStopped".equals(name) || "PlaybackFailed".equals(name)) {
            activity = "STOPPED";
        } else if ("PlaybackFinished".equals(name)) {
            activity = "FINISHED";
        } else if ("PlaybackPaused".equals(name)) {
            activity = "PAUSED";
        } else if ("PlaybackStutterStarted".equals(name)) {
            activity = "BUFFER_UNDERRUN";
        }
        ContextPool.getInstance().setPlaybackState(currentItem.getToken(), offset, activity);
        manager.enqueueEvent(entity, "", null);
    }

    private void setState(int state) {
        this.state = state;
        if (state == STATE_PLAYING) {
            // lastContent is 0 while playing. Leaving PLAYING stamps the time once, and later
            // non-playing states keep that first stamp, so PAUSED then STOPPED counts idle time
            // from the pause.
            lastContent = 0;
        } else if (lastContent == 0) {
            lastContent = System.currentTimeMillis();
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PLAYER_STATE_ACTION).putExtra(PLAYER_STATE, state));
    }

    private File writeAudio(String prefix, byte[] audio) throws IOException {
        // One file a kind: the next one is written only after the player let go of the last.
        File file = new File(context.getCacheDir(), prefix + ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(audio);
        } finally {
            out.close();
        }
        return file;
    }

    // ---------------------------------------------------------------- indicators

    void addIndicator(final AvsSetIndicator indicator) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The indicator is shown in the context, and it stays visible only if the
                // directive asks for persistence.
                ContextPool.getInstance().setIndicatorState(true, indicator.isPersistVisualIndicator());
                // The sound plays on the alert player, so it cuts off any alert asset there. Its
                // completion also advances an active alert's play order.
                if (indicator.isPlayAudioIndicator() && !TextUtils.isEmpty(indicator.getUrl())) {
                    playSound(getAlertPlayer(), indicator.getUrl());
                }
            }
        });
    }

    void clearIndicators() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both indicator flags are cleared together.
                ContextPool.getInstance().setIndicatorState(false, false);
            }
        });
    }

    // ---------------------------------------------------------------- alerts

    void addAlert(final AvsSetAlertItem item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                long time = parseTime(item.getScheduledTime());
                // An unreadable time sends SetAlertFailed and stores nothing.
                if (time < 0) {
                    manager.enqueueEvent(LPAVSEvent.getSetAlertFailedEvent(item.getToken()), "", null);
                    return;
                }
                // Setting a known token replaces it: the old timer is removed, and the old alert
                // is stopped first if it is ringing.
                removeAlert(item.getToken());
                alerts.put(item.getToken(), item);
                Runnable ring = new Runnable() {
                    @Override
                    public void run() {
                        // The timer entry goes when it fires, but the alert stays in alerts until
                        // it is stopped.
                        alertTimers.remove(item.getToken());
                        startAlert(item);
                    }
                };
                alertTimers.put(item.getToken(), ring);
                // A time already past gives a delay of 0, so the alert rings on the next handler
                // pass.
                handler.postDelayed(ring, Math.max(0, time - System.currentTimeMillis()));
                updateAlertsState();
                manager.enqueueEvent(LPAVSEvent.getSetAlertSucceededEvent(item.getToken()), "", null);
            }
        });
    }

    void cancelAlert(final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An unknown token sends DeleteAlertFailed, and the state is left untouched.
                if (!alerts.containsKey(token)) {
                    manager.enqueueEvent(LPAVSEvent.getDeleteAlertFailedEvent(token), "", null);
                    return;
                }
                removeAlert(token);
                updateAlertsState();
                manager.enqueueEvent(LPAVSEvent.getDeleteAlertSucceededEvent(token), "", null);
            }
        });
    }

    private void removeAlert(String token) {
        // A timer that has already fired is no longer in alertTimers, so there is nothing to
        // remove for it.
        Runnable timer = alertTimers.remove(token);
        if (timer != null) {
            handler.removeCallbacks(timer);
        }
        alerts.remove(token);
        // Deleting the ringing alert also stops its sound and sends AlertStopped.
        if (activeAlert != null && token.equals(activeAlert.getToken())) {
            stopAlert();
        }
    }

    private void startAlert(AvsSetAlertItem item) {
        // A new alert replaces a ringing one; AlertStopped for the old token is queued before
        // AlertStarted for the new one.
        if (activeAlert != null) {
            stopAlert();
        }
        activeAlert = item;
        alertAssetIndex = 0;
        alertLoops = 0;
        // 0 marks the alert channel active for idle().
        lastAlert = 0;
        updateAlertsState();
        manager.enqueueEvent(LPAVSEvent.getAlertStartedEvent(item.getToken()), "", null);
        // The timeout limits ringing to ALERT_MAX_RING_MS, which is 3,600,000 ms, even when
        // loopCount is 0.
        handler.postDelayed(alertTimeout, ALERT_MAX_RING_MS);
        playNextAlertAsset();
    }

    private final Runnable alertTimeout = new Runnable() {
        @Override
        public void run() {
            if (activeAlert != null) {
                stopAlert();
            }
        }
    };

    private final Runnable alertLoop = new Runnable() {
        @Override
        public void run() {
            playNextAlertAsset();
        }
    };

    /**
     * The alert's assets play in assetPlayOrder, the whole order loopCount times (with
     * loopPause between loops), or until the alert is deleted or times out when loopCount is 0.
     */
    private void playNextAlertAsset() {
        List<String> order = activeAlert.getAssetPlayOrder();
        // With no play order nothing sounds, and the alert stays active until it is deleted or
        // times out.
        if (order == null || order.isEmpty()) {
            return;
        }
        // Example: order [a, b] with loopCount 2. The first pass plays a and then b; at index 2,
        // loops becomes 1, and the next pass is posted after loopPause. After the second pass,
        // loops becomes 2 and the alert stops.
        if (alertAssetIndex >= order.size()) {
            alertAssetIndex = 0;
            alertLoops++;
            if (activeAlert.getLoopCount() > 0 && alertLoops >= activeAlert.getLoopCount()) {
                stopAlert();
                return;
            }
            handler.postDelayed(alertLoop, activeAlert.getLoopPauseInMilliSeconds());
            return;
        }
        // An id with no matching asset is skipped by recursion, and the index has already moved
        // past it.
        String id = order.get(alertAssetIndex++);
        for (LPAVSDirective.Asset asset : activeAlert.getAssets()) {
            if (id.equals(asset.getAssetId())) {
                playSound(getAlertPlayer(), asset.getUrl());
                return;
            }
        }
        playNextAlertAsset();
    }

    private void stopAlert() {
        // Both pending Runnables are removed before the sound stops, so neither the loop nor the
        // timeout can fire afterwards.
        handler.removeCallbacks(alertTimeout);
        handler.removeCallbacks(alertLoop);
        if (alertPlayer != null) {
            alertPlayer.reset();
        }
        // Requires activeAlert to be non-null. The token is read before the field is cleared.
        String token = activeAlert.getToken();
        // A rung alert is also dropped from the set list in the context.
        alerts.remove(token);
        activeAlert = null;
        lastAlert = System.currentTimeMillis();
        updateAlertsState();
        manager.enqueueEvent(LPAVSEvent.getAlertStoppedEvent(token), "", null);
    }

    void enterAlertBackground() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Backgrounding stops the sound and the loop but keeps activeAlert and its
                // timeout. The alert still counts as active and stops when the timeout fires.
                if (activeAlert != null) {
                    handler.removeCallbacks(alertLoop);
                    if (alertPlayer != null) {
                        alertPlayer.reset();
                    }
                    manager.enqueueEvent(LPAVSEvent.getAlertEnteredBackgroundEvent(activeAlert.getToken()), "", null);
                }
            }
        });
    }

    private void updateAlertsState() {
        // The context gets every alert still set, plus a list holding at most the one that is
        // ringing.
        List<AvsSetAlertItem> active = new ArrayList<>();
        if (activeAlert != null) {
            active.add(activeAlert);
        }
        ContextPool.getInstance().setAlertsState(new ArrayList<>(alerts.values()), active);
    }

    private MediaPlayer getAlertPlayer() {
        if (alertPlayer == null) {
            alertPlayer = new MediaPlayer();
            // Alert sound uses the alarm stream, which is separate from the music stream that
            // adjustVolume sets.
            alertPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            alertPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            alertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After one asset finishes, the next one in the play order starts; sounds with
                    // no active alert end here.
                    if (activeAlert != null) {
                        playNextAlertAsset();
                    }
                }
            });
        }
        return alertPlayer;
    }

    private void playSound(MediaPlayer player, String url) {
        try {
            player.reset();
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            Logger.error(TAG, "sound failed: " + url + " " + e);
        }
    }

    /**
     * ISO 8601 as the voice cloud sends it ("2017-08-07T09:02:58+0000"); -1 when unreadable.
     */
    static long parseTime(String time) {
        // Z reads offsets such as +0000, and XXX reads forms such as +00:00 or Z; the first
        // pattern that parses wins.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                // A null time fails both patterns through the caught NullPointerException, so it
                // also returns -1.
                return new SimpleDateFormat(pattern, Locale.US).parse(time).getTime();
            } catch (ParseException | NullPointerException e) {
                // try the next form
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- prompts

    /**
     * A bundled prompt (raw resource) plays on the speech player.
     */
    void playPrompt(final int rawRes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawRes);
                    MediaPlayer player = getSpeechPlayer();
                    // The shared speech player is reset, so a prompt cuts off any speech playing
                    // there.
                    player.reset();
                    prompting = true;
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor is closed right after setDataSource, which the MediaPlayer
                    // API allows once that call returns.
                    afd.close();
                    player.prepareAsync();
                } catch (Exception e) {
                    Logger.error(TAG, "prompt failed: " + e);
                }
            }
        });
    }

    // ---------------------------------------------------------------- comms and focus

    void setCommsMode(boolean commsMode) {
        // A volatile flag, so a write on one thread is seen by reads on another.
        this.commsMode = commsMode;
    }

    boolean isCommsMode() {
        return commsMode;
    }

    /**
     * An Invite waits until speech ends, then goes to the calls library.
     */
    void setCommsDirective(final CommsDirective directive) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSpeech == null) {
                    // With no speech playing, the invite goes out at once. Otherwise it replaces
                    // any invite already held.
                    sendInvite(directive);
                } else {
                    pendingInvite = directive;
                }
            }
        });
    }

    private void sendInvite(CommsDirective invite) {
        // The directive's header name and its payload as JSON go to the native calls library.
        LPAVSCommsJNI.get().handleCommsDirective(invite.getHeader().getName(), GsonCore.toJson(invite.getPayload()));
    }

    void updateSpeakerphone() {
        // The speakerphone is on unless a Bluetooth SCO link carries the call audio.
        audioManager.setSpeakerphoneOn(!audioManager.isBluetoothScoOn());
    }

    void setMediaPosition(long time) {
        // The value is stored as it is in lastComms, which idle() reads as a time in ms, with 0
        // meaning active.
        lastComms = time;
    }

    void requestAudioFocus() {
        // 0 marks the comms channel active. Focus is a transient gain on the voice-call stream
        // with no change listener.
        lastComms = 0;
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    void abandonFocusIfIdle() {
        // Focus is given up only when no track is playing, no speech is current and no alert is
        // ringing.
        if (state != STATE_PLAYING && currentSpeech == null && activeAlert == null) {
            audioManager.abandonAudioFocus(null);
        }
    }

    // ---------------------------------------------------------------- context

    /**
     * Refreshes the context sent with events: volume, content offset and the idle time of each
     * audio channel (0 while the channel is active).
     */
    public void updateState() {
        long now = System.currentTimeMillis();
        // The offset is 0 when there is no current track.
        ContextPool.getInstance().updateStates(manager, volume, currentItem == null ? 0 : offset(),
                idle(now, lastAlert), idle(now, lastComms), idle(now, lastContent), idle(now, lastDialog));
    }

    private static long idle(long now, long last) {
        // A last value of 0 means active and gives 0. Otherwise the result is elapsed ms: now
        // 10000 with last 4000 gives 6000.
        return last == 0 ? 0 : now - last;
    }

    /**
     * Sign-out: speech, content and alerts stop, queues and alerts are dropped and the context
     * goes back to its start.
     */
    void reset() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Queued and held work is dropped before the current speech stops, so nothing
                // chains on from it.
                speechQueue.clear();
                pendingExpectSpeech = null;
                pendingInvite = null;
                if (currentSpeech != null) {
                    currentSpeech = null;
                    speechPlayer.reset();
                }
                playQueue.clear();
                // stopContent queues PlaybackStopped only if a track is current.
                stopContent();
                // Keys are copied, because removeAlert changes alerts while the loop runs. A
                // ringing alert also sends AlertStopped.
                for (String token : new ArrayList<>(alerts.keySet())) {
                    removeAlert(token);
                }
                // ContextPool is reset last, after the stops above have written their final states
                // to it.
                ContextPool.getInstance().resetAll();
            }
        });
    }
}
