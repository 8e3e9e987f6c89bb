/*
 * Keeps one shared set of AVS context state objects, each labelled with a namespace and name
 * header at construction and held in a single list that callers read through getLPAVSContexts. The
 * setters change payload fields of those same objects in place, so a list obtained earlier shows
 * later changes. updateStates refreshes volume, playback offset, idle times and location before
 * the list is read, and adds or removes the geolocation entry depending on permission and
 * coordinates. resetAll restores indicator, alerts, playback and speech to their starting values
 * but leaves volume, activity and location untouched.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPLocation;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 状态上下文信息,用来存储所有的状态信息
 */
public class ContextPool {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ContextPool mInstance;

    /**
     * Entries are appended in a fixed order; geolocation starts in the list but updateStates may
     * remove it. Payload version is null for every entry except the activity tracker, which uses
     * "1".
     */
    private ContextPool() {
        mLPAVSContexts = new ArrayList<>();

        mPlaybackState = new PlayState();
        mPlaybackState.getHeader().setNamespace("AudioPlayer");
        mPlaybackState.getHeader().setName("PlaybackState");
        mPlaybackState.getHeader().setPayloadVersion(null);
        // Playback starts IDLE with an empty token, the same values resetAll writes back.
        mPlaybackState.getPayload().setPlayerActivity("IDLE");
        mPlaybackState.getPayload().setToken("");
        mLPAVSContexts.add(mPlaybackState);

        mRecognizerState = new RecognizerState();
        mRecognizerState.getHeader().setNamespace("SpeechRecognizer");
        mRecognizerState.getHeader().setName("RecognizerState");
        mRecognizerState.getHeader().setPayloadVersion(null);
        mRecognizerState.getPayload().setWakeword("ALEXA");
        mLPAVSContexts.add(mRecognizerState);

        mIndicatorState = new IndicatorState();
        mIndicatorState.getHeader().setNamespace("Notifications");
        mIndicatorState.getHeader().setName("IndicatorState");
        mIndicatorState.getHeader().setPayloadVersion(null);
        mLPAVSContexts.add(mIndicatorState);

        mAlertsState = new AlertsState();
        mAlertsState.getHeader().setNamespace("Alerts");
        mAlertsState.getHeader().setName("AlertsState");
        mAlertsState.getHeader().setPayloadVersion(null);
        mLPAVSContexts.add(mAlertsState);

        mVolumeState = new VolumeState();
        mVolumeState.getHeader().setNamespace("Speaker");
        mVolumeState.getHeader().setName("VolumeState");
        mVolumeState.getHeader().setPayloadVersion(null);
        mLPAVSContexts.add(mVolumeState);

        mSpeechState = new PlayState();
        mSpeechState.getHeader().setNamespace("SpeechSynthesizer");
        mSpeechState.getHeader().setName("SpeechState");
        mSpeechState.getHeader().setPayloadVersion(null);
        // Speech starts FINISHED rather than IDLE, matching what resetAll restores.
        mSpeechState.getPayload().setPlayerActivity("FINISHED");
        mSpeechState.getPayload().setToken("");
        mLPAVSContexts.add(mSpeechState);

        mAudioActivityTracker = new AudioActivityTracker();
        mAudioActivityTracker.getHeader().setNamespace("AudioActivityTracker");
        mAudioActivityTracker.getHeader().setName("ActivityState");
        mAudioActivityTracker.getHeader().setPayloadVersion("1");
        mLPAVSContexts.add(mAudioActivityTracker);

        mGeolocation = new Geolocation();
        mGeolocation.getHeader().setNamespace("Geolocation");
        mGeolocation.getHeader().setName("GeolocationState");
        mGeolocation.getHeader().setPayloadVersion(null);
        mLPAVSContexts.add(mGeolocation);
    }

    /**
     * Later calls return the same object, so every caller shares one set of state.
     */
    public static ContextPool getInstance() {
        if (mInstance == null) {
            mInstance = new ContextPool();
        }
        return mInstance;
    }

    private List<LPAVSContext> mLPAVSContexts;

    /**
     * 获取上下文列表
     */
    public List<LPAVSContext> getLPAVSContexts() {
        // Returns the field itself, so its contents depend on whether updateStates has most
        // recently added or removed the geolocation entry.
        return mLPAVSContexts;
    }

    //指示灯
    private IndicatorState mIndicatorState;

    /**
     * Writes into the existing payload, so the list entry stays the same object.
     */
    public void setIndicatorState(boolean isEnabled, boolean isVisualIndicatorPersisted) {
        mIndicatorState.getPayload().setIsEnabled(isEnabled);
        mIndicatorState.getPayload().setIsVisualIndicatorPersisted(isVisualIndicatorPersisted);
    }

    //闹钟
    private AlertsState mAlertsState;

    /**
     * resetAll calls this with two new empty lists.
     */
    public void setAlertsState(List<AvsSetAlertItem> allAlerts, List<AvsSetAlertItem> activeAlerts) {
        mAlertsState.getPayload().setAllAlerts(allAlerts);
        mAlertsState.getPayload().setActiveAlerts(activeAlerts);
    }

    //音乐状态
    private PlayState mPlaybackState;

    //是否说话的state
    private PlayState mSpeechState;

