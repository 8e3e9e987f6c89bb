package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.gson.JsonParser;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.app.SdkConstants;
import com.zentalia.lpvr.avslib.connection.GenericSendEvent;
import com.zentalia.lpvr.avslib.connection.SpeechSendAudio;
import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.avslib.speechutils.DeviceRecorder;
import com.zentalia.lpvr.avslib.speechutils.LocalAudioRecorder;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSCertLogListener;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.LocationUtil;
import com.zentalia.lpvr.utils.NetworkUtils;
import com.zentalia.lpvr.utils.VolumeWaveUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The voice library's entry point: it owns the account, the player, the downchannel service, the
 * event queue, speech capture, do-not-disturb, calls and the voice speaker's Bluetooth manager.
 */
public class LPAVSManager {

    private static final String TAG = "LPAVSManager";
    private static final String DEFAULT_ENDPOINT = "https://avs-alexa-na.amazon.com";
    private static final String[] LOCALES = {"en-US", "en-CA", "en-GB", "en-IN", "de-DE", "ja-JP", "fr-FR", "es-MX", "es-ES", "en-AU"};
    // 10 s of 16 kHz 16-bit mono audio
    private static final int MAX_RECORD_BYTES = 10 * 32000;
    private static final long END_OF_SPEECH_SILENCE_MS = 1000;
    private static final long INACTIVITY_REPORT_MS = 60 * 60 * 1000L;

    private static volatile LPAVSManager instance;

    private final Context context;
    private final LPAlexaAccount account;
    private final LPAVSPlayer player;
    private final LPAVSDoNotDisturbManager doNotDisturbManager;
    private final LPAVSCommsManager commsManager;
    private final LocationUtil locationUtil = new LocationUtil();
    private final DeviceRecorder deviceRecorder;
    private final GenericSendEvent sendEvent;
    private final SpeechSendAudio speechSendAudio;
    private final ExecutorService eventThread = Executors.newSingleThreadExecutor();
    private final ExecutorService speechThread = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AVSListener> avsListeners = new CopyOnWriteArrayList<>();

    private LocalAudioRecorder localAudioRecorder;
    private LPAVSBTManager btManager;
    private int btManagerProtocolType;
    private ZentaLiaAVSConnectionService service;
    private boolean serviceBound;
    private boolean downchannelOpened;
    private AVSDebugListener debugListener;
    private AVSCertLogListener certLogListener;

    private List<LPDeviceConfiguration> deviceConfigurations;
    private String clientid;
    private int protocolType;
    private boolean switchDebug;
    private boolean loggedOut;
    private String profile = "NEAR_FIELD";
    private String endpoint = DEFAULT_ENDPOINT;
    private LPAVSRenderPlayerInfo pendingMessage;
    private LPAVSRenderPlayerInfo pendingFallbackMessage;

    private volatile int speechState;
    private volatile String dialogRequestId;
    private volatile DataRequestBody requestBody;
    private volatile int recordedBytes;
    private volatile boolean fromDevice;
    private int decodePacketSize;
    private long lastUserActivity = System.currentTimeMillis();

    private LPAVSManager(Context context) {
        this.context = context;
        account = new LPAlexaAccount(context);
        // AndroidSystemHandler reads the player in its constructor, so the player comes first. The
        // event and speech threads each parse their answers with a handler of their own.
        player = new LPAVSPlayer(context, this);
        sendEvent = new GenericSendEvent(this, new AndroidSystemHandler(this));
        speechSendAudio = new SpeechSendAudio(this, new AndroidSystemHandler(this));
        deviceRecorder = new DeviceRecorder(context);
        doNotDisturbManager = new LPAVSDoNotDisturbManager(context, this);
        commsManager = new LPAVSCommsManager(context, this, player);
        if (SdkConstants.AVS_COMMS) {
            commsManager.initialize(context.getFilesDir().getAbsolutePath());
        }
        mainHandler.postDelayed(inactivityReport, INACTIVITY_REPORT_MS);
    }

