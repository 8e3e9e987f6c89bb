/*
 * Connects a native communications engine to the app's call audio and call-state reporting. Once
 * initialize registers this object as the engine's listener, server directives enter through
 * handleDirective, which adjusts ringtone settings and player mode before passing the header name
 * and JSON payload to the engine. The engine calls back into onStateUpdated, onSendEvent and
 * onNativeCallDial. onStateUpdated stores the SIP user-agent state in sipState, maps transitions
 * to a numeric call state reported through the manager, plays cue tones on one lazily created
 * MediaPlayer, and posts call-type callbacks to the main thread. The completion listener replays
 * the outbound ringtone while sipState stays outbound local ringing.
 */
package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.comms.LPAVSCallTypeStateListener;
import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.comms.LPAVSCommsListener;
import com.zentalia.comms.SipUserAgentStateInfo;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.speechutils.LocalAudioRecorder;
import com.zentalia.lpvr.lpvrbean.CallEntity;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.sensory.TrulyHandsfreeSDK.a_2;

import java.io.IOException;

public class LPAVSCommsManager implements LPAVSCommsListener {

    /**
     * Used only by dialNumber to require a ready SIM; dialNumber also tolerates it being null.
     */
    private final TelephonyManager telephonyManager;

    /**
     * No engine callbacks reach this object until initialize has registered it as the listener.
     */
    LPAVSCommsManager(Context context, LPAVSManager avsManager, LPAVSPlayer avsPlayer) {
        this.context = context;
        this.avsManager = avsManager;
        this.avsPlayer = avsPlayer;

        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The asset reader resolves a path for the CA bundle, which is passed to the engine with
     * certPath. An IOException is only printed, and then neither initComms nor the listener
     * registration runs.
     */
    void initialize(String certPath) {
        try {
            a_2 assetReader = new a_2(context, "");
            String caCertificatesPath = assetReader.a("ca-certificates.crt");
            LPAVSCommsJNI.get().initComms(caCertificatesPath, certPath, "iot-endpoint.example");
            LPAVSCommsJNI.get().setLPAVSCommsListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True for the states numbered 3 to 8, that is a call being set up, ringing or connected.
     * STOPPING, IDLE, UNREGISTERED and INVALID all count as inactive.
     */
    boolean isCallActive() {
        return (sipState == SipUserAgentState.ACTIVE ||
                sipState == SipUserAgentState.INBOUND_RINGING ||
                sipState == SipUserAgentState.INVITED ||
                sipState == SipUserAgentState.TRYING ||
                sipState == SipUserAgentState.OUTBOUND_LOCAL_RINGING ||
                sipState == SipUserAgentState.OUTBOUND_PROVIDER_RINGING);
    }

    //外部监听器
    private LPAVSCallTypeStateListener callTypeListener;

    /**
     * Callbacks are posted to the main looper by onStateUpdated. They are skipped while this is
     * null.
     */
    public void setLPAVSCallTypeStateListener(LPAVSCallTypeStateListener listener) {
        this.callTypeListener = listener;
    }


    /**
     * These controls change no local field; sipState and callState move only when onStateUpdated
     * reports the resulting transition.
     */
    public void acceptCall() {
        LPAVSCommsJNI.get().acceptCommsCall();
    }

    public void stopCall() {
        LPAVSCommsJNI.get().stopCommsCall();
    }

    public void muteOther() {
        LPAVSCommsJNI.get().commsMuteOther();
    }

    public void unmuteOther() {
        LPAVSCommsJNI.get().commsUnmuteOther();
    }

    public void muteSelf() {
        LPAVSCommsJNI.get().commsMuteSelf();
    }

    public void unmuteSelf() {
        LPAVSCommsJNI.get().commsUnmuteSelf();
    }

    /**
     * Deduplicates reports, so the manager's sendCommsState runs only on a real change. For
     * example, TRYING after IDLE sets 1, and the following OUTBOUND_LOCAL_RINGING also sets 1,
     * which reports nothing. The values used are 0 (idle, ended, invited), 1 (outbound setup), 2
     * (inbound ringing), 3 (active) and 4 (stopping an active call).
     */
    private void setCallState(int state) {
        if (this.callState == state) {
            return;
        }
        this.callState = state;
        avsManager.sendCommsState();
    }

    int getCallState() {
        return callState;
    }

    /**
     * Silencing through volume keeps the player running, so unmuteRingtone can bring it back at
     * full volume. Both create the player if none exists yet.
     */
    void muteRingtoneIfActive() {
        if (isCallActive()) getMediaPlayer().setVolume(0, 0);
    }

    void unmuteRingtone() {
        getMediaPlayer().setVolume(1, 1);
    }

    /**
     * Synchronized so concurrent directives cannot interleave changes to the ringtone fields and
     * the player. Only Invite returns early; every other name, including unknown ones and a Ring
     * with an empty URL, is still forwarded at the end. The header is assumed non-null.
     */
    synchronized void handleDirective(final CommsDirective directive) {
        if (directive == null) {
            return;
        }

        if ("Invite".equalsIgnoreCase(directive.getHeader().getName())) {
            // Clearing the flag stops a custom ringtone from an earlier SetRingTone from carrying
            // over to this call. Comms mode is set only when the deprecated state is present, and
            // is true when its call provider equals "Bell" ignoring case.
            useCustomRingtone = false;

            if (directive.getPayload() != null && directive.getPayload().getDeprecated() != null &&
                    directive.getPayload().getDeprecated().getState() != null) {
                avsPlayer.setCommsMode("Bell".equalsIgnoreCase(directive.getPayload().getDeprecated().getState().getCallProvider()));
            }

            // Invite goes to the player and is not forwarded to the engine here.
            avsPlayer.setCommsDirective(directive);
            return;
        } else if ("Ring".equalsIgnoreCase(directive.getHeader().getName()) && !TextUtils.isEmpty(directive.getPayload().getRingToneUrl())) {
            // The payload is assumed non-null on this branch; with an empty URL no tone plays, but
            // the directive is still forwarded.
            playTone(directive.getPayload().getRingToneUrl());
        } else if ("Accept".equalsIgnoreCase(directive.getHeader().getName())) {
            // Accept stops any ringtone and starts SCO routing before the engine is told.
            getMediaPlayer().stop();
            avsManager.getLocalAudioRecorder().startSco(null);
        } else if ("SetRingTone".equalsIgnoreCase(directive.getHeader().getName())) {
            useCustomRingtone = true;
            // Only stored here; playTone reads it the next time OutboundRingtone plays.
            customRingtoneUrl = directive.getPayload().getRingToneUrl();
        }

        LPAVSCommsJNI.get().handleCommsDirective(directive.getHeader().getName(), GsonCore.toJson(directive.getPayload()));
    }

    private void playTone(String tone) {
        // Other playback is paused and the shared player is stopped and reset, because
        // setDataSource is accepted only on a reset player. Five tone names map to bundled raw
        // sounds, and OutboundRingtone uses the custom URL when one is set. Any other string is
        // given to the player as a path or URL. prepare() is synchronous, so a remote source
        // blocks the caller. Exceptions are only logged.
        avsPlayer.pausePlayback();
        avsPlayer.enterAlertBackground();
        getMediaPlayer().stop();
        getMediaPlayer().reset();
        Logger.info("LPAVSCommsManager", "playComms = " + tone);

        avsPlayer.updateSpeakerphone();

        AssetFileDescriptor afd = null;
        try {
            if ("CallConnected".equalsIgnoreCase(tone)) {
                afd = context.getResources().openRawResourceFd(R.raw.system_comm_call_connected);
            } else if ("CallDisconnected".equalsIgnoreCase(tone)) {
                afd = context.getResources().openRawResourceFd(R.raw.system_comm_call_disconnected);
            } else if ("CallIncomingRingtoneIntro".equalsIgnoreCase(tone)) {
                afd = context.getResources().openRawResourceFd(R.raw.system_comm_call_incoming_ringtone_intro);
            } else if ("DropInConnected".equalsIgnoreCase(tone)) {
                afd = context.getResources().openRawResourceFd(R.raw.system_comm_drop_in_connected);
            } else if ("OutboundRingtone".equalsIgnoreCase(tone)) {
                if (useCustomRingtone) {
                    getMediaPlayer().setDataSource(customRingtoneUrl);
                } else {
                    afd = context.getResources().openRawResourceFd(R.raw.system_comm_outbound_ringtone);
                }
            } else {
                getMediaPlayer().setDataSource(tone);
            }

            // Raw resources arrive as a descriptor plus offset and length, which is closed right
            // after handing it over. The URL branches leave afd null and skip this.
            if (afd != null) {
                getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            }

            // The prepared listener requests audio focus before playback starts.
            getMediaPlayer().prepare();
            getMediaPlayer().start();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("LPAVSCommsManager", "playContenterror === " + e.toString());
        }
    }

    /**
     * A single player is shared by all tones. Its wake mode keeps the CPU running during playback,
     * and it plays on the voice-call stream. The listeners are attached only once, at creation.
     */
    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnErrorListener(errorListener);
        }
        return mediaPlayer;
    }

    @Override
    public void onSendEvent(String namespace, String name, String payload) {
        if (avsManager == null) {
            return;
        }
        final String messageID = AvsUtil.getUuid();
        String event = "{\"event\":{" +
                "\"header\":{" +
                "\"messageId\":\"" +
                messageID + "\"," +
                "\"name\":\"" +
                name + "\"," +
                "\"namespace\":\"" +
                namespace + "\"}," +
                "\"payload\":" +
                payload +
                "}}";

        avsManager.enqueueEvent(new EventQueueEntity(event, name), "", null);
    }

    @Override
    public void onAcquireCommunicationsChannelFocus(int i) {

    }

    @Override
    public void onReleaseCommunicationsChannelFocus(int i) {

    }

    @Override
    public void onStateUpdated(final SipUserAgentStateInfo stateInfo) {
        if (stateInfo == null) {
            return;
        }

        switch (stateInfo.currentSipUserAgentState) {
            case SipUserAgentState.INVALID:
                sipState = SipUserAgentState.INVALID;
                break;

            case SipUserAgentState.UNREGISTERED:
                sipState = SipUserAgentState.UNREGISTERED;
                break;

            case SipUserAgentState.IDLE:
                sipState = SipUserAgentState.IDLE;
                Logger.info("LPAVSCommsManager", "comms idle...");
                // Reset on idle: the call state goes to 0, a media position is stamped, and comms
                // mode is turned off. The cleanup runs 500 ms later on the main thread, so a tone
                // started at STOPPING plays that much longer before stop() cuts it.
                setCallState(0);
                avsPlayer.setMediaPosition(System.currentTimeMillis());
                avsPlayer.setCommsMode(false);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        avsManager.getLocalAudioRecorder().stopSco(null);
                        getMediaPlayer().stop();
                        avsPlayer.abandonFocusIfIdle();
                    }
                }, 500);

