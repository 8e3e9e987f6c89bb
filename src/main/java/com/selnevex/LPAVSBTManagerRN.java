/*
 * Bridges the Bluetooth device manager to React Native JS: it exposes connection-state constants,
 * answers state and device-information queries through callbacks, and forwards changes as events.
 * Changes arrive two ways. BtStateReceiver handles local broadcasts and emits
 * LPVSBTManagerStateChangeNotify. mDeviceListener takes library callbacks and emits
 * LPAVSMessageNoteNotify text notes. registeBTManagerListener must run before queries return real
 * data, since it fills lpavsbtManager. A connected state hooks up the OTA module through
 * registeOTAManagerListener, which polls until that module exists, and the static instance lets
 * other code reach the most recently built module.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.selnevex.feedback.FeedBackRNManager;

import java.util.HashMap;
import java.util.Map;

public class LPAVSBTManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "LPAVSBTManagerRN";
    /**
     * Filled by registeBTManagerListener; onHostResume and onHostDestroy skip their work on it
     * while it is still null.
     */
    private LPAVSBTManager lpavsbtManager;
    private final LPAVSManager lpavsManager;
    private ReactApplicationContext mReactContext;
    /**
     * Set by each constructor call, so getInstance returns null until the module is built and the
     * newest instance afterwards.
     */
    private static LPAVSBTManagerRN mInstance;
    /**
     * Bound to the main looper, so the OTA registration retries posted here run on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BtStateReceiver btStateReceiver;

    public LPAVSBTManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        // As a lifecycle listener, this module gets onHostResume, which re-sends the current
        // state, and onHostDestroy, which releases the receiver and listener.
        reactContext.addLifecycleEventListener(this);
        this.mReactContext = reactContext;
        lpavsManager = LPAVSManager.getInstance(reactContext);
        mInstance = this;
    }

    public static LPAVSBTManagerRN getInstance() {
        return mInstance;
    }

    // 蓝牙状态广播接收器
    class BtStateReceiver extends BroadcastReceiver {
        /**
         * Only ACTION_STATE_CHANGED is handled; a missing BT_STATE extra reads as -1 and the
         * intent is dropped without an event.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LPAVSBTManager.ACTION_STATE_CHANGED.equals(action)) {
                int bleState = intent.getIntExtra(LPAVSBTManager.BT_STATE, -1);
                if (bleState == -1) {
                    return;
                }
                Logger.info(TAG, "received BLE state ==== " + bleState);
                // A connected state attaches the OTA callback, and a connect timeout sends a
                // feedback report; every valid state, these two included, is then emitted to JS.
                if (bleState == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED) {
                    // 连接后，再注册 ota的监听
                    registeOTAManagerListener();
                }else if(bleState == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT){
                    FeedBackRNManager feedBackRNManager = FeedBackRNManager.getInstance();
                    // The null check skips the report when no feedback instance is available.
                    if(feedBackRNManager!=null){
                        feedBackRNManager.sendFeedback("ble connect", "user@example.com", "connect timeout");
                    }
                }
                // 通知 RN 层 BLE的 status 变化
                sendEvent("LPVSBTManagerStateChangeNotify", bleState);
            }
        }
    }

    // 注册广播监听蓝牙模块连接状态
    public void registeBTManagerListener() {
        // Until this runs, lpavsbtManager is null, so getState and getDeviceInformation report
        // defaults. The receiver is registered on the first call only, and onHostDestroy
        // unregisters it and the listener.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LPAVSBTManager.ACTION_STATE_CHANGED);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Local broadcasts stay inside this process, so only in-app senders reach BtStateReceiver.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mReactContext);
        if (btStateReceiver == null) {
            btStateReceiver = new BtStateReceiver();
            localBroadcastManager.registerReceiver(btStateReceiver, intentFilter);
        }

        // Each call fetches the manager again and registers mDeviceListener on whatever
        // lpavsManager currently returns.
        lpavsbtManager = lpavsManager.getBtManager();
        lpavsbtManager.registerListener(mDeviceListener);
    }

    @Override
    public String getName() {
        // JS finds this module under the TAG string.
        return TAG;
    }

    @Override
    public Map<String, Object> getConstants() {
        // JS reads these as constants.lp_ble_state.<key>, each key mapped to the library's state
        // code, so it can compare the ints from events and getState without hard-coding them.
        final Map<String, Object> constants = new HashMap<>();
        Map<String, Object> ble = new HashMap<>();
        // 连接状态
        ble.put("lp_ble_state_connected", LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED);  // 已连接
        ble.put("lp_ble_state_not_connected", LPAVSBTManager.LpBleState.LP_BLE_STATE_NOT_CONNECTED);   // 未连接
        ble.put("lp_ble_state_connecting", LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTING);   // 正在连接
        ble.put("lp_ble_state_invalid", LPAVSBTManager.LpBleState.LP_BLE_STATE_INVALID); // 无效的蓝牙连接对象
        ble.put("lp_ble_state_nobt", LPAVSBTManager.LpBleState.LP_BLE_STATE_NOBT); // 没有蓝牙功能
        ble.put("lp_ble_state_bt_unpower", LPAVSBTManager.LpBleState.LP_BLE_STATE_BT_UNPOWER);   // 蓝牙没有打开
        ble.put("lp_ble_state_connect_timeout", LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT);   // 连接超时
        constants.put("lp_ble_state", ble);

        return constants;
    }

    @UiThread
    @ReactMethod
    public void getDeviceInformation(Callback callback) {
        // above records whether real information was read; while it stays false, the map gets
        // Unknow placeholders instead.
        boolean above = false;
        WritableNativeMap map = new WritableNativeMap();
        // The library is only asked when the manager exists; the condition below repeats that null
        // test alongside the result check.
        DeviceInformation deviceInformation = lpavsbtManager != null ? lpavsbtManager.getDeviceInformation() : null;
        if (lpavsbtManager != null && deviceInformation != null) {
            above = true;
            String deviceName = deviceInformation.getDeviceName();
            // Each field falls back on its own, so a device with an empty project string still
            // reports Project as Unknow while the other fields keep their values.
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = "Unknow";
            }
            map.putString("DeviceName", deviceName);

            String mainVersion = deviceInformation.getMainVersion();
            if (TextUtils.isEmpty(mainVersion)) {
                mainVersion = "Unknow";
            }
            map.putString("MainVersion", mainVersion);

            String subVersion = deviceInformation.getSubVersion();
            if (TextUtils.isEmpty(subVersion)) {
                subVersion = "Unknow";
            }
            map.putString("SubVersion", subVersion);

            String project = deviceInformation.getProject();
            if (TextUtils.isEmpty(project)) {
                project = "Unknow";
            }
            map.putString("Project", project);

            String mac = deviceInformation.getMac();
            if (TextUtils.isEmpty(mac)) {
                mac = "Unknow";
            }
            map.putString("BT_MAC", mac);

            String dsp = deviceInformation.getDsp();
            if (TextUtils.isEmpty(dsp)) {
                dsp = "Unknow";
            }
            map.putString("dsp", dsp);

            Logger.info(TAG, "getDeviceInformation = " + deviceInformation.toString());
        }
        if (!above) {
            Logger.error(TAG, "getDeviceInformation null");
            map.putString("DeviceName", "Unknow");
            map.putString("MainVersion", "Unknow");
            map.putString("SubVersion", "Unknow");
            map.putString("Project", "Unknow");
            map.putString("dsp", "Unknow");
        }
        // Error-first order: null first, the map second.
        callback.invoke(null, map);
    }

    @ReactMethod
    public void getState(Callback callback) {
        // A CONNECTED reading also attaches the OTA callback, so JS polling the state can trigger
        // OTA setup even if no broadcast arrived.
        if (lpavsbtManager != null) {
            Log.i("getLpBleState", "" + lpavsbtManager.getState());
            if (lpavsbtManager.getState() == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED) {
                registeOTAManagerListener();
            }
            callback.invoke(lpavsbtManager.getState());
        } else {
            // Without a manager, JS gets NOT_CONNECTED rather than an error.
            callback.invoke(LPAVSBTManager.LpBleState.LP_BLE_STATE_NOT_CONNECTED);
        }
    }

    // 发送状态值给 RN 层
    private void sendEvent(String eventName, int status) {
        // Events are dropped while no JS runtime is active, such as before the bridge starts or
        // after it is torn down.
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        Logger.info(TAG, "send BLE state ==== " + status);
        this.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,
                status);
    }

    /**
     * Emits a map with type and message on LPAVSMessageNoteNotify; the listener below sets type to
     * normal or warning.
     */
    private void sendMessageNoteNotify(WritableNativeMap eventMap){
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        this.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPAVSMessageNoteNotify",
                eventMap);
    }

    /**
     * Turns library callbacks into text notes for JS; none of them changes a field of this module.
     */
    private DeviceListener mDeviceListener = new DeviceListener() {
        @Override
        public void onStartScan() {
            Log.i("bleState","[BLE] StartScan");

            WritableNativeMap eventMap = new WritableNativeMap();
            eventMap.putString("type","normal");
            eventMap.putString("message","[BLE] StartScan");
            sendMessageNoteNotify(eventMap);
        }

        @Override
        public void onStopScan() {
            Log.i("bleState","[BLE] StopScan");

            WritableNativeMap eventMap = new WritableNativeMap();
            eventMap.putString("type","normal");
            eventMap.putString("message","[BLE] StopScan");
            sendMessageNoteNotify(eventMap);
        }

        @Override
        public void onStateChanged(BaseDevice state) {
            // Connected is checked before connecting, and a state that is neither goes out as a
            // warning rather than a normal note.
            if (state == null) {
                return;
            }
            // BLE 已连接
            if (state.isConnected()) {
                WritableNativeMap eventMap = new WritableNativeMap();
                eventMap.putString("type","normal");
                eventMap.putString("message","[BLE] Connected");
                sendMessageNoteNotify(eventMap);
            } else {
                if (state.isConnecting()) {
                    // BLE 正在连接中
                    WritableNativeMap eventMap = new WritableNativeMap();
                    eventMap.putString("type","normal");
                    eventMap.putString("message","[BLE] Connecting");
                    sendMessageNoteNotify(eventMap);
                } else {
                    // BLE 连接失败
                    WritableNativeMap eventMap = new WritableNativeMap();
                    eventMap.putString("type","warning");
                    eventMap.putString("message","[BLE] Connect Error");
                    sendMessageNoteNotify(eventMap);
                }
            }
        }

        @Override
        public void onDeviceTest() {
            // Only defers to the base behaviour; nothing is sent to JS for device tests.
            super.onDeviceTest();
        }
    };

    @Override
    public void onHostResume() {
        // JS gets the current state again each time the host resumes, even when no broadcast
        // arrived in between.
        if (lpavsbtManager != null) {
            sendEvent("LPVSBTManagerStateChangeNotify", lpavsbtManager.getState());
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // After this, broadcasts and library callbacks no longer reach this module.
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(btStateReceiver);
        if (lpavsbtManager != null) {
            lpavsbtManager.unRegisterListener(mDeviceListener);
        }
    }

    // 注册 LPAVSOTAManagerRN 中的 LPAVSOTAManagerCallback返回值
    // BLE 连接上后再调用该接口
    private void registeOTAManagerListener() {
        if (LPAVSOTAManagerRN.getInstance() == null) {
            // OTA 模块尚未初始化，500ms 后重试
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each retry re-enters this method, so polling goes on every 500 ms until the
                    // OTA module exists.
                    registeOTAManagerListener();
                }
            }, 500);
        } else {
            // Hands off to the OTA module, which fetches the OTA manager from the same library and
            // sets itself as its callback.
            LPAVSOTAManagerRN.getInstance().registeOTAManagerListener();
        }
    }
}