    /**
     * 透传数据类的context
     */
    public void setSpeechState(String token, long offsetInMilliseconds, String playerActivity) {
        // All three fields are overwritten together; resetAll uses an empty token, 0 and
        // "FINISHED".
        mSpeechState.getPayload().setToken(token);
        mSpeechState.getPayload().setOffsetInMilliseconds(offsetInMilliseconds);
        mSpeechState.getPayload().setPlayerActivity(playerActivity);
    }

    /**
     * 透传数据类的context
     */
    public void setPlaybackState(String token, long offsetInMilliseconds, String playerActivity) {
        mPlaybackState.getPayload().setToken(token);
        mPlaybackState.getPayload().setOffsetInMilliseconds(offsetInMilliseconds);
        mPlaybackState.getPayload().setPlayerActivity(playerActivity);
    }

    //音量
    private VolumeState mVolumeState;

    //声音活动跟踪
    private AudioActivityTracker mAudioActivityTracker;

    //唤醒词
    private RecognizerState mRecognizerState;

    //定位
    private Geolocation mGeolocation;

    /**
     * Manual coordinates; while both are 0, updateStates reads the location utility instead, and a
     * manual value carries no altitude or accuracy.
     */
    public double mLatitude;
    public double mLongitude;

    /**
     * Meant to run before the context list is read, since it is the only place offsets, idle times
     * and location are refreshed.
     */
    public void updateStates(LPAVSManager lpAVSManager, long volume, long offsetInMilliseconds, long alertIdleTime, long communicationsIdleTime, long contentIdleTime, long dialogIdleTime) {
        mVolumeState.getPayload().setVolume(volume);
        // Muted is derived from volume alone: 0 gives muted true, 5 gives false.
        mVolumeState.getPayload().setMuted(volume == 0);

        mPlaybackState.getPayload().setOffsetInMilliseconds(offsetInMilliseconds);

        mAudioActivityTracker.getPayload().getAlert().setIdleTimeInMilliseconds(alertIdleTime);
        mAudioActivityTracker.getPayload().getCommunications().setIdleTimeInMilliseconds(communicationsIdleTime);
        mAudioActivityTracker.getPayload().getContent().setIdleTimeInMilliseconds(contentIdleTime);
        mAudioActivityTracker.getPayload().getDialog().setIdleTimeInMilliseconds(dialogIdleTime);

        // These zeros remain when no manual coordinates are set and the location utility returns
        // null, which then leads to removing geolocation below.
        double latitude = 0.0;
        double longitude = 0.0;
        double altitude = 0.0;
        double accuracy = 0.0;

        LPLocation lpLocation = lpAVSManager.getLocationUtil().getLpLocation();
        // Manual values win if either is non-zero: mLatitude 10 and mLongitude 0 report 10, 0 with
        // altitude and accuracy 0, ignoring lpLocation.
        if (this.mLatitude == 0 && this.mLongitude == 0) {
            if (lpLocation != null) {
                altitude = lpLocation.getAltitude();
                accuracy = lpLocation.getAccuracy();
                latitude = lpLocation.getLatitude();
                longitude = lpLocation.getLongitude();
            }
        } else {
            latitude = this.mLatitude;
            longitude = this.mLongitude;
        }

        // 无定位权限或无有效坐标时,不在上下文中上报定位
        if (!lpAVSManager.checkLocationPermission() || (latitude == 0.0 && longitude == 0.0)) {
            // The contains checks keep the entry from being added twice; a 0, 0 position, or
            // missing permission, takes it out of the list.
            if (mLPAVSContexts.contains(mGeolocation))
                mLPAVSContexts.remove(mGeolocation);
        } else {
            if (!mLPAVSContexts.contains(mGeolocation))
                mLPAVSContexts.add(mGeolocation);
        }

        // The payload is written even when the entry was removed, so re-adding it later carries
        // these values; altitude accuracy is always 0.0.
        mGeolocation.getPayload().getAltitude().setAccuracyInMeters(0.0);
        mGeolocation.getPayload().getAltitude().setAltitudeInMeters(altitude);
        mGeolocation.getPayload().getCoordinate().setAccuracyInMeters(accuracy);
        mGeolocation.getPayload().getCoordinate().setLatitudeInDegrees(latitude);
        mGeolocation.getPayload().getCoordinate().setLongitudeInDegrees(longitude);
        // Timestamp is the time of this update, not of the location fix.
        mGeolocation.getPayload().setTimestamp(getCurrentTime());
    }

    /**
     * 重置回初始值
     */
    public void resetAll() {
        // Only these four states are reset; volume, activity idle times, recognizer, geolocation
        // and the manual coordinates keep their values.
        setIndicatorState(false, false);
        setAlertsState(new ArrayList<AvsSetAlertItem>(), new ArrayList<AvsSetAlertItem>());
        setPlaybackState("", 0, "IDLE");
        setSpeechState("", 0, "FINISHED");
    }

    /**
     * 获取当前时间 "2016-05-15T07:13:00-07:00"
     */
    private String getCurrentTime() {
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    /**
     * Returns the shared object, so later setPlaybackState or updateStates calls change what the
     * caller holds.
     */
    public PlayState getPlaybackState() {
        return mPlaybackState;
    }
}