                // The none-type callback fires only when callType is 1.
                if (callTypeListener != null && stateInfo.callType == 1) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callTypeListener.onLPAVSCallTypeNone();
                        }
                    });
                }
                break;

            case SipUserAgentState.TRYING:
                sipState = SipUserAgentState.TRYING;
                final int previousToTrying = stateInfo.previousSipUserAgentState;

                // Only a TRYING that comes from IDLE changes the call state; from any other state,
                // only sipState is updated.
                switch (previousToTrying) {
                    case SipUserAgentState.IDLE:
                        setCallState(1);
                        break;
                }
                break;

            case SipUserAgentState.OUTBOUND_LOCAL_RINGING:
                sipState = SipUserAgentState.OUTBOUND_LOCAL_RINGING;
                final int previousToOutboundLocal = stateInfo.previousSipUserAgentState;

                switch (previousToOutboundLocal) {
                    case SipUserAgentState.TRYING:
                        setCallState(1);
                        // Starts the ringtone that the completion listener loops while sipState
                        // stays in this state. The listener callback is skipped in comms mode.
                        playTone("OutboundRingtone");
                        if (callTypeListener != null && !avsPlayer.isCommsMode()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callTypeListener.onLPAVSCallTypeOutbounding(new CallEntity(stateInfo.displayName));
                                }
                            });
                        }
                        break;
                }
                break;

            case SipUserAgentState.OUTBOUND_PROVIDER_RINGING:
                sipState = SipUserAgentState.OUTBOUND_PROVIDER_RINGING;
                final int previousToOutboundProvider = stateInfo.previousSipUserAgentState;

                // No local tone plays for provider ringing.
                switch (previousToOutboundProvider) {
                    case SipUserAgentState.TRYING:
                        setCallState(1);
                        break;
                }
                break;

            case SipUserAgentState.ACTIVE:
                // sipState is already ACTIVE before playTone runs, so the completion listener no
                // longer replays the outbound ringtone that this tone replaces. The tone depends
                // on the previous state: CallConnected after TRYING, local ringing or inbound
                // ringing, DropInConnected after INVITED, and nothing after provider ringing.
                sipState = SipUserAgentState.ACTIVE;
                setCallState(3);
                avsManager.notifyMuteState();
                final int previousToActive = stateInfo.previousSipUserAgentState;

                if (previousToActive == SipUserAgentState.TRYING) {
                    playTone("CallConnected");
                } else if (previousToActive == SipUserAgentState.OUTBOUND_LOCAL_RINGING) {
                    playTone("CallConnected");
                } else if (previousToActive == SipUserAgentState.OUTBOUND_PROVIDER_RINGING) {
                } else if (previousToActive == SipUserAgentState.INVITED) {
                    playTone("DropInConnected");
                } else if (previousToActive == SipUserAgentState.INBOUND_RINGING) {
                    playTone("CallConnected");
                }

                if (callTypeListener != null && !avsPlayer.isCommsMode()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callTypeListener.onLPAVSCallTypeActive(new CallEntity(stateInfo.displayName));
                        }
                    });
                }
                break;

            case SipUserAgentState.INVITED:
                sipState = SipUserAgentState.INVITED;
                final int previousToInvited = stateInfo.previousSipUserAgentState;

                // IDLE has already set 0, so this usually reports nothing.
                switch (previousToInvited) {
                    case SipUserAgentState.IDLE:
                        setCallState(0);
                        break;
                }
                break;

            case SipUserAgentState.INBOUND_RINGING:
                sipState = SipUserAgentState.INBOUND_RINGING;
                final int previousToInboundRinging = stateInfo.previousSipUserAgentState;

                switch (previousToInboundRinging) {
                    case SipUserAgentState.INVITED:
                        setCallState(2);
                        break;
                }
                // Posted whatever the previous state was, unless comms mode is on.
                if (callTypeListener != null && !avsPlayer.isCommsMode()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callTypeListener.onLPAVSCallTypeInbounding(new CallEntity(stateInfo.displayName));
                        }
                    });
                }
                break;

            case SipUserAgentState.STOPPING:
                sipState = SipUserAgentState.STOPPING;
                // Each matched case returns at once. Only an active call ends with state 4; the
                // others set 0, and an INVITED call ends without a tone. For example, cancelling
                // during local ringing moves 4 to 9, sets 0 and plays CallDisconnected, which is
                // not looped because sipState is now STOPPING. A STOPPING that comes from TRYING
                // changes only sipState.
                final int previousToStopping = stateInfo.previousSipUserAgentState;

                if (previousToStopping == SipUserAgentState.OUTBOUND_LOCAL_RINGING) {
                    setCallState(0);
                    playTone("CallDisconnected");
                    return;
                }

                if (previousToStopping == SipUserAgentState.OUTBOUND_PROVIDER_RINGING) {
                    setCallState(0);
                    playTone("CallDisconnected");
                    return;
                }

                if (previousToStopping == SipUserAgentState.ACTIVE) {
                    setCallState(4);
                    playTone("CallDisconnected");
                    return;
                }

                if (previousToStopping == SipUserAgentState.INVITED) {
                    setCallState(0);
                    return;
                }

                if (previousToStopping == SipUserAgentState.INBOUND_RINGING) {
                    setCallState(0);
                    playTone("CallDisconnected");
                    return;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onNativeCallDial(final String number) {
        dialNumber(number);
    }

    /**
     * Dialing requires the CALL_PHONE permission, a telephony service and a ready SIM.
     * FLAG_ACTIVITY_NEW_TASK is needed because the call is started from a Context that may not be
     * an Activity. Otherwise a toast is shown, and 2 s later the engine is told that the native
     * call terminated.
     */
    private void dialNumber(String number) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            Logger.info("LPAVSCommsManager", "start call number = " + number);
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Logger.error("LPAVSCommsManager", "No call permission...");
            AvsUtil.showLongToast(context, "please check yout sim card...");
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LPAVSCommsJNI.get().notifyCommsNativeCallTerminated();
                }
            }, 2000);
        }
    }

    @Override
    public void onLogWrite(int i, String s) {

    }

    /**
     * Set by SetRingTone, cleared by Invite, and read by playTone only for OutboundRingtone.
     */
    private boolean useCustomRingtone;
    private String customRingtoneUrl;

    /**
     * The last state from onStateUpdated, read by isCallActive and the completion listener.
     */
    private int sipState;

    private final Context context;
    private final LPAVSManager avsManager;
    private final LPAVSPlayer avsPlayer;

    private int callState;

    private MediaPlayer mediaPlayer;

    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            avsPlayer.requestAudioFocus();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Loops the outbound ringtone by replaying it on each completion while the state is
            // still outbound local ringing. It is prepared off the main thread, as a custom
            // ringtone may be a remote source.
            if (sipState == SipUserAgentState.OUTBOUND_LOCAL_RINGING) {
                ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        playTone("OutboundRingtone");
                    }
                });
            }
        }
    };

    /**
     * Returning true marks the error as handled, so the player does not go on to call the
     * completion listener, and the ringtone loop does not restart after a failed source.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            return true;
        }
    };

    /**
     * These values must equal the integers the engine puts in SipUserAgentStateInfo, because
     * onStateUpdated switches on them directly.
     */
    public class SipUserAgentState {
        public static final int INVALID = 0;
        public static final int UNREGISTERED = 1;
        public static final int IDLE = 2;
        public static final int TRYING = 3;
        public static final int OUTBOUND_LOCAL_RINGING = 4;
        public static final int OUTBOUND_PROVIDER_RINGING = 5;
        public static final int ACTIVE = 6;
        public static final int INVITED = 7;
        public static final int INBOUND_RINGING = 8;
        public static final int STOPPING = 9;
    }

    public class CommsLedState {
    }
}
