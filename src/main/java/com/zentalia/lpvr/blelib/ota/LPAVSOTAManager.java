/*
 * Drives a firmware upgrade for a Bluetooth device. It asks an HTTP endpoint, through an
 * AwsInterceptor, whether newer main, sub or DSP firmware exists. It then downloads the files
 * through OTADownloadManager, feeds a DSP image through a DspOta engine and hands the main
 * firmware phase to onOtaCanUpgrade. The usual order is deviceinfoReceived or check(callback),
 * which stores otaEntity, then start(), which reuses or downloads files and calls setFirmwarePath;
 * when both updates are needed, a finished DSP phase rolls into the firmware phase. State is
 * shared through the upgrading, upgradeDone and progress fields, and a main-looper watchdog calls
 * onUpgradeError when no progress arrives within sixty seconds of a phase being armed.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.zentalia.log.Logger;
import com.zentalia.dsp.DspOta;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.lpvrlistener.ActionOtaListener;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Subclasses supply stop() and may fill in onReceive; the base class holds the check, download,
 * DSP transfer and progress logic they share.
 */
public abstract class LPAVSOTAManager {

    protected Context context;

    /**
     * True from start() or startOTA() until onUpgradeError or onUpgradeSuccess; it blocks re-entry
     * to both entry points and gates outgoing DSP packets, incoming DSP responses and progress
     * reports.
     */
    protected boolean upgrading; // OTA升级中
    /**
     * Set only by onUpgradeSuccess and cleared at each new start, so deviceDisconnect ignores the
     * link drop that follows a finished upgrade.
     */
    protected boolean upgradeDone; // OTA更新完成
    /**
     * Keeps check(callback) from overlapping itself; it is set under the method lock and cleared
     * in the worker's finally block, including on its early returns.
     */
    protected boolean checking;
    /**
     * False when the upgrade came from start() with downloaded files, true when startOTA() was
     * handed a path directly.
     */
    protected boolean usingOtaUrl;

    /**
     * Latest result stored by check(callback); start(), setFirmwarePath and the DSP callbacks read
     * its project, versions and DSP/firmware flags, so a check must succeed before start() can do
     * anything.
     */
    protected OtaEntity otaEntity;
    /**
     * Local path of the image for the current phase, written by setFirmwarePath or startOTA.
     */
    protected String firmwarePath;
    /**
     * Download records keyed by project name, loaded in the constructor and reloaded after
     * setFirmwarePath removes a record with a bad path.
     */
    public HashMap<String, OtaEntity> mOtaLocalNotepad;
    protected ActionOtaListener actionOtaListener;
    private LPAVSOTAManagerCallback callback;

    /**
     * Message code for the no-progress watchdog; onOtaCanUpgrade schedules it sixty seconds ahead
     * and updateProgress cancels it on the first non-zero value.
     */
    public static final int OTA_TIMEOUT = 165;
    /**
     * Bound to the main looper, so a timeout error and the delayed failure and success callbacks
     * posted on this handler all run on the UI thread.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OTA_TIMEOUT:
                    // Any progress removes this message; a firmware phase after a DSP phase starts at a third.
                    if (progress == 0 || upgrading) {
                        onUpgradeError();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Overall fraction from 0 to 1 across the DSP and firmware phases, as last computed by
     * updateProgress.
     */
    private float progress; // OTA升级的当前进度
    /**
     * Base address for the update check; both check methods append their query parameters to it.
     */
    private String checkUrl = com.zentalia.lpvr.utils.NetworkUtils.serverUrl("https://api.zentalia.com/apiv1/bt/checkota");
    /**
     * Stored by deviceinfoReceived and read on the worker thread of check(callback), which reports
     * an error while it is still null.
     */
    private DeviceInformation deviceInformation;
    protected LPAVSBTManager btManager;

    /**
     * Takes the LPAVSManager singleton and a snapshot of the download records; btManager may be
     * null, and each use of it below checks for that.
     */
    public LPAVSOTAManager(@NonNull Context context, LPAVSBTManager btManager) {
        this.context = context;
        avsManager = LPAVSManager.getInstance(this.context);
        mOtaLocalNotepad = OTADownloadManager.getInstance(this.context).getLocalNotepad();
        this.btManager = btManager;
    }

