/*
 * Bridges the shared LPAVSManager voice SDK to React Native JS. JS calls the exported methods to
 * pick the link protocol, change the locale, start recognition, read the speech state and open or
 * download the companion app. SDK callbacks arrive through three listeners that the constructor
 * attaches. They go out to JS as device events through the sendEvent overloads, which drop any
 * event while no JS instance is active. The debug listener and the main-thread handler turn
 * timings and one-second BLE byte counts into {type, message} notes on LPAVSMessageNoteNotify. The
 * cert-log listener keeps shared timestamps that later send-event callbacks use to log playback
 * offset deviation, and its onError zeroes them.
 */
package com.selnevex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.ListItemsBean;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSCertLogListener;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LPAvsManagerRN RN 端调用桥
 */
public class LPAVSManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * getName returns this value, so JS finds the module under this name, and every Log line here
     * carries it as well.
     */
    private static final String TAG = "LPAVSManagerRN";
    private static boolean isBackground = false;
    private final Gson mGson;//json转换
    private final LPAVSManager lpavsManager;
    private final ReactApplicationContext mReactContext;

    //标记日志记录的开始值
    private long mStartTime;
    /**
     * Set by the debug listener's StopRecord. Together with mStartTime, which start() sets, it
     * yields the capture duration and the "after vad" time that playBegin reports.
     */
    private long mStopedTime;

    /**
     * True while no BLE counting window is open. receivedBleDataLength clears it when it opens a
     * window, and the handler's 333 message sets it back after reporting.
     */
    private boolean canStart = true;

    /**
     * Bytes received over BLE in the current one-second window. It is reset to 0 each time a new
     * window opens.
     */
    private int mCountLen = 0;

    /**
     * This and the next four timestamps are written only by mAVSCertLogListener, in the units the
     * SDK passes. A value of 0 means unset, either before the first callback or after onError.
     */
    private long mStartAudioRequestTime;//开始录音
    private long mReceivedStopCaptureTime;//记录接收到stopCapture
    private long mAudioRequestCompleteTime;//交互结束
    private long mPlaybackStartedTime;//PlaybackStarted发送事件
    private long mPlaybackStartedOffset;//TTS播放的offset
    private long mPlaybackFinishedTime;//PlaybackFinished发送事件
    private long mPlaybackNearlyFinishedTime;//PlaybackNearlyFinished发送事件时间
    private long mPlaybackStoppedTime;//PlaybackStopped发送事件
    private long mProgressReportIntervalElapsedTime;//ProgressReportIntervalElapsed
    private long mProgressReportDelayElapsedTime;//ProgressReportDelayElapsed
    private long mStartSendEventTime;//startSendEvent
    private long mSendEventCompleteTime;//SendEventComplete

    public LPAVSManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        // The manager is a shared instance. Its listeners are attached here, so no event reaches
        // JS before this module is created. onHostDestroy removes mAVSListener.
        lpavsManager = LPAVSManager.getInstance(reactContext);
        mGson = new Gson();
        lpavsManager.registerAVSListener(mAVSListener);
        lpavsManager.setAVSDebugListener(mAVSDebugListener);
        lpavsManager.setAVSCertLogListener(mAVSCertLogListener);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Map<String, Object> getConstants() {
        // JS can use these names instead of raw numbers: lp_speech_state for the ints from
        // getSpeechState and LPAVSRecordSpeechStateNotify, and lp_avs_settings_local for the local
        // argument of changeLocal.
        final Map<String, Object> constants = new HashMap<>();
        final Map<String, Object> lp_speech_state = new HashMap<>();
        final Map<String, Object> lp_avs_settings_local = new HashMap<>();
        lp_speech_state.put("lp_speech_state_idle", 0);//idle
        lp_speech_state.put("lp_speech_state_listening", 1);//listening
        lp_speech_state.put("lp_speech_state_processing", 2);//processing
        lp_speech_state.put("lp_speech_state_speaking", 3);//speaking
        lp_speech_state.put("lp_speech_state_error", 4);//error

        //lp_avs_settings_local
        lp_avs_settings_local.put("lp_avs_settings_en_US", 0);//en_US
        lp_avs_settings_local.put("lp_avs_settings_en_CA", 1);//en_CA
        lp_avs_settings_local.put("lp_avs_settings_en_GB", 2);//en_GB
        lp_avs_settings_local.put("lp_avs_settings_en_IN", 3);//en_IN
        lp_avs_settings_local.put("lp_avs_settings_de_DE", 4);//de_DE
        lp_avs_settings_local.put("lp_avs_settings_ja_JP", 5);//ja_JP
        lp_avs_settings_local.put("lp_avs_settings_fr_FR", 6);//fr_FR
        lp_avs_settings_local.put("lp_avs_settings_es_MX", 7);//es_MX
        lp_avs_settings_local.put("lp_avs_settings_es_ES", 8);//es_ES
        lp_avs_settings_local.put("lp_avs_settings_en_AU", 9);//en_AU

        constants.put("lp_speech_state", lp_speech_state);
        constants.put("lp_avs_settings_local", lp_avs_settings_local);

        return  constants;
    }

    /**
     * 判断Alexa app是否已安装
     * @param jumpAlexa true 如果已安装，则跳转同时返回true；false 如果已安装，不会跳转
     */
    private boolean hasInstalledAlexa(boolean jumpAlexa) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable activity. In both cases the method reports false and starts nothing.
        Intent alexaIntent = mReactContext.getApplicationContext()
                .getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
        if (alexaIntent != null){
            if (jumpAlexa) {
                mReactContext.getApplicationContext().startActivity(alexaIntent);
            }
            return true;
        }
        return false;
    }

    /**
     * 设置协议类型
     * @param type spp 或其他
     */
    @ReactMethod
    public void setProtocolType(String type) {
        System.out.println("protocolType === " + type);
        if (lpavsManager != null) {
            // The match ignores case, so "SPP" and "spp" both select 3. Every other string selects
            // 0.
            if (type.toLowerCase().equals("spp")) {
                lpavsManager.setProtocolType(3);
            } else {
                lpavsManager.setProtocolType(0);
            }
            // 注册BT监听，需要在设置完协议后
            registeBTManagerListener();
            // 请求蓝牙、语音权限
            requestPermission();
        }
    }

    /**
     * 打开语音蓝牙权限
     */
    private void requestPermission() {
        if (MainActivity.getInstance() == null) { // 防止第一次初始化，主UI页面未加载完就执行
            // The first call can come before the main activity exists. The method then re-posts
            // itself every 500 ms on the main looper until MainActivity.getInstance() is non-null,
            // and only then starts the permission flow. There is no retry limit.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPermission();
                }
            }, 500);
        } else {
            MainActivity.getInstance().startPermissionFlow();
        }
    }

    /**
     * 注册蓝牙连接状态监听
     */
    private void registeBTManagerListener() {
        // Same polling scheme as requestPermission: it retries every 500 ms until the BT bridge
        // module has an instance, then registers exactly once through it.
        if (LPAVSBTManagerRN.getInstance() == null) { // 防止第一次初始化，主UI页面未加载完就执行
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeBTManagerListener();
                }
            }, 500);
        } else {
            LPAVSBTManagerRN.getInstance().registeBTManagerListener();
        }
    }

    /**
     * 开启debug模式
     */
    @ReactMethod
    public void switchDebug() {
        if (lpavsManager != null) {
            // This method only switches debug on. Nothing in this module passes false.
            lpavsManager.setSwitchDebug(true);
        }
    }

    /**
     * 记录 RN 端日志
     */
    @ReactMethod
    public void log(String string) {
        Logger.log("JS", string);
    }

    /**
     * 检查是否安装Alexa app
     */
    @ReactMethod
    public void hasInstalledAlexa(Callback callback) {
        boolean installed = hasInstalledAlexa(false);
        callback.invoke(installed);
    }

    /**
     * 获取当前版本号
     */
    @ReactMethod
    public void getVersion(Callback callback) {
        // The callback is invoked exactly once on either path. If the package lookup fails, JS
        // receives "Unknown". Otherwise it receives versionName as the package declares it.
        String version = "Unknown";
        try {
            PackageManager manager = mReactContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mReactContext.getPackageName(), 0);
            version = info.versionName;
            callback.invoke(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            callback.invoke(version);
        }
    }

    /**
     * 切换Alexa 属地接口
     * @param local lp_avs_settings_local 中的取值
     */
    @ReactMethod
    public void changeLocal(int local, final Callback callback) {
        // local is handed to the SDK unchanged, so JS should pass one of the lp_avs_settings_local
        // values, for example 4 for de_DE.
        lpavsManager.updateLPAVSLocal(local, new AvsSendEventCallback() {
            @Override
            public void success(int code) {
                // JS receives (null, 0) on success and (null, -1) on failure. The SDK passes the
                // cloud's HTTP code for any answer, so an error code counts as failure. complete()
                // sends nothing.
                callback.invoke(null, code >= 200 && code < 300 ? 0 : -1);
            }

            @Override
            public void failure() {
                callback.invoke(null, -1);
            }

            @Override
            public void complete() {

            }

        });
    }


    /**
     * 跳转到Google play下载 Alexa app
     */
    private void showDownload() {
        String url = "https://play.google.com/store/apps/details?id=com.amazon.dee.app";
        Intent intent = new Intent();
        // The activity is started from the application context rather than an Activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        mReactContext.getApplicationContext().startActivity(intent);
    }

    /**
     * 跳转Alexa app，若未安装则跳转下载
     */
    @ReactMethod
    public void skipAlexaApp() {
        // The first call only checks. The second call, made when the app is present, fetches the
        // launch intent again and starts it. A missing app falls through to the store page
        // instead.
        boolean has = hasInstalledAlexa(false);
        if (has) {
            hasInstalledAlexa(true);
        } else {
            showDownload();
        }
    }

    /**
     * 开始语音录取
     */
    @ReactMethod
    public void startRecognize() {
        lpavsManager.startRecognize();
    }

    /**
     * 获取当前状态
     */
    @ReactMethod
    public void getSpeechState(Callback callback) {
        // The SDK's int is passed through as is. JS can compare it with the lp_speech_state
        // constants.
        int state = lpavsManager.getSpeechState();
        callback.invoke(state);
    }

    //拾取语音回调接口
    AVSListener mAVSListener = new AVSListener() {

        /**
         * ui更新的回调
         */
        @Override
        public void zentaLiaAVSMessageCome(LPAVSMessage message) {
            //updateUI
            updateUI(message);
        }

        @Override
        public void lpAvsRecorderModeRecord() {

        }

        @Override
        public void lpAvsRecorderModePlayback() {

        }

        /**
         * level值
         */
        @Override
        public void recordMeterLevel(float micLevel) {
            // String.valueOf of a NaN float is "NaN", so NaN mic levels are dropped and only real
            // numbers reach JS.
            if (TextUtils.equals("NaN", String.valueOf(micLevel))) {
                return;
            }

            // Uses the float overload. Each meter callback becomes its own LPAVSRecordStateNotify
            // event.
            sendEvent("LPAVSRecordStateNotify", micLevel);
        }

        /**
         * 语音状态的监听：idle、listen、processing、speaking、error
         */
        @Override
        public void zentaLiaAVSSpeechStateChange(int status) {
            sendEvent("LPAVSRecordSpeechStateNotify", status);
        }


        @Override
        public void lpAVSSetDestinationNotify(DestinationBean destinationBean) {
            // Emits {coordinate: {longitudeInDegrees, latitudeInDegrees},
            // singleLineDisplayAddress}. That is the same coordinate shape updateUI builds for
            // local-search list items.
            WritableNativeMap result = new WritableNativeMap();
            WritableNativeMap destination = new WritableNativeMap();
            DestinationBean.CoordinateBean coordinate = destinationBean.getCoordinate();
            double latitudeInDegrees = coordinate.getLatitudeInDegrees();
            double longitudeInDegrees = coordinate.getLongitudeInDegrees();
            destination.putDouble("longitudeInDegrees", longitudeInDegrees);
            destination.putDouble("latitudeInDegrees", latitudeInDegrees);
            String singleLineDisplayAddress = destinationBean.getSingleLineDisplayAddress();
            result.putMap("coordinate", destination);
            result.putString("singleLineDisplayAddress", singleLineDisplayAddress);
            sendEvent("LPAVSSetDestinationNotify", result);
        }
    };

    /**
     * 交互过程中发送给SDK的ByteBuffer -> Length 分析不同平台的传输速度
     */
    AVSDebugListener mAVSDebugListener = new AVSDebugListener() {

        @Override
        public void upLoaded(long log) {
        }

        @Override
        public void receivedBleDataLength(int len) {
            // The first chunk after a report opens a one-second window: it zeroes the counter,
            // clears canStart and posts message 333 for 1000 ms later. Every chunk, including that
            // first one, is then added to mCountLen. For example, 100 chunks of 20 bytes inside
            // the window make the handler report 2000 bytes.
            if (canStart) { //canStart标识复位 处理->计时结束
                //设置开始标志
                mCountLen = 0;
                canStart = false;
                //开始计算数据包大小的定时器
                mHandler.sendEmptyMessageDelayed(333, 1000);
            }
            //累计1秒内收到的数据长度
            mCountLen = mCountLen + len;

        }

        @Override
        public void decodeData(int dataLen) {
        }

        /**
         * avs总开始计时
         */
        @Override
        public void start() {
            // Marks the start of an interaction. The timings in StopRecord and playBegin are
            // measured from this value.
            mStartTime = System.currentTimeMillis();
            WritableNativeMap resultMap = new WritableNativeMap();
            resultMap.putString("type", "time");
            resultMap.putString("message", "Start to send stream to VAD");
            sendMessageNoteNotify(resultMap);
        }

        /**
         * avs录音计时结束
         */
        @Override
        public void StopRecord(int voiceSize) {
            //录取结束
            mStopedTime = System.currentTimeMillis();
            // Elapsed time since start(). For example, start at 1000 and stop at 3500 gives
            // "Receive Stop Capture : 2500". The three notes go out in the order time, stop,
            // count.
            String timeDiff = "Receive Stop Capture : " + (mStopedTime - mStartTime);
            String voiceCount = "Recorded Data : " + voiceSize;
            WritableNativeMap timeNote = new WritableNativeMap();
            WritableNativeMap stopNote = new WritableNativeMap();
            WritableNativeMap countNote = new WritableNativeMap();
            timeNote.putString("type", "time");
            timeNote.putString("message", timeDiff);
            stopNote.putString("type", "normal");
            stopNote.putString("message", "Stop to Record");
            countNote.putString("type", "normal");
            countNote.putString("message", voiceCount);
            sendMessageNoteNotify(timeNote);
            sendMessageNoteNotify(stopNote);
            sendMessageNoteNotify(countNote);
        }

        @Override
        public void complete() {
            WritableNativeMap messageMap = new WritableNativeMap();
            messageMap.putString("type", "normal");
            messageMap.putString("message", "Complete");
            sendMessageNoteNotify(messageMap);
        }

        @Override
        public void recognizeAVS() {
            WritableNativeMap messageMap = new WritableNativeMap();
            messageMap.putString("type", "normal");
            messageMap.putString("message", "Start AVS Recognize");
            sendMessageNoteNotify(messageMap);
        }

        @Override
        public void playBegin() {
            long currentTime = System.currentTimeMillis();
            // Two durations are reported: from start() to playback, and from StopRecord to
            // playback. For example, start 1000, stop 3500 and begin 5000 give "Begin play , 4000
            // , after vad : 1500".
            String playTime = "Begin play , " + (currentTime - mStartTime) + " , after vad : "
                    + (currentTime - mStopedTime);
            WritableNativeMap messageMap = new WritableNativeMap();
            messageMap.putString("type", "time");
            messageMap.putString("message", playTime);
            sendMessageNoteNotify(messageMap);
        }

        @Override
        public void playbackStoped() {
            //ex:推送最新更新的更新ui
            if (MainApplication.instance.getPlayerInfo() != null) {
                // Re-sends the player info that updateUI last stored, so JS can refresh its music
                // UI after playback stops. Nothing is sent until a LPAVSRenderPlayerInfo has
                // arrived.
                sendEvent("LPAVSMessageMusicUIUpdate", MainApplication.instance.getPlayerInfo());
            }

        }
    };

    /**
     * 协议处理日志
     */
    private AVSCertLogListener mAVSCertLogListener = new AVSCertLogListener() {

        //开始录音
        @Override
        public void onStartAudioRequest(long startRequestTime) {
            super.onStartAudioRequest(startRequestTime);
            // Used by onStartSendEvent to tell whether a voice request began after playback
            // started.
            mStartAudioRequestTime = startRequestTime;
            Log.e(TAG, "开始录音");
        }

        //停止录音
        @Override
        public void onReceivedStopCapture(long stopCaptureTime) {
            super.onReceivedStopCapture(stopCaptureTime);
            mReceivedStopCaptureTime = stopCaptureTime;
            Log.e(TAG, "收到StopCapture");
        }

        //录音结束
        @Override
        public void onAudioRequestComplete(long audioRequestCompleteTime) {
            super.onAudioRequestComplete(audioRequestCompleteTime);
            mAudioRequestCompleteTime = audioRequestCompleteTime;
            Log.e(TAG, "交互完成...");
        }

        //开始发送event
        @Override
        public void onStartSendEvent(String eventHeadName, long sendEventTime, long currentOffset) {
            super.onStartSendEvent(eventHeadName, sendEventTime, currentOffset);
            Log.e(TAG, "event开始发送 : headName = " + eventHeadName + " offset = " + currentOffset);
            // The event name is matched ignoring case. PlaybackStarted stores the baseline time
            // and offset. The progress, finished and stopped events log the deviation between
            // wall-clock progress and the offset the SDK reports. PlaybackFailed, and a
            // PlaybackStopped too long after StopCapture, clear the state through onError.
            if ("PlaybackStarted".equalsIgnoreCase(eventHeadName)) {
                mPlaybackStartedTime = sendEventTime;
                mPlaybackStartedOffset = currentOffset;
            } else if ("ProgressReportDelayElapsed".equalsIgnoreCase(eventHeadName)) {
                // 计算出时间差值
                long recordSpendTime = 0;
                // If a voice request started after playback began, its duration is treated as time
                // not played. Example: playback starts at 10000 with offset 0, a request runs from
                // 12000 to 13500, and an interval event arrives at 20000 with offset 6000. Then
                // recordSpend is 1500, realPlayed is 20000-10000-1500+0 = 8500, and the deviation
                // is 8500-6000 = 2500.
                if (mStartAudioRequestTime > mPlaybackStartedTime) {
                    recordSpendTime = mAudioRequestCompleteTime - mStartAudioRequestTime;
                }
                long realPlayedTime = sendEventTime - mPlaybackStartedTime - recordSpendTime + mPlaybackStartedOffset;
                long deviation = realPlayedTime - currentOffset;
                Log.e(TAG, "headName = " + eventHeadName + "deviation = " + deviation + " realOffset = " +realPlayedTime + " offset = " + currentOffset);
            } else if ("ProgressReportIntervalElapsed".equalsIgnoreCase(eventHeadName)) {
                // 计算出时间差值
                long recordSpendTime = 0;
                if (mStartAudioRequestTime > mPlaybackStartedTime) {
                    recordSpendTime = mAudioRequestCompleteTime - mStartAudioRequestTime;
                }
                long realPlayedTime = sendEventTime - mPlaybackStartedTime - recordSpendTime + mPlaybackStartedOffset;
                long deviation = realPlayedTime - currentOffset;
                Log.e(TAG, "headName = " + eventHeadName + "deviation = " + deviation + " realOffset = " +realPlayedTime + " offset = " + currentOffset);
            } else if ("PlaybackNearlyFinished".equalsIgnoreCase(eventHeadName)) {

            } else if ("PlaybackFinished".equalsIgnoreCase(eventHeadName)) {
                // 计算出时间差值
                long recordSpendTime = 0;
                if (mStartAudioRequestTime > mPlaybackStartedTime) {
                    recordSpendTime = mAudioRequestCompleteTime - mStartAudioRequestTime;
                }
                long realPlayedTime = sendEventTime - mPlaybackStartedTime - recordSpendTime + mPlaybackStartedOffset;
                long deviation = realPlayedTime - currentOffset;
                Log.e(TAG, "headName = " + eventHeadName + "deviation = " + deviation + " realOffset = " +realPlayedTime + " offset = " + currentOffset);
            } else if ("PlaybackStopped".equalsIgnoreCase(eventHeadName)) {
                // A stop sent more than 2000 after StopCapture is counted as an error, and
                // everything is zeroed without logging a deviation. When mReceivedStopCaptureTime
                // is already 0, processTime equals sendEventTime itself and takes the same branch.
                long processTime = sendEventTime - mReceivedStopCaptureTime;
                if (processTime > 2000) {//距StopCapture超过2s视为出错，清零标志
                    onError();
                    return;
                }
                // 计算出时间差值
                long recordSpendTime = 0;
                if (mStartAudioRequestTime > mPlaybackStartedTime) {
                    // Here the request time runs up to this stop event rather than to
                    // mAudioRequestCompleteTime. Example: the request starts at 12000 and the stop
                    // is sent at 13000, so 1000 is subtracted.
                    recordSpendTime = sendEventTime - mStartAudioRequestTime;
                }
                long realPlayedTime = sendEventTime - mPlaybackStartedTime - recordSpendTime + mPlaybackStartedOffset;
                long deviation = realPlayedTime - currentOffset;
                Log.e(TAG, "headName = " + eventHeadName + "deviation = " + deviation + " realOffset = " +realPlayedTime + " offset = " + currentOffset);
            } else if ("PlaybackPaused".equalsIgnoreCase(eventHeadName)) {

            } else if ("PlaybackResumed".equalsIgnoreCase(eventHeadName)) {

            } else if ("PlaybackFailed".equalsIgnoreCase(eventHeadName)) {
                // A failed playback makes the stored baseline unusable, so everything is reset the
                // same way as on an SDK error.
                onError();
            }
        }

        //event发送完毕
        @Override
        public void onSendEventComplete(String eventHeadName, long endSendTime, long currentOffset) {
            super.onSendEventComplete(eventHeadName, endSendTime, currentOffset);
            Log.e(TAG, "event发送结束 : headName = " + eventHeadName + " offset = " + currentOffset);
        }

        //出错的时候清零所有的标志
        @Override
        public void onError() {
            super.onError();
            Log.e(TAG, "onError...");
            // After this reset, mStartAudioRequestTime > mPlaybackStartedTime is false (0 > 0), so
            // later deviations subtract no request time until the next PlaybackStarted.
            mStartAudioRequestTime = 0;
            mReceivedStopCaptureTime = 0;
            mAudioRequestCompleteTime = 0;
            mPlaybackStartedTime = 0;
            mPlaybackStartedOffset = 0;
        }
    };


    /**
     * 延时处理消息
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // 333 is the only message this handler acts on. It is posted by receivedBleDataLength
            // when a counting window opens.
            if (message.what == 333) {
                String speed = "BLE TransPort speed is " + mCountLen + " bytes";
                String type  = "normal";
                // Up to 1500 bytes in the window is flagged "warning", anything above is "time".
                // For example, 1400 bytes gives a warning and 2000 bytes does not. The initial
                // "normal" is always overwritten.
                if (mCountLen <= 1500) {
                    type  = "warning";
                } else {
                    type  = "time";
                }

                WritableNativeMap resultMap = new WritableNativeMap();
                resultMap.putString("type", type);
                resultMap.putString("message", speed);
                sendMessageNoteNotify(resultMap);
                // Reopens counting, so the next BLE chunk starts a fresh one-second window.
                canStart = true;
            }
        }
    };

    /**
     * 向RN sendMessageNoteNotify 发送
     */
    private void sendMessageNoteNotify(WritableNativeMap content) {
        sendEvent("LPAVSMessageNoteNotify", content);
    }

    /**
     * 向RN emit消息通知
     */
    private void sendEvent(String eventName, int object) {
        // While no JS instance is active, the event is dropped silently. Nothing is queued or
        // retried. The same holds for the other two overloads.
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
        } else {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, object);
        }
    }

    private void sendEvent(String eventName, WritableNativeMap object) {
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
        } else {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, object);
        }
    }

    private void sendEvent(String eventName, float object) {
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
        } else {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, object);
        }
    }

    private void updateUI(LPAVSMessage message) {
        // A null message is ignored and emits nothing.
        if (message == null) {
            return;
        }


        //音乐播放相关
        if (message instanceof LPAVSRenderPlayerInfo) {
            // Player info is kept in MainApplication rather than in this module. The event carries
            // the stored form from getPlayerInfo, which playbackStoped sends again later.
            MainApplication.instance.setPlayerMessage(message);
            sendEvent("LPAVSMessageMusicUIUpdate", MainApplication.instance.getPlayerInfo());
            return;

        } else {
            // TemplateRuntime
            WritableNativeMap messageMap = new WritableNativeMap();
            WritableNativeMap payloadMap = new WritableNativeMap();

            if (message instanceof LPAVSLocalSearchListTemplate1) {
                // Any exception while reading the nested beans ends list building. The event is
                // still sent with whatever was filled before it, for example type and mainTitle
                // without listItems.
                try {
                    LPAVSLocalSearchListTemplate1 lpavsLocalSearchListTemplate1 = (LPAVSLocalSearchListTemplate1) message;
                    List<ListItemsBean> listItemsBeans = lpavsLocalSearchListTemplate1.getListItems();

                    messageMap.putString("type", "LPAVSLocalSearchListTemplate1");
                    payloadMap.putString("mainTitle", lpavsLocalSearchListTemplate1.getTitle().getMainTitle());


                    WritableNativeArray listItems = new WritableNativeArray();
                    for (int i=0; i < listItemsBeans.size(); i++) {
                        ListItemsBean listItemsBean = listItemsBeans.get(i);
                        String leftTextField = listItemsBean.getLeftTextField();
                        // Only the first onClickAction of each item is read, and only its
                        // destination is copied.
                        LPAVSDirective directive = ((ListItemsBean.OnClickActionBean) listItemsBean.getOnClickAction().get(0)).getDirective();

                        WritableNativeMap payload = new WritableNativeMap();
                        LPAVSDirective.Payload directivePayload = directive.getPayload();
                        WritableNativeMap destinationMap = new WritableNativeMap();
                        DestinationBean destination = directivePayload.getDestination();
                        WritableNativeMap coordinateMap = new WritableNativeMap();
                        String name = destination.getName();
                        String singleLineDisplayAddress = destination.getSingleLineDisplayAddress();
                        String multipleLineDisplayAddress = destination.getMultipleLineDisplayAddress();
                        DestinationBean.CoordinateBean coordinate = destination.getCoordinate();
                        WritableNativeMap coordinateBeanMap = new WritableNativeMap();
                        double latitudeInDegrees = coordinate.getLatitudeInDegrees();
                        double longitudeInDegrees = coordinate.getLongitudeInDegrees();
                        coordinateBeanMap.putDouble("longitudeInDegrees", longitudeInDegrees);
                        coordinateBeanMap.putDouble("latitudeInDegrees", latitudeInDegrees);
                        // Despite its name, coordinateMap holds the whole destination: name, the
                        // nested coordinate map and both address forms. It sits under
                        // payload.destination inside the item's single directive.
                        coordinateMap.putString("name", name);
                        coordinateMap.putMap("coordinate", coordinateBeanMap);
                        coordinateMap.putString("singleLineDisplayAddress", singleLineDisplayAddress);
                        coordinateMap.putString("multipleLineDisplayAddress", multipleLineDisplayAddress);

                        destinationMap.putMap("destination", coordinateMap);
                        payload.putMap("payload", destinationMap);

                        WritableNativeMap direc = new WritableNativeMap();
                        direc.putMap("directive", payload);
                        WritableNativeArray onClickAction = new WritableNativeArray();
                        onClickAction.pushMap(direc);

                        WritableNativeMap item = new WritableNativeMap();
                        item.putArray("onClickAction", onClickAction);
                        item.putString("leftTextField", leftTextField);
                        listItems.pushMap(item);
                    }
                    payloadMap.putArray("listItems", listItems);

                    Log.w(TAG, "LPAVSLocalSearchListTemplate1  success");
                } catch (Exception e) {
                    Log.w(TAG, "LPAVSLocalSearchListTemplate1  error");
                    e.printStackTrace();
                }



            } else if (message instanceof LPAVSWeatherTemplate) {
                // Unlike the local-search branch, this template and the ones below are not wrapped
                // in try/catch, so an exception from a getter propagates out of updateUI.
                LPAVSWeatherTemplate lpavsWeatherTemplate = (LPAVSWeatherTemplate) message;
                messageMap.putString("type", "LPAVSWeatherTemplate");
                payloadMap.putString("mainTitle", lpavsWeatherTemplate.getMainTitle());
                payloadMap.putString("subTitle", lpavsWeatherTemplate.getSubTitle());
                payloadMap.putString("currentWeather", lpavsWeatherTemplate.getCurrentWeather());
                payloadMap.putString("currentWeatherDesc", lpavsWeatherTemplate.getCurrentWeatherDesc());
                payloadMap.putString("highTemperature", lpavsWeatherTemplate.getHighTemperature());
                payloadMap.putString("lowTemperature", lpavsWeatherTemplate.getLowTemperature());


                WritableNativeMap image = new WritableNativeMap();
                image.putString("url", lpavsWeatherTemplate.getCurrentWeatherIcon().getUrl());
                image.putInt("width", lpavsWeatherTemplate.getCurrentWeatherIcon().getWidth());
                image.putInt("height", lpavsWeatherTemplate.getCurrentWeatherIcon().getHeight());
                payloadMap.putMap("currentWeatherIcon", image);

                WritableNativeArray forecastArr = new WritableNativeArray();
                for (LPAVSWeatherForecast weatherForecast : lpavsWeatherTemplate.getForecastArray()) {
                    WritableNativeMap weatherForecastBean = new WritableNativeMap();
                    weatherForecastBean.putString("date", weatherForecast.getDate());
                    weatherForecastBean.putString("day", weatherForecast.getDay());
                    weatherForecastBean.putString("highTemperature", weatherForecast.getHighTemperature());
                    weatherForecastBean.putString("lowTemperature", weatherForecast.getLowTemperature());
                    WritableNativeMap image1 = new WritableNativeMap();
                    image1.putString("url", weatherForecast.getImage().getUrl());
                    image1.putInt("width", weatherForecast.getImage().getWidth());
                    image1.putInt("height", weatherForecast.getImage().getHeight());
                    weatherForecastBean.putMap("image", image1);
                    forecastArr.pushMap(weatherForecastBean);
                }
                payloadMap.putArray("forecastArray", forecastArr);

            } else if (message instanceof LPAVSListTemplate1) {
                LPAVSListTemplate1 lpavsListTemplate1 = (LPAVSListTemplate1) message;

                messageMap.putString("type", "LPAVSListTemplate1");
                payloadMap.putString("mainTitle", lpavsListTemplate1.getMainTitle());
                payloadMap.putString("subTitle", lpavsListTemplate1.getSubTitle());

                WritableNativeArray listItemsArr = new WritableNativeArray();
                // Only the left and right text of each item are copied. Click actions are not
                // forwarded for this template.
                for (ListItemsBean listItemsBean : lpavsListTemplate1.getListItems()) {
                    WritableNativeMap listItemsObj = new WritableNativeMap();
                    listItemsObj.putString("leftTextField", listItemsBean.getLeftTextField());
                    listItemsObj.putString("rightTextField", listItemsBean.getRightTextField());
                    listItemsArr.pushMap(listItemsObj);
                }
                payloadMap.putArray("listItems", listItemsArr);

            } else if (message instanceof LPAVSBodyTemplate1) {
                LPAVSBodyTemplate1 lpavsBodyTemplate1 = (LPAVSBodyTemplate1) message;
                messageMap.putString("type", "LPAVSBodyTemplate1");
                payloadMap.putString("mainTitle", lpavsBodyTemplate1.getMainTitle());
                payloadMap.putString("subTitle", lpavsBodyTemplate1.getSubTitle());
                payloadMap.putString("textField", lpavsBodyTemplate1.getTextField());

            } else if (message instanceof LPAVSBodyTemplate2) {
                LPAVSBodyTemplate2 lpavsBodyTemplate2 = (LPAVSBodyTemplate2) message;
                messageMap.putString("type", "LPAVSBodyTemplate2");
                payloadMap.putString("mainTitle", lpavsBodyTemplate2.getMainTitle());
                payloadMap.putString("subTitle", lpavsBodyTemplate2.getSubTitle());
                payloadMap.putString("textField", lpavsBodyTemplate2.getTextField());
                WritableNativeMap image = new WritableNativeMap();
                image.putString("url", lpavsBodyTemplate2.getImage().getUrl());
                image.putInt("width", lpavsBodyTemplate2.getImage().getWidth());
                image.putInt("height", lpavsBodyTemplate2.getImage().getHeight());
                payloadMap.putMap("image", image);
            }

            // Each non-player message is sent as {type, payload}. A message matching none of the
            // branches still goes out, with an empty payload and no type.
            messageMap.putMap("payload", payloadMap);

            sendEvent("LPAVSMessageUIUpdate", messageMap);
        }
    }


    private void computingDeviation() {

    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Only the AVSListener is detached here. The debug and cert-log listeners set in the
        // constructor stay on the shared manager.
        lpavsManager.getAVSListeners().remove(mAVSListener);
    }

}
