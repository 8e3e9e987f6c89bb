/*
 * Gives JS control of the library's audio player and reports player state changes back. Commands
 * and getters call the player directly, and getters reply through callbacks with the player's raw
 * values. State changes reach this module as local broadcasts. PlayerStateReceiver turns them into
 * LPVSPlayerStateChangeNotify events carrying the int codes that getConstants exposes, and the
 * receiver stays registered from construction until onHostDestroy.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.util.HashMap;
import java.util.Map;

public class LPAVSPlayerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Fetched once in the constructor and kept, so every method talks to the same player object.
     */
    private final LPAVSPlayer zentaLiaAVSPlayer;
    private final LPAVSManager lpavsManager;
    /**
     * The receiver checks this same action, so the filter and the check stay in step.
     */
    private static final String PLAYER_STATE_CHANGE_RECEIVER_ACTION = LPAVSPlayer.PLAYER_STATE_ACTION;
    private final ReactApplicationContext mReactContext;
    private final PlayerStateReceiver playerStateReceiver;

    public LPAVSPlayerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        IntentFilter playerStateIntentFilter = new IntentFilter();
        playerStateIntentFilter.addAction(PLAYER_STATE_CHANGE_RECEIVER_ACTION);
        playerStateIntentFilter.setPriority(Integer.MAX_VALUE);
        //注册broadcast     只针对本进程内广播
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.mReactContext);
        playerStateReceiver = new PlayerStateReceiver();
        // Registered in the constructor, so state events reach JS from module creation, before any
        // method is called. onHostDestroy unregisters it.
        localBroadcastManager.registerReceiver(playerStateReceiver, playerStateIntentFilter);

        lpavsManager = LPAVSManager.getInstance(reactContext);
        zentaLiaAVSPlayer = lpavsManager.getPlayer();
    }

    @Override
    public String getName() {
        // The name JS uses, matching the class name.
        return "LPAVSPlayerRN";
    }

    //获取播放器常量
    @Override
    public Map<String, Object> getConstants() {
        // JS reads constants.lp_player_state.<key> and compares it against the states from events
        // and getState.
        final Map<String, Object> constants = new HashMap<>();
        Map<String, Object> playerState = new HashMap<>();
        // player的状态
        playerState.put("lp_player_state_idle", LPAVSPlayer.STATE_IDLE);   // 空闲状态
        playerState.put("lp_player_state_playing", LPAVSPlayer.STATE_PLAYING);   // 正在播放状态
        playerState.put("lp_player_state_stopped", LPAVSPlayer.STATE_STOPPED);  // 停止状态
        playerState.put("lp_player_state_paused", LPAVSPlayer.STATE_PAUSED);   // 暂停状态
        playerState.put("lp_player_state_bufferUnderrun", LPAVSPlayer.STATE_BUFFER_UNDERRUN);   // 缓冲不足
        playerState.put("lp_player_state_finished", LPAVSPlayer.STATE_FINISHED);   // 播放结束
        constants.put("lp_player_state", playerState);
        return constants;
    }

    // 播放器状态广播接收器
    class PlayerStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYER_STATE_CHANGE_RECEIVER_ACTION.equals(action)) {
                // A missing PLAYER_STATE extra reads as -1 and is dropped, so JS only sees states
                // that were sent.
                int playerState = intent.getIntExtra(LPAVSPlayer.PLAYER_STATE, -1);
                if (playerState != -1) {
                    sendEvent("LPVSPlayerStateChangeNotify", playerState);
                }
            }
        }
    }

    // 播放器 暂停播放
    @ReactMethod
    public void pause() {
        zentaLiaAVSPlayer.pause();
    }

    // 播放器 开始播放
    @ReactMethod
    public void play() {
        zentaLiaAVSPlayer.play();
    }

    // 播放器 播放下一首
    @ReactMethod
    public void next() {
        zentaLiaAVSPlayer.next();
    }

    // 播放器 播放上一首
    @ReactMethod
    public void previous() {
        zentaLiaAVSPlayer.previous();
    }

    // 播放器 设置音量
    @ReactMethod
    public void setVolume(int volume) {
        // The int from JS goes to the player unchanged, with no range check here.
        zentaLiaAVSPlayer.setCurrentVolume(volume);
    }

    // 播放器 获取播放状态： true - Playing, false - Not Playing
    @ReactMethod
    public void getIsPlaying(Callback callback) {
        boolean isPlaying = zentaLiaAVSPlayer.isPlaying();
        callback.invoke(isPlaying);
    }

    // 播放器 获取时长
    @ReactMethod
    public void getDuration(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getDuration());
    }

    // 播放器 获取当前进度时间
    @ReactMethod
    public void getCurrentTime(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getCurrentTime());
    }

    // 播放器 获取当前音量
    @ReactMethod
    public void getVolume(Callback callback) {
        int volume = zentaLiaAVSPlayer.getVolume();
        callback.invoke(volume);
    }

    // 播放器 获取当前播放状态
    @ReactMethod
    public void getState(Callback callback) {
        int state = zentaLiaAVSPlayer.getState();
        callback.invoke(state);
    }

    // 播放器 获取当前音频信息
    @ReactMethod
    public void getCurrentMusicInfo(Callback callback) {
        // When no music info is held, the method returns without calling the callback, so a JS
        // caller waiting on it gets no reply.
        if (MainApplication.instance.getPlayerInfo() == null) {
            return;
        }
        callback.invoke(MainApplication.instance.getPlayerInfo());
    }

    // 发送当前播放器的状态： LPVSPlayerStateChangeNotify
    private void sendEvent(String eventName, int status) {
        // Dropped while no JS runtime is active, so broadcasts during startup or teardown never
        // reach JS.
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        this.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,
                status);
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Counterpart of the constructor's registration; after this, player broadcasts no longer
        // reach the module.
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(playerStateReceiver);
    }
}