    /**
     * 开启OTA升级服务
     * 1.判断当前otaentity是否存在
     * 2.判断当前的记录文件是否存在
     * 3.存在是否>=otaentity版本号
     * 4.是否任务文件存在（即是否下载成功）
     * 5.都符合后则开始升级
     * 6.否则重新下载对应的ota文件
     */
    public synchronized void start() {
        // An upgrade already in progress makes this a silent no-op; the failure callback fires
        // only when no check result exists. avsManager.deviceDisconnect() detaches the voice
        // service for the upgrade, and onUpgradeError or the DSP-only success path reattaches it
        // if the device is still connected.
        if (otaEntity != null && !upgrading) {
            upgradeDone = false;
            upgrading = true;
            usingOtaUrl = false;
            avsManager.deviceDisconnect();
            // Shared by all three download branches: a finished download starts with the DSP image
            // when the check found a DSP update, and progress during download is reported with the
            // downloading state.
            DownloadCallback downloadCallback = new DownloadCallback() {
                @Override
                public void onSuccess(String filePath) {
                    setFirmwarePath(otaEntity.isHasDspUpdate());
                }

                @Override
                public void onProgress(float progress) {
                    super.onProgress(progress);
                    if (callback != null) {
                        callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING, progress);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    onUpgradeError();
                }
            };
            // Stored files are reused only when the record is at least as new as the remote one
            // for main, sub and DSP versions and every file exists. compareToIgnoreCase orders
            // plain strings, so a stored 1.10 compares below a remote 1.9 because '1' sorts before
            // '9', and that case downloads again.
            OtaEntity localOtaEntity = mOtaLocalNotepad.get(otaEntity.getProject());
            if (localOtaEntity != null) {
                int mainCompare = localOtaEntity.getRemoteMainVersion().compareToIgnoreCase(otaEntity.getRemoteMainVersion());
                int subCompare = localOtaEntity.getRemoteSubVersion().compareToIgnoreCase(otaEntity.getRemoteSubVersion());
                int dspCompare = localOtaEntity.getRemoteDspVersion().compareToIgnoreCase(otaEntity.getRemoteDspVersion());
                if (mainCompare >= 0 && subCompare >= 0 && dspCompare >= 0) {
                    if (isFirmwareDownloaded(localOtaEntity)) {
                        setFirmwarePath(otaEntity.isHasDspUpdate());
                    } else {
                        // The record is registered and the project's existing files cleared before
                        // the new download starts, the same sequence as the other two branches.
                        OTADownloadManager.getInstance(context).addOtaEntity(otaEntity);
                        OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
                        OTADownloadManager.getInstance(context).download(otaEntity, downloadCallback);
                    }
                } else {
                    OTADownloadManager.getInstance(context).addOtaEntity(otaEntity);
                    OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
                    OTADownloadManager.getInstance(context).download(otaEntity, downloadCallback);
                }
            } else {
                OTADownloadManager.getInstance(context).addOtaEntity(otaEntity);
                OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
                OTADownloadManager.getInstance(context).download(otaEntity, downloadCallback);
            }
        } else {
            if (callback != null && otaEntity == null) {
                callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
            }
        }
    }