    /**
     * Only the first call's context is kept (as its application context); the Bluetooth manager
     * is built later by getBtManager, because its constructor calls back here.
     */
    public static LPAVSManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LPAVSManager.class) {
                if (instance == null) {
                    instance = new LPAVSManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void setLPDeviceConfiguration(List<LPDeviceConfiguration> configurations, String clientid) {
        this.deviceConfigurations = configurations;
        this.clientid = clientid;
    }

    public List<LPDeviceConfiguration> getLPDeviceConfiguration() {
        return deviceConfigurations;
    }

    public String getClientid() {
        return clientid;
    }

    /**
     * 0/1 BLE voice speaker, 2 classic Bluetooth headset, 3 SPP voice speaker, 4 phone only. A
     * Bluetooth manager built for another type is released; getBtManager builds the new one.
     */
    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
        if (btManager != null && btManagerProtocolType != protocolType) {
            btManager.unRegisterListener(deviceListener);
            btManager.releaseBtmanager();
            btManager = null;
        }
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setSwitchDebug(boolean switchDebug) {
        this.switchDebug = switchDebug;
    }

    public boolean isSwitchDebug() {
        return switchDebug;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Given by a validated device. A stored sign-in is checked at once, which opens the
     * downchannel when the tokens are valid.
     */
    public void setAlexaProfile(AlexaProfile alexaProfile) {
        account.setAlexaProfile(alexaProfile);
        eventThread.execute(new Runnable() {
            @Override
            public void run() {
                account.checkLoginState(false);
            }
        });
    }

    public void setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }

    public LPAlexaAccount getAccount() {
        return account;
    }

    public LPAVSPlayer getPlayer() {
        return player;
    }

    SpeechSendAudio getSpeechSendAudio() {
        return speechSendAudio;
    }

    /**
     * Resets the player in place: the handler, the calls manager and the player module keep it.
     */
    public void resetPlayer() {
        player.reset();
    }

    public LPAVSBTManager getBtManager() {
        if (btManager == null) {
            btManagerProtocolType = protocolType;
            btManager = protocolType == 3 ? new SppManager(context) : new BleManager(context);
            btManager.initialize();
            btManager.registerListener(deviceListener);
        }
        return btManager;
    }

    public LocationUtil getLocationUtil() {
        return locationUtil;
    }

    public boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public LocalAudioRecorder getLocalAudioRecorder() {
        if (localAudioRecorder == null) {
            localAudioRecorder = new LocalAudioRecorder(context);
        }
        return localAudioRecorder;
    }

    LPAVSCommsManager getCommsManager() {
        return commsManager;
    }

    LPAVSDoNotDisturbManager getDoNotDisturbHandler() {
        return doNotDisturbManager;
    }

    public void registerAVSListener(AVSListener listener) {
        avsListeners.add(listener);
    }

    public List<AVSListener> getAVSListeners() {
        return avsListeners;
    }

    public void setAVSDebugListener(AVSDebugListener listener) {
        this.debugListener = listener;
    }

    public AVSDebugListener getAVSDebugListener() {
        return debugListener;
    }

    public void setAVSCertLogListener(AVSCertLogListener listener) {
        this.certLogListener = listener;
    }

    public AVSCertLogListener getAVSCertLogListener() {
        return certLogListener;
    }

    /**
     * A listener that throws does not keep the message from the others.
     */
    void notifyMessage(LPAVSMessage message) {
        for (AVSListener listener : avsListeners) {
            try {
                listener.zentaLiaAVSMessageCome(message);
            } catch (Exception e) {
                Logger.error(TAG, "notifyMessage : " + e.toString());
            }
        }
    }

    void setPendingMessage(LPAVSRenderPlayerInfo message) {
        this.pendingMessage = message;
    }

    void setPendingFallbackMessage(LPAVSRenderPlayerInfo message) {
        this.pendingFallbackMessage = message;
    }

    // Events

    public void enqueueEvent(String event, String token, AvsSendEventCallback callback) {
        String headName = new JsonParser().parse(event).getAsJsonObject().getAsJsonObject("event")
                .getAsJsonObject("header").get("name").getAsString();
        enqueueEvent(new EventQueueEntity(event, headName), token, callback);
    }

    /**
     * Events are sent one at a time, in order, on the event thread. The callback hears failure()
     * when nothing was sent (not signed in, or the send gave no answer), and complete() at the end.
     */
    public void enqueueEvent(final EventQueueEntity entity, final String token, final AvsSendEventCallback callback) {
        if (entity.getToken() == null) {
            entity.setToken(token);
        }
        final boolean[] answered = new boolean[1];
        if (callback != null) {
            entity.setCallback(new AvsSendEventCallback() {
                @Override
                public void success(int code) {
                    answered[0] = true;
                    callback.success(code);
                }

                @Override
                public void failure() {
                    answered[0] = true;
                    callback.failure();
                }

                @Override
                public void complete() {
                }
            });
        }
        eventThread.execute(new Runnable() {
            @Override
            public void run() {
                if (account.checkLoginState(false)) {
                    while (sendEvent.sendEvent(getEventsUrl(), account.getAccessToken(), entity)) {
                        Logger.debug(TAG, "resend " + entity.getHeadName());
                    }
                }
                if (callback != null) {
                    if (!answered[0]) {
                        callback.failure();
                    }
                    callback.complete();
                }
            }
        });
    }

    // Voice endpoint and downchannel

    void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    String getDirectivesUrl() {
        return NetworkUtils.serverUrl(endpoint + "/v20160207/directives");
    }

    String getPingUrl() {
        return NetworkUtils.serverUrl(endpoint + "/ping");
    }

    String getEventsUrl() {
        return NetworkUtils.serverUrl(endpoint + "/v20160207/events");
    }

    public void closeDownchannelThread() {
        if (service != null) {
            service.cancelDownchannelCall();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((ZentaLiaAVSConnectionService.DownchannelBinder) binder).getService();
            service.setStateChangeListener(doNotDisturbManager);
            onAccountStateChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            downchannelOpened = false;
        }
    };

    /**
     * Signed in: the service is bound and its downchannel opened once (its own loop keeps it
     * open). Signed out: the loop ends by itself; speech capture stops.
     */
    void onAccountStateChanged() {
        if (account.getAccountState() == LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
            loggedOut = false;
            if (!serviceBound) {
                serviceBound = context.bindService(new Intent(context, ZentaLiaAVSConnectionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (service != null && !downchannelOpened) {
                downchannelOpened = true;
                service.openDownChannel();
            }
        } else {
            loggedOut = true;
            downchannelOpened = false;
            if (service != null) {
                service.setCommsStarted(false);
            }
            endRecording();
        }
    }

    public boolean isNetworkAvailable() {
        return AvsUtil.isNetworkAvalible(context);
    }

    /**
     * The device has no frame for the phone's connection state; the downchannel loop reconnects
     * by itself when the network returns.
     */
    void sendConnectionState() {
        Logger.debug(TAG, "connection state : " + isNetworkAvailable());
    }

    void sendCommsState() {
        Logger.debug(TAG, "comms state : " + commsManager.getCallState());
    }

    void sendDoNotDisturbState() {
        Logger.debug(TAG, "do not disturb state : " + doNotDisturbManager.getDoNotDisturbState());
    }

    /**
     * The app has no microphone mute of its own, so a call starts with the microphone open.
     */
    void notifyMuteState() {
        if (service != null) {
            service.setMuted(false);
        }
    }

    void resetInactivity() {
        lastUserActivity = System.currentTimeMillis();
    }

    private final Runnable inactivityReport = new Runnable() {
        @Override
        public void run() {
            enqueueEvent(LPAVSEvent.getUserInactivityReportEvent((System.currentTimeMillis() - lastUserActivity) / 1000), "", null);
            mainHandler.postDelayed(this, INACTIVITY_REPORT_MS);
        }
    };

    public void updateLPAVSLocal(int local, AvsSendEventCallback callback) {
        enqueueEvent(LPAVSEvent.getSettingsUpdatedEvent(LOCALES[local]), "", callback);
    }

    // Voice speaker

    /**
     * The speaker is validated, or back after its update: its do-not-disturb and call states go
     * to it again.
     */
    public void deviceConnectSucceeded() {
        doNotDisturbManager.loadEntityForDevice(getBtManager().getValidDevice());
        sendCommsState();
        sendConnectionState();
    }

    /**
     * The speaker goes away (for its update): its voice stream ends.
     */
    public void deviceDisconnect() {
        endRecording();
        deviceRecorder.reset();
    }

    public void initDecodeData(int maxPacketSize) {
        this.decodePacketSize = maxPacketSize;
    }

    public void sendStopDeviceRecordData() {
        if (btManager != null) {
            btManager.sendData(InstructionConstants.stopCommand);
        }
        deviceRecorder.reset();
    }

    private final DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onDataReceived(byte[] data) {
            // Only the speaker's voice frames (head FF FF) carry speech, as PCM after the head;
            // every other frame is a reply to an instruction (the DSP update's among them).
            if (data[0] != -0x01 || data[1] != -0x01) {
                return;
            }
            if (debugListener != null) {
                debugListener.receivedBleDataLength(data.length);
            }
            deviceRecorder.append(Arrays.copyOfRange(data, 2, data.length));
            if (speechState == 0) {
                startRecognize();
            }
        }

        @Override
        public void onStateChanged(BaseDevice device) {
            // A validated speaker gets the do-not-disturb state kept for it.
            if (btManager.getState() == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED) {
                deviceConnectSucceeded();
            }
        }
    };

    // Speech

    /**
     * Phone only: the phone's microphone takes the voice speaker's place.
     */
    public void initTrulyHandsfree() {
        getLocalAudioRecorder();
    }

    public int getSpeechState() {
        return speechState;
    }

    /**
     * Each change goes to the AVS listeners: 0 idle, 1 listening, 2 processing, 3 speaking, 4 error.
     */
    void setSpeechState(int state) {
        if (speechState == state) {
            return;
        }
        speechState = state;
        for (AVSListener listener : avsListeners) {
            listener.zentaLiaAVSSpeechStateChange(state);
        }
    }

    public void startRecognize() {
        if (speechState == 1 || speechState == 2) {
            return;
        }
        setSpeechState(1);
        speechThread.execute(new Runnable() {
            @Override
            public void run() {
                recognize();
            }
        });
    }

    /**
     * Records from the voice speaker when one is connected, else from the phone's microphone, and
     * streams the audio in a Recognize event until the speech ends (a pause, the length limit, or
     * StopCapture). The request's answer is read only after its audio ends, so the end of speech
     * is decided here.
     */
    private void recognize() {
        if (loggedOut || !account.checkLoginState(false)) {
            playNoLogin();
            setSpeechState(0);
            return;
        }
        if (!isNetworkAvailable()) {
            playLostConnect();
            setSpeechState(0);
            return;
        }
        resetInactivity();
        dialogRequestId = AvsUtil.getUuid();
        if (debugListener != null) {
            debugListener.recognizeAVS();
        }
        fromDevice = btManager != null && protocolType != 2 && protocolType != 4
                && btManager.getState() == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED;
        if (!fromDevice) {
            getLocalAudioRecorder().startRecording();
        }
        recordedBytes = 0;
        requestBody = new DataRequestBody() {
            private long lastData = System.currentTimeMillis();

            @Override
            protected byte[] readData() {
                byte[] data = fromDevice ? deviceRecorder.takeRecordedData() : getLocalAudioRecorder().readBuffer();
                long now = System.currentTimeMillis();
                if (data != null && data.length > 0) {
                    recordedBytes += data.length;
                    lastData = now;
                    if (debugListener != null) {
                        debugListener.upLoaded(recordedBytes);
                    }
                }
                // The phone's microphone ends at the pause after speech; the speaker ends by itself
                // (its stream stops) or at StopCapture.
                boolean pause = !fromDevice && data != null && VolumeWaveUtil.isPausing(data.length & ~1, data, avsListeners);
                if (pause || recordedBytes >= MAX_RECORD_BYTES || now - lastData > END_OF_SPEECH_SILENCE_MS) {
                    endRecording();
                }
                return data;
            }
        };
        speechSendAudio.sendAudio(getEventsUrl(), account.getAccessToken(), profile, requestBody, dialogRequestId);
        endRecording();
        if (certLogListener != null) {
            certLogListener.onAudioRequestComplete(System.currentTimeMillis());
        }
        if (debugListener != null) {
            debugListener.complete();
        }
        if (speechState != 3) {
            setSpeechState(0);
        }
    }

    /**
     * Ends the current recording once: the request body finishes, the recorder stops.
     */
    private synchronized void endRecording() {
        DataRequestBody body = requestBody;
        if (body == null || body.isStopped()) {
            return;
        }
        body.stop();
        if (localAudioRecorder != null) {
            localAudioRecorder.stopRecording();
        }
        if (fromDevice) {
            sendStopDeviceRecordData();
        }
        if (debugListener != null) {
            debugListener.StopRecord(recordedBytes);
        }
        if (speechState == 1) {
            setSpeechState(2);
        }
    }

    void onStopCaptureReceived(String requestId) {
        if (requestId != null && requestId.equals(dialogRequestId)) {
            if (certLogListener != null) {
                certLogListener.onReceivedStopCapture(System.currentTimeMillis());
            }
            endRecording();
        }
    }

    public void playNoLogin() {
        setSpeechState(4);
        player.playPrompt(R.raw.prompt_no_login);
    }

    public void playLostConnect() {
        setSpeechState(4);
        player.playPrompt(R.raw.prompt_lost_connect);
    }
}
