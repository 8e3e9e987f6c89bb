/*
 * Exposes the Bluetooth manager's OTA firmware updater to JS. start, stop and an upgrading query
 * are callable methods, and updater callbacks become device events. The updater is obtained only
 * in registeOTAManagerListener, which the Bluetooth module calls once a connection is seen. Until
 * then start and stop do nothing and getIsUpgrading reports false. The callbacks fold stage
 * progress into one 0–100 figure and pass success, error codes and available-update details on to
 * JS, while the static instance lets the Bluetooth module find this one.
 */
package com.selnevex;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import java.util.HashMap;
import java.util.Map;

public class LPAVSOTAManagerRN extends ReactContextBaseJavaModule implements LPAVSOTAManagerCallback {

    private static final String TAG = "LPAVSOTAManagerRN";
    private LPAVSOTAManager mLpavsotaManager;
    private final ReactApplicationContext mReactContext;
    /**
     * Set by the constructor; the Bluetooth module polls getInstance until it is non-null.
     */
    private static LPAVSOTAManagerRN mInstance;

    public LPAVSOTAManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        // 保存单例
        mInstance = this;
    }

    public static LPAVSOTAManagerRN getInstance(){
        return mInstance;
    }

    /**
     * May run many times; each call fetches the current OTA manager and points its callback here.
     * If the Bluetooth manager is missing, mLpavsotaManager keeps its old value. If the OTA
     * manager is null, the field becomes null and no callback is set.
     */
    public void registeOTAManagerListener(){
        LPAVSManager lpavsManager = LPAVSManager.getInstance(mReactContext);
        LPAVSBTManager lpavsbtManager = lpavsManager.getBtManager();
        if (lpavsbtManager != null) {
            mLpavsotaManager = lpavsbtManager.getLpavsotaManager();
            if (mLpavsotaManager != null) {
                mLpavsotaManager.setLPAVSOTAManagerCallback(this);
            }
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // These codes are written as literals, not read from the library;
        // lpavsOTAUpgradeFailedError passes the library's code through unchanged, so these are
        // what JS compares it with.
        Map<String, Object> upgradingErrorState = new HashMap<>();
        // 升级错误时的状态类型
        upgradingErrorState.put("lp_avs_upgrading_error_connect_ble_timeout", 0);   // 连接超时
        upgradingErrorState.put("lp_avs_upgrading_error_download_timeout", 1);   // 下载超时
        upgradingErrorState.put("lp_avs_upgrading_error_upgrade", 2); // 升级错误
        upgradingErrorState.put("lp_avs_upgrading_error_reboot_timeout", 3); // 重启超时
        upgradingErrorState.put("lp_avs_upgrading_error_ble_disconnected", 4);   // 蓝牙断开

        // 升级进度的状态类型
        Map<String, Object> upgradingProgressState = new HashMap<>();
        // Stage literals for JS; lpavsOTAUpgrading itself switches on the library's constants, not
        // on these.
        upgradingProgressState.put("lp_avs_upgrading_progress_downing", 0);   // 正在下载
        upgradingProgressState.put("lp_avs_upgrading_progress_upgrading", 1);   // 正在升级
        upgradingProgressState.put("lp_avs_upgrading_progress_rebooting", 2);   // 正在重启

        constants.put("lp_avs_upgrading_error_state", upgradingErrorState);
        constants.put("lp_avs_upgrading_progress_state", upgradingProgressState);

        return constants;
    }

    @ReactMethod
    public void start() {
        // Unless an earlier registeOTAManagerListener call found an updater, start is silently
        // ignored.
        if (mLpavsotaManager != null) {
            // 开启ota升级
            Logger.info(TAG, TAG + " OTA start...");
            mLpavsotaManager.start();
        }
    }

    @ReactMethod
    public void stop() {
        if (mLpavsotaManager != null) {
            mLpavsotaManager.stop();
        }
    }

    @ReactMethod
    public void getIsUpgrading(Callback callback) {
        // Both branches invoke the callback, so JS always gets an answer, false when no updater is
        // known.
        boolean isUpgrading = false;
        if (mLpavsotaManager != null) {
            isUpgrading = mLpavsotaManager.isUpgrading();
            callback.invoke(isUpgrading);
        } else {
            callback.invoke(isUpgrading);
        }
    }

    /**
     * Three overloads by payload type; each drops the event while no JS runtime is active.
     */
    private void sendEvent(String eventName, int params) {
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        this.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,
                params);
    }

    private void sendEvent(String eventName, boolean params) {
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        // Only the boolean overload logs, and here that means only the success event.
        Logger.info(TAG, TAG + " OTA " + eventName + " Success == " + params);
        this.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,
                params);
    }

    private void sendEvent(String eventName, WritableNativeMap params) {
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        this.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,
                params);
    }

    @Override
    public void lpavsOTAUpgrading(int state, float stageProgress) {
        // Maps the stage fraction stageProgress onto 0–100. Stage 0 with 0.5 gives 10, and stage 1
        // with 0.5 gives 20+40=60. The cast truncates, so stage 1 with 0.999 gives 99. Any other
        // stage sends 0.
        int progress = 0;
        // 范围 ： 0 - 100，下载占 0 - 20，升级占 20 - 100
        switch (state) {
            case LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING:
                progress = (int) (stageProgress * 20);
                break;
            case LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING:
                progress = 20 + (int) (stageProgress * 80);
                break;
            default:
                break;
        }
        sendEvent("LPAVSOTAUpdatingProgressNotify", progress);
    }

    @Override
    public void lpavsOTAUpgradeSuccess() {
        // Always true; failures go through the separate error event.
        sendEvent("LPAVSOTAUpdateSuccessNotify", true);
    }

    @Override
    public void lpavsOTAUpgradeFailedError(int code) {
        // The library's error code goes to JS unchanged.
        sendEvent("LPAVSOTAUpdateFailedErrorNotify", code);
    }

    @Override
    public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity) {
        // A null notification sends nothing.
        if (otaNotifyEntity == null) {
            return;
        }
        WritableNativeMap eventMap = new WritableNativeMap();
        eventMap.putString("type", otaNotifyEntity.getType());
        eventMap.putString("mainVersion", otaNotifyEntity.getMainVersion());
        eventMap.putString("subVersion", otaNotifyEntity.getSubVersion());
        eventMap.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
        eventMap.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
        eventMap.putBoolean("reboot", otaNotifyEntity.isReboot());
        eventMap.putString("firmwareUrl", otaNotifyEntity.getFirmwareUrl());

        // releaseNote is always present in the event; it is an empty map when the library supplies
        // no release note.
        WritableNativeMap releaseNoteMap = new WritableNativeMap();
        OtaEntity.ReleaseNoteBean releaseNote = otaNotifyEntity.getReleaseNote();
        if (releaseNote != null) {
            // Keys zh-Hans and en carry the note text per language.
            releaseNoteMap.putString("zh-Hans", releaseNote.getZhHans());
            releaseNoteMap.putString("en", releaseNote.getEn());
        }
        eventMap.putMap("releaseNote", releaseNoteMap);
        sendEvent("LPAVSOTAManagerCanUpgradeNotify", eventMap);
    }
}