    /**
     * Returns true only when the path getFilePath resolves exists for every entry in
     * getFirmwareUrl(); an empty list also yields true.
     */
    private boolean isFirmwareDownloaded(OtaEntity localOtaEntity) {
        if (localOtaEntity == null) {
            return false;
        }
        // Stops at the first missing file, so one absent image forces a full fresh download in
        // start().
        for (String file : localOtaEntity.getFirmwareUrl()) {
            String filePath = getFilePath(localOtaEntity.getProject(), file);
            File f = new File(filePath);
            if (!f.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 开始OTA升级
     */
    public synchronized void startOTA(String path) {
        // Skips the record and download steps and treats the given path as the firmware image, so
        // no DSP phase runs; onOtaCanUpgrade then arms the watchdog and reports zero progress.
        if (upgrading) return;
        upgradeDone = false;
        upgrading = true;
        usingOtaUrl = true;
        firmwarePath = path;
        onOtaCanUpgrade();
    }

    /**
     * 停止OTA升级服务
     */
    public abstract void stop();

    /**
     * 更新升级进度
     */
    protected void updateProgress(float progress, boolean isDspOta) {
        // Any non-zero report cancels the watchdog, even one that arrives after the upgrade has
        // stopped.
        if (progress != 0) {
            if (timeoutHandler.hasMessages(OTA_TIMEOUT)) {
                timeoutHandler.removeMessages(OTA_TIMEOUT);
            }
        }
        if (!upgrading) return;
        // With both DSP and firmware updates, DSP fills the first third and firmware the last two
        // thirds: DSP at 0.5 gives 0.5/3 ≈ 0.17, firmware at 0 starts at 1/3, and firmware at 0.5
        // gives (1 + 1)/3 ≈ 0.67.
        if (otaEntity != null && otaEntity.isHasDspUpdate() && otaEntity.isHasFWUpdate()) {
            this.progress = isDspOta ? progress / 3 : (1 + progress * 2) / 3;
        } else {
            this.progress = progress;
        }
        // Clamped so listeners never receive more than 1.
        if (this.progress > 1) {
            this.progress = 1;
        }
        System.out.println("当前进度 === " + this.progress);
        if (callback != null) {
            callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, this.progress);
        }
    }

    /**
     * OTA升级错误
     */
    protected void onUpgradeError() {
        // Clearing upgrading first stops further DSP sends and progress reports. The failure
        // callback is posted half a second later on the main looper, and the voice service is
        // restored only while the device is still connected.
        upgrading = false;
        Logger.error("LPAVSOTAManager", "otaUpgradingError");
        if (callback != null) {
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
                }
            }, 500L);
        }
        if (btManager != null && btManager.getValidDevice() != null && btManager.getValidDevice().isConnected()) {
            avsManager.deviceConnectSucceeded();
        }
    }

    /**
     * OTA升级成功
     */
    protected void onUpgradeSuccess() {
        // Reports full progress before success, so a listener sees 1 even if the last transfer
        // report was lower.
        upgradeDone = true;
        upgrading = false;
        if (callback != null) {
            callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, 1);
        }
        if (callback != null) {
            callback.lpavsOTAUpgradeSuccess();
        }
    }

    /**
     * LPAVSManager singleton, told to disconnect in start() and to resume when an upgrade ends
     * while the device stays connected.
     */
    private LPAVSManager avsManager;

    /**
     * 设备断开时回调
     */
    public void deviceDisconnect() {
        // Counts a link drop as a failure only during an unfinished upgrade.
        if (upgradeDone || !upgrading) return;
        onUpgradeError();
    }

    /**
     * Error codes passed to lpavsOTAUpgradeFailedError; this class itself reports
     * LP_AVS_UPGRADING_ERROR_UPGRADE.
     */
    public class LPAVSUpgradingErrorState {
        public static final int LP_AVS_UPGRADING_ERROR_CONNECT_BLE_TIMEOUT = 0x00; // 蓝牙连接超时
        public static final int LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT = 0x01; // 下载超时
        public static final int LP_AVS_UPGRADING_ERROR_UPGRADE = 0x02; // 升级失败
        public static final int LP_AVS_UPGRADING_ERROR_REBOOT_TIMEOUT = 0x03; // 重启超时
        public static final int LP_AVS_UPGRADING_ERROR_BLE_DISCONNECTED = 0x04; // 蓝牙断开连接
    }

    /**
     * State codes sent with each lpavsOTAUpgrading report: DOWNING while start() downloads,
     * UPGRADING for transfer progress and the final full value.
     */
    public class LPAVSUpgradingProgressState {
        public static final int LP_AVS_UPGRADING_PROGRESS_DOWNING = 0x00; // 下载中
        public static final int LP_AVS_UPGRADING_PROGRESS_UPGRADING = 0x01; // 升级中
        public static final int LP_AVS_UPGRADING_PROGRESS_REBOOTING = 0x02; // 重启中
    }

    /**
     * 收到设备返回的数据
     */
    public synchronized void onReceive(byte[] response) {
    }

    /**
     * Bridges the DSP transfer engine to this manager: outgoing packets go to btManager, percent
     * progress is scaled for updateProgress, and engine errors end the upgrade.
     */
    private DspOta dspOta = new DspOta() {
        @Override
        public void sendData(byte[] value) {
            super.sendData(value);
            // Drops packets once the upgrade has ended or when there is no Bluetooth manager.
            if (btManager == null || !upgrading) {
                return;
            }
            btManager.sendData(value);
        }

        @Override
        public void otaErrorCallback(int code) {
            super.otaErrorCallback(code);
            Logger.error("LPAVSOTAManager", "dsp ota error code = " + code);
            onUpgradeError();
        }

        @Override
        public void otaProgressCallback(float progress) {
            super.otaProgressCallback(progress);
            // The engine reports percent, so 40 becomes 0.4 before updateProgress maps it into the
            // DSP third.
            updateProgress(progress / 100, true);
        }

        @Override
        public void otaCompleteCallback() {
            super.otaCompleteCallback();
            // When firmware also needs updating, the DSP phase hands straight over to the firmware
            // phase. Otherwise the upgrade finishes here after half a second, with device info
            // reset before success is reported.
            if (otaEntity.isHasFWUpdate()) {
                setFirmwarePath(false);
            } else {
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (btManager != null) {
                            btManager.resetDeviceInfo();
                        }
                        onUpgradeSuccess();
                        if (btManager != null && btManager.getValidDevice() != null && btManager.getValidDevice().isConnected()) {
                            avsManager.deviceConnectSucceeded();
                        }
                    }
                }, 500);
            }
        }
    };

    /**
     * Builds credentials from two string resources on every call; refresh is empty.
     */
    private AWSCredentialsProvider credentialsProvider = new AWSCredentialsProvider() {
        @Override
        public AWSCredentials getCredentials() {
            return new BasicAWSCredentials(context.getString(R.string.access_key), context.getString(R.string.secret_key));
        }

        @Override
        public void refresh() {

        }
    };

    /**
     * 处理蓝牙设备返回的DSP OTA数据
     */
    public void onReceivedDspOtaData(byte[] data) {
        // Responses are passed on only while upgrading with a DSP update pending, so stray
        // Bluetooth data never reaches the DSP engine outside that phase.
        if (!upgrading || otaEntity == null || !otaEntity.isHasDspUpdate()) return;
        dspOta.onResponse(data);
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    /**
     * 设置OTA升级状态回调
     */
    public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback) {
        this.callback = callback;
    }

    public LPAVSOTAManagerCallback getLPAVSOTAManagerCallback() {
        return this.callback;
    }


    public void setActionOtaListener(ActionOtaListener listener) {
        this.actionOtaListener = listener;
    }

    /**
     * 设置要升级的固件路径
     *
     * @param isDsp 是否为DSP固件
     */
    private void setFirmwarePath(boolean isDsp) {
        // Without a check result there is no path to resolve, so this only logs and returns.
        if (otaEntity == null) {
            Logger.error("LPAVSOTAManager", "setFirmwarePath error : mOtaEntity is null");
            return;
        }
        // isDsp selects which download URL of the entity is mapped to a local file.
        firmwarePath = OTADownloadManager.getInstance(context).getFilePath(otaEntity.getProject(), otaEntity.getDownloadUrl(isDsp));
        Logger.debug("LPAVSOTAManager", "开始升级 : ota file path = " + firmwarePath + "\nisUpgrading = " + upgrading + "\nisHasDspUpdate = " + otaEntity.isHasDspUpdate());
        // Only paths ending in .bin or .ota are accepted; anything else drops the stored record,
        // reloads the notepad and fails the upgrade.
        if (TextUtils.isEmpty(firmwarePath) || (!firmwarePath.toLowerCase().endsWith(".bin") && !firmwarePath.toLowerCase().endsWith(".ota"))) {
            OTADownloadManager.getInstance(context).removeOtaEntity(otaEntity); //文件路径无效，删除记录
            mOtaLocalNotepad = OTADownloadManager.getInstance(context).getLocalNotepad();
            onUpgradeError();
            return;
        }
        // Continues only while upgrading, because an error or disconnect may have cleared the flag
        // during the download. The DSP phase resets progress to zero before the engine starts, and
        // the firmware phase goes through onOtaCanUpgrade.
        if (upgrading) {
            if (isDsp) {
                updateProgress(0, true);
                dspOta.startOta(firmwarePath);
            } else {
                onOtaCanUpgrade();
            }
        }
    }

    /**
     * 查找文件路径
     */
    public String getFilePath(String project, String file) {
        return OTADownloadManager.getInstance(context).getFilePath(project, file);
    }

    /**
     * Removes any earlier watchdog so a single timeout is pending, schedules a new one sixty
     * seconds ahead, then reports zero firmware progress, which shows as 1/3 after a DSP phase.
     */
    protected void onOtaCanUpgrade() {
        if (timeoutHandler.hasMessages(OTA_TIMEOUT)) {
            timeoutHandler.removeMessages(OTA_TIMEOUT);
        }
        timeoutHandler.sendEmptyMessageDelayed(OTA_TIMEOUT, 60000L);
        updateProgress(0, false);
    }

    /**
     * 收到设备信息后查询是否有固件升级
     */
    public void deviceinfoReceived(DeviceInformation deviceInformation) {
        // Runs a check with the new info and forwards only a non-null result to the manager
        // callback; errors are ignored and null means no update. The notification arrives on the
        // check's worker thread.
        this.deviceInformation = deviceInformation;
        check(new CheckOTACallback() {
            @Override
            public void onSuccess(OtaNotifyEntity entity) {
                if (callback != null && entity != null) {
                    callback.lpavsOTAManagerCanUpgradeNotify(entity);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    public void downFirmware(@NonNull OtaEntity otaEntity, @NonNull DownloadCallback callback) {
        // Unlike start(), this compares only main and sub versions. With an up-to-date finished
        // record it calls onSuccess once for each .ota or .bin file, possibly several times; an
        // unfinished record downloads the stored entity rather than the one passed in.
        OtaEntity localOtaEntity = mOtaLocalNotepad.get(otaEntity.getProject());
        if (localOtaEntity != null) {
            int mainCompare = localOtaEntity.getRemoteMainVersion().compareToIgnoreCase(otaEntity.getRemoteMainVersion());
            int subCompare = localOtaEntity.getRemoteSubVersion().compareToIgnoreCase(otaEntity.getRemoteSubVersion());
            if (mainCompare >= 0 && subCompare >= 0) { //本地版本不低于远端版本
                if (localOtaEntity.isDownloadSuccess()) { //OTA文件已经下载完成
                    Logger.debug("LPAVSOTAManager", "开始升级...");
                    for (String file : localOtaEntity.getFirmwareUrl()) {
                        if (file.toLowerCase().endsWith(".ota") || file.toLowerCase().endsWith(".bin")) {
                            String filePath = OTADownloadManager.getInstance(context).getFilePath(localOtaEntity.getProject(), file);
                            callback.onSuccess(filePath);
                        }
                    }
                } else {
                    OTADownloadManager.getInstance(context).download(localOtaEntity, callback);
                }
            } else {
                OTADownloadManager.getInstance(context).addOtaEntity(otaEntity);
                OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
                OTADownloadManager.getInstance(context).download(otaEntity, callback);
            }
        } else {
            OTADownloadManager.getInstance(context).addOtaEntity(otaEntity);
            OTADownloadManager.getInstance(context).clearProjectFiles(otaEntity.getProject());
            OTADownloadManager.getInstance(context).download(otaEntity, callback);
        }
    }

    /**
     * Standalone check: it skips the checking guard, never stores otaEntity and sends no DSP
     * version. The callback runs on a pool thread.
     */
    public void check(@NonNull DeviceInformation deviceInformation, @NonNull CheckOTACallback callback) {
        Logger.debug("LPAVSOTAManager", "开始检查固件更新...");
        String project = deviceInformation.getProject();
        // The project falls back to the device name; when both are empty the callback gets an
        // error and no request is made.
        if (TextUtils.isEmpty(project)) {
            project = deviceInformation.getDeviceName();
            if (TextUtils.isEmpty(project)) {
                Logger.debug("LPAVSOTAManager", "project为空...");
                callback.onError(new IllegalArgumentException("project is null"));
                return;
            }
        }
        project = project.toLowerCase();
        Logger.debug("LPAVSOTAManager", "project === " + project);
        String mainVersion = deviceInformation.getMainVersion();
        // replace strips every 'v' after lowercasing, so V1.2 becomes 1.2.
        mainVersion = mainVersion.toLowerCase().replace("v", "");
        String subVersion = deviceInformation.getSubVersion();
        subVersion = subVersion.toLowerCase().replace("v", "");
        OtaNotifyEntity entity = new OtaNotifyEntity();
        entity.setMainVersion(mainVersion);
        entity.setSubVersion(subVersion);
        Logger.debug("LPAVSOTAManager", "mainversion === " + mainVersion + "   subversion === " + subVersion);
        // qa is 1 when the manager's debug switch is on, otherwise 0.
        String qa = LPAVSManager.getInstance(context).isSwitchDebug() ? "1" : "0";
        String url = checkUrl + "?project=" + project + "&mainversion=" + mainVersion + "&subversion=" + subVersion + "&qa=" + qa;
        Logger.debug("LPAVSOTAManager", "check Ota url = " + url);
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                // The request goes through an AwsInterceptor built from the credentials provider
                // for the execute-api service in us-east-1.
                AwsInterceptor awsInterceptor = new AwsInterceptor(credentialsProvider, "execute-api", "us-east-1");
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .addInterceptor(awsInterceptor)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                try {
                    // execute() blocks, which is why this runs on the pool thread.
                    Response response = okHttpClient.newCall(request).execute();
                    ResponseBody body = response.body();
                    if (body == null) {
                        callback.onError(new IOException("ResponseBody is null"));
                    } else {
                        if (response.isSuccessful()) {
                            String responseText = body.string();
                            body.close();
                            Logger.debug("LPAVSOTAManager", "response === " + responseText);
                            OtaEntity remoteOtaEntity = GsonCore.fromJson(responseText, OtaEntity.class);
                            // A null parse result or any status other than 0 counts as an error
                            // carrying the raw response text.
                            if (remoteOtaEntity == null || remoteOtaEntity.getStatus() != 0) {
                                callback.onError(new Exception("response message = " + responseText));
                            } else {
                                if (remoteOtaEntity.isHasUpdate()) {
                                    entity.setNewMainVersion(remoteOtaEntity.getRemoteMainVersion());
                                    entity.setNewSubVersion(remoteOtaEntity.getRemoteSubVersion());
                                    entity.setReleaseDate(remoteOtaEntity.getReleaseDate());
                                    entity.setReleaseNote(remoteOtaEntity.getReleaseNote());
                                    // When several .ota or .bin URLs are listed, the last one is
                                    // the one kept.
                                    for (String firmwareUrl : remoteOtaEntity.getFirmwareUrl()) {
                                        if (firmwareUrl.toLowerCase().endsWith(".ota") || firmwareUrl.toLowerCase().endsWith(".bin")) {
                                            entity.setFirmwareUrl(firmwareUrl);
                                        }
                                    }
                                    entity.setOtaEntity(remoteOtaEntity);
                                    callback.onSuccess(entity);
                                } else {
                                    // A null entity signals that no update is available.
                                    callback.onSuccess(null);
                                }
                            }
                        } else {
                            body.close();
                            callback.onError(new IOException("response is fail"));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 检查固件更新
     */
    public synchronized void check(@NonNull CheckOTACallback callback) {
        // Returns without calling this callback while another check is in flight.
        if (checking) {
            Logger.debug("LPAVSOTAManager", "正在检测升级...");
            return;
        }
        checking = true;
        // Everything after the flag runs on a pool thread outside the lock; the finally block
        // clears checking on every path.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                ResponseBody body = null;
                try {
                    if (deviceInformation == null) {
                        if (callback != null) {
                            callback.onError(new Exception("DeviceInformation is null"));
                        }
                        return;
                    }
                    Logger.debug("LPAVSOTAManager", "开始检查固件更新...");
                    String project = deviceInformation.getProject();
                    if (TextUtils.isEmpty(project)) {
                        project = deviceInformation.getDeviceName();
                        if (TextUtils.isEmpty(project)) {
                            Logger.debug("LPAVSOTAManager", "project为空...");
                            if (callback != null) {
                                callback.onError(new IllegalArgumentException("project is null"));
                            }
                            return;
                        }
                    }
                    project = project.toLowerCase();
                    Logger.debug("LPAVSOTAManager", "project === " + project);
                    String mainVersion = deviceInformation.getMainVersion();
                    mainVersion = mainVersion.toLowerCase().replace("v", "");
                    String subVersion = deviceInformation.getSubVersion();
                    subVersion = subVersion.toLowerCase().replace("v", "");
                    String dspVersion = deviceInformation.getDsp();
                    dspVersion = dspVersion.toLowerCase().replace("v", "");
                    OtaNotifyEntity entity = new OtaNotifyEntity();
                    // Tags the result with the subclass kind and whether the device reboots.
                    if (LPAVSOTAManager.this instanceof BESOtaManager){
                        entity.setType("bes");
                        entity.setReboot(false);
                    } else if (LPAVSOTAManager.this instanceof ActionOtaManager){
                        entity.setType("actions");
                        entity.setReboot(true);
                    }
                    entity.setMainVersion(mainVersion);
                    entity.setSubVersion(subVersion);
                    Logger.debug("LPAVSOTAManager", "mainversion === " + mainVersion + "   subversion === " + subVersion);
                    String qa = LPAVSManager.getInstance(context).isSwitchDebug() ? "1" : "0";
                    // Unlike the other overload, this query includes the DSP version.
                    String url = checkUrl + "?project=" + project + "&mainversion=" + mainVersion + "&subversion=" + subVersion + "&dspversion=" + dspVersion + "&qa=" + qa;
                    Logger.debug("LPAVSOTAManager", "check Ota url = " + url);
                    AWSCredentialsProvider credentialsProvider = new AWSCredentialsProvider() {
                        @Override
                        public AWSCredentials getCredentials() {
                            return new BasicAWSCredentials(context.getString(R.string.access_key), context.getString(R.string.secret_key));
                        }

                        @Override
                        public void refresh() {

                        }
                    };

                    AwsInterceptor awsInterceptor = new AwsInterceptor(credentialsProvider, "execute-api", "us-east-1");
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .addInterceptor(awsInterceptor)
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    response = okHttpClient.newCall(request).execute();
                    body = response.body();
                    if (body == null) {
                        if (callback != null) {
                            callback.onError(new Exception("body is null"));
                        }
                        return;
                    }
                    String responseText = body.string();
                    Logger.debug("LPAVSOTAManager", "response === " + responseText + " code = " + response.code());
                    if (response.isSuccessful()) {
                        OtaEntity remoteOtaEntity = GsonCore.fromJson(responseText, OtaEntity.class);
                        if (remoteOtaEntity == null || remoteOtaEntity.getStatus() != 0) {
                            callback.onError(new Exception("response message = " + responseText));
                        } else {
                            // The update flags come from string comparison: a remote main 2.1
                            // against a local 2.0 sets hasFWUpdate, and equal DSP strings leave
                            // hasDspUpdate false.
                            boolean hasFWUpdate = remoteOtaEntity.getRemoteMainVersion().compareToIgnoreCase(mainVersion) > 0 ||
                                    remoteOtaEntity.getRemoteSubVersion().compareToIgnoreCase(subVersion) > 0; // 是否有固件更新
                            boolean hasDspUpdate = remoteOtaEntity.getRemoteDspVersion().compareToIgnoreCase(dspVersion) > 0; // 是否有DSP更新
                            remoteOtaEntity.setHasFWUpdate(hasFWUpdate);
                            remoteOtaEntity.setHasDspUpdate(hasDspUpdate);
                            if (remoteOtaEntity.isHasUpdate()) {
                                entity.setNewMainVersion(remoteOtaEntity.getRemoteMainVersion());
                                entity.setNewSubVersion(remoteOtaEntity.getRemoteSubVersion());
                                entity.setReleaseDate(remoteOtaEntity.getReleaseDate());
                                entity.setReleaseNote(remoteOtaEntity.getReleaseNote());
                                // URLs containing cxdish_pack count as the DSP image and other
                                // .ota or .bin URLs as main firmware; empty entries are skipped,
                                // and each kind keeps its last match.
                                int otaFileCount = 0;
                                for (String firmwareUrl : remoteOtaEntity.getFirmwareUrl()) {
                                    if (!TextUtils.isEmpty(firmwareUrl)) {
                                        if (firmwareUrl.toLowerCase().contains("cxdish_pack")) {
                                            otaFileCount++;
                                            entity.setDspUrl(firmwareUrl);
                                        } else if (firmwareUrl.toLowerCase().endsWith(".ota") || firmwareUrl.toLowerCase().endsWith(".bin")) {
                                            otaFileCount++;
                                            entity.setFirmwareUrl(firmwareUrl);
                                        }
                                    }
                                }
                                remoteOtaEntity.setOtaFileCount(otaFileCount);
                                // Stored only when an update exists; start() later acts on this
                                // entity.
                                otaEntity = remoteOtaEntity;
                                if (callback != null) {
                                    callback.onSuccess(entity);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new Exception("response code = " + response.code() + " message = " + responseText));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e);
                    }
                } finally {
                    // Closing here covers the early returns and the exception path as well as
                    // success.
                    if (body != null) {
                        body.close();
                    }
                    checking = false;
                }
            }
        });
    }
}
