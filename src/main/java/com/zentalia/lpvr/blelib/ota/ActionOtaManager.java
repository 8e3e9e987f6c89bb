/*
 * Runs a firmware upgrade over Bluetooth as a request/reply exchange driven by the device's
 * answers. Once the superclass allows the upgrade, the firmware file is parsed and the device
 * version is queried. A matching module number leads to a handshake for the first part, and the
 * shake answer decides whether to start polling machine state. Each machine-state answer then
 * resends a package, sends the next one, moves to the next part, or finishes. Every query arms a
 * two-second main-thread timeout that allows one retry and is cancelled by the reply, and all
 * outgoing packets pass through sendCommand, which sends nothing once upgrading is false.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.actions.bean.PartInfo;
import com.zentalia.lpvr.blelib.ota.actions.bean.ShakeDataBean;
import com.zentalia.lpvr.blelib.ota.actions.utils.ActionsOTADataUtil;
import com.zentalia.lpvr.blelib.ota.actions.utils.ActionsOTAUtil;

import java.util.ArrayList;
import java.util.List;

public class ActionOtaManager extends LPAVSOTAManager {

    /**
     * These four fields are filled from the version answer; only moduleNum is compared, and the
     * others are only logged.
     */
    private short machinePid;
    private short machineVid;
    private char[] machineIdText;
    private char[] moduleNum;
    /**
     * Index of the part whose handshake was sent last; set when moving to the first or the next
     * part.
     */
    private byte partIndex;
    /**
     * Last reported progress fraction, from 0.01 up to 1.0, handed to updateProgress.
     */
    private float packageProgress;
    private ShakeDataBean shakeData;
    private PartInfo partInfo;
    /**
     * There is one flag per timeout message, 161 to 164. While a flag is false the next timeout
     * retries; once it is true a timeout fails the upgrade. The cancel methods reset the flag when
     * a reply arrives.
     */
    private boolean fwVersionChecked;
    private boolean machineStateChecked;
    private boolean shakeChecked;
    private boolean finishChecked;
    // Timeout handler: the first timeout retries the pending check, the second one fails the upgrade
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Timeouts and restarts that fire after stop() or after the upgrade has ended are
            // dropped here.
            if (!ActionOtaManager.this.isUpgrading()) return;
            switch (msg.what) {
                // Message 160 is the delayed restart scheduled when the shake answer reports an
                // unhandled state; usingOtaUrl picks which start path is repeated.
                case 160:
                    if (ActionOtaManager.this.usingOtaUrl) ActionOtaManager.this.startOTA(ActionOtaManager.this.firmwarePath);
                    else ActionOtaManager.this.start();
                    break;
                case 161:
                    if (!ActionOtaManager.this.fwVersionChecked) {
                        // The flag is set before the retry, so if the retried query also times
                        // out, the else branch fails the upgrade.
                        ActionOtaManager.this.fwVersionChecked = true;
                        ActionOtaManager.this.checkFwVersion();
                    } else {
                        ActionOtaManager.this.onUpgradeError();
                    }
                    break;
                case 162:
                    if (!ActionOtaManager.this.machineStateChecked) {
                        ActionOtaManager.this.machineStateChecked = true;
                        ActionOtaManager.this.checkMachineState();
                    } else {
                        ActionOtaManager.this.onUpgradeError();
                    }
                    break;
                case 163:
                    if (!ActionOtaManager.this.shakeChecked) {
                        ActionOtaManager.this.shakeChecked = true;
                        ActionOtaManager.this.checkShakeStatus();
                    } else {
                        ActionOtaManager.this.onUpgradeError();
                    }
                    break;
                case 164:
                    if (!ActionOtaManager.this.finishChecked) {
                        ActionOtaManager.this.finishChecked = true;
                        ActionOtaManager.this.finishUpdate();
                    } else {
                        ActionOtaManager.this.onUpgradeError();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public ActionOtaManager(Context context) {
        this(context, null);
    }

    public ActionOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }

    @Override
    public void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        try {
            // Clears timeouts and retry flags left over from an earlier attempt, so a stale timer
            // cannot fire into this one.
            cancelAllChecks();
            // Only one part is built, from the file at firmwarePath, so the list handed to
            // ShakeDataBean has exactly one entry.
            this.partInfo = new PartInfo(this.firmwarePath);
            this.partInfo.parse();
            List<PartInfo> partInfoList = new ArrayList<>();
            partInfoList.add(this.partInfo);
            this.shakeData = new ShakeDataBean(partInfoList);
            checkFwVersion();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ActionOtaManager", "onOtaCanUpgrade error = " + e.getMessage());
            onUpgradeError();
        }
    }

    @Override
    public void onReceive(byte[] bytes) {
        byte[] data;
        // Header fields are read at fixed offsets: head at 0, key at 4, total length at 6, data
        // length at 8 and checksum at 12. Frames with an unknown head or key are dropped without
        // any reply.
        short head = ActionsOTAUtil.readHeaderShort(bytes, 0);
        if (!ActionsOTADataUtil.isValidHead(head)) {
            Logger.debug("ActionOtaManager", "not ValidHead head" + head);
            return;
        }
        short key = ActionsOTAUtil.readHeaderShort(bytes, 4);
        if (!ActionsOTADataUtil.isValidKey(key)) {
            Logger.debug("ActionOtaManager", "not ValidKey key" + key);
            return;
        }
        short totalLen = ActionsOTAUtil.readShort(bytes, 6);
        short dataLen = ActionsOTAUtil.readShort(bytes, 8);
        short dataCheckSum = ActionsOTAUtil.readShort(bytes, 12);
        // Payload length is the total length minus the header, computed as a short. For example, a
        // total of HEADER_LENGTH + 12 copies 12 bytes starting right after the header, while a
        // total at or below the header size yields an empty payload.
        short validDataLen = (short)(totalLen - ActionsOTADataUtil.HEADER_LENGTH);
        if (validDataLen > 0) {
            data = new byte[validDataLen];
            System.arraycopy(bytes, ActionsOTADataUtil.HEADER_LENGTH, data, 0, validDataLen);
        } else {
            data = new byte[0];
        }
        // Any exception during handling, such as reading past a payload shorter than expected,
        // fails the upgrade instead of propagating.
        try {
            handleResponse(key, dataLen, dataCheckSum, data);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("ActionOtaManager", e.getMessage());
            onUpgradeError();
        }
    }

    private void handleResponse(int key, int dataLen, int dataCheckSum, byte[] data) {
        // Answers use group 5 with the same second value as the group-3 query they reply to: 112
        // for version, 114 for shake and 113 for machine state.
        if (key == ActionsOTADataUtil.makeKey(5, 112)) {
            cancelFwVersionCheck();
            Logger.debug("ActionOtaManager", "keyAnsVersion length = " + data.length + "\nkeyAnsVersion " + ActionsOTAUtil.formatBytes(data, data.length));
            // Version payload: two shorts at offsets 0 and 2, four chars at 4, and eight chars of
            // module number at 8 when the payload is longer than 8 bytes; a shorter payload falls
            // back to UNKNOWN.
            this.machinePid = ActionsOTAUtil.readShort(data, 0);
            this.machineVid = ActionsOTAUtil.readShort(data, 2);
            this.machineIdText = ActionsOTAUtil.readChars(data, 4, 4);
            if (data.length > 8) this.moduleNum = ActionsOTAUtil.readChars(data, 8, 8);
            else this.moduleNum = "UNKNOWN".toCharArray();
            Logger.debug("ActionOtaManager", "keyAnsVersion machinePID :" + this.machinePid + "machineVID :" + this.machineVid + "machineVersion :" + String.valueOf(this.machineIdText).trim() + "moduleNum :" + String.valueOf(this.moduleNum).trim());
            // The upgrade continues only if the trimmed module number equals the part's, or the
            // part reports PLAIN_PARTITION, which is accepted for any device.
            if (!TextUtils.equals(String.valueOf(this.moduleNum).trim(), this.partInfo.getModuleNum()) && !TextUtils.equals(this.partInfo.getModuleNum(), PartInfo.PLAIN_PARTITION)) {
                Logger.error("ActionOtaManager", "固件设备不匹配");
                onUpgradeError();
                return;
            }
            sendFirstPart();
        } else if (key == ActionsOTADataUtil.makeKey(5, 114)) {
            cancelShakeStatusCheck();
            Logger.debug("ActionOtaManager", "keyAnsShake length " + data.length + "\nkeyAnsShake " + ActionsOTAUtil.formatBytes(data, data.length));
            // The first payload byte is the shake state. States 0 and 1 resend the first part's
            // handshake, and states 2 and 5 move on to polling the machine state.
            byte shakeStateData = data[0];
            Logger.debug("ActionOtaManager", "keyAnsShake shakeStateData :" + shakeStateData);
            switch (shakeStateData) {
                case 0:
                case 1:
                    sendPartByIndex(this.shakeData.getFirstPartIndex());
                    break;
                case 2:
                    Logger.debug("ActionOtaManager", "keyAnsShake :SHAKE_STATE_READY");
                    checkMachineState();
                    break;
                case 5:
                    Logger.debug("ActionOtaManager", "keyAnsShake :SHAKE_STATE_RESUME_BROKEN");
                    checkMachineState();
                    break;
                case 3:
                    onUpgradeError();
                    break;
                // State 4 and any value not listed clear the device's upgrade data and schedule a
                // restart after 2 s. Any pending restart is removed first, so only one is ever
                // queued.
                case 4:
                default:
                    resetMachineData();
                    if (this.handler.hasMessages(160)) this.handler.removeMessages(160);
                    this.handler.sendEmptyMessageDelayed(160, 2000L);
                    break;
            }
        } else if (key == ActionsOTADataUtil.makeKey(5, 113)) {
            cancelMachineStateCheck();
            // Machine-state payload: package index as a short at offset 8, part number at 10 and
            // package state at 11. States outside 0 to 3 are ignored.
            int packageIndex = ActionsOTAUtil.readShort(data, 8);
            byte partNum = data[10];
            switch (data[11]) {
                case 0:
                    Logger.debug("ActionOtaManager", "wrong " + packageIndex + "resend");
                    // State 0 resends the same package and polls the state again.
                    sendPartData(this.shakeData.getPackageData(partNum, (short)packageIndex));
                    checkMachineState();
                    break;
                case 1:  // correct, so send the next
                    // Progress is fixed at 0.01 for parts with fewer than 50 packages. Otherwise
                    // it is index / count + 0.01, capped at 1.0; for example, index 99 of 200
                    // gives 0.505.
                    if (this.shakeData.getPackageCount(partNum) < 50) this.packageProgress = 0.01F;
                    else {
                        this.packageProgress = (float) packageIndex / this.shakeData.getPackageCount(partNum) + 0.01F;
                        if (this.packageProgress >= 1.0F) this.packageProgress = 1.0F;
                    }
                    updateProgress(this.packageProgress, false);
                    // Indexes are zero-based, so the last package is count - 1. After it comes
                    // either finishUpdate for the last part or a handshake for the next part.
                    if (packageIndex < this.shakeData.getPackageCount(partNum) - 1) {
                        Logger.debug("ActionOtaManager", "correct " + packageIndex + "send next");
                        sendPartData(this.shakeData.getPackageData(partNum, (short)(packageIndex + 1)));
                        checkMachineState();
                    } else if (this.shakeData.isLastPart(partNum)) {
                        Logger.debug("ActionOtaManager", "last part ,send finish ");
                        finishUpdate();
                    } else {
                        Logger.debug("ActionOtaManager", "not last part,shake next part  ");
                        this.partIndex = this.shakeData.getNextPartIndex(partNum);
                        sendPartByIndex(this.partIndex);
                    }
                    break;
                case 2:
                    Logger.debug("ActionOtaManager", "PACKAGE_STATE_COMPLETE_AND_REBOOT ");
                    // The finish timeout armed by finishUpdate is cancelled here, since this state
                    // is the answer it waits for.
                    cancelFinishCheck();
                    this.shakeData.reset();
                    confirmUpdateAndReboot();
                    onUpgradeSuccess();
                    break;
                case 3:
                    Logger.debug("ActionOtaManager", "PACKAGE_STATE_ERROR_AND_RESET ");
                    onUpgradeError();
                    resetMachineData();
                    break;
            }
        }
    }

    @Override
    public void stop() {
        cancelAllChecks();
        // The reset must go out before upgrading is cleared, because sendCommand sends nothing
        // once the flag is false.
        resetMachineData();
        upgrading = false;
    }

    /**
     * Each cancel method removes its pending timeout and clears its retry flag, so the next query
     * of that kind again gets one retry.
     */
    private void cancelFwVersionCheck() {
        if (this.handler.hasMessages(161)) this.handler.removeMessages(161);
        this.fwVersionChecked = false;
    }

    private void cancelMachineStateCheck() {
        if (this.handler.hasMessages(162)) this.handler.removeMessages(162);
        this.machineStateChecked = false;
    }

    private void cancelShakeStatusCheck() {
        if (this.handler.hasMessages(163)) this.handler.removeMessages(163);
        this.shakeChecked = false;
    }

    private void cancelFinishCheck() {
        if (this.handler.hasMessages(164)) this.handler.removeMessages(164);
        this.finishChecked = false;
    }

    private void cancelAllChecks() {
        cancelFwVersionCheck();
        cancelMachineStateCheck();
        cancelShakeStatusCheck();
        cancelFinishCheck();
    }

    private void sendFirstPart() {
        this.partIndex = this.shakeData.getFirstPartIndex();
        sendPartByIndex(this.partIndex);
    }

    /**
     * Sends the part's handshake and then polls the shake status; the shake answer decides what
     * happens next.
     */
    private void sendPartByIndex(byte partIndex) {
        sendHandShake(this.shakeData.getShakeData(partIndex));
        checkShakeStatus();
    }

    /**
     * Package data has no timeout of its own; callers follow it with checkMachineState, whose
     * answer reports how the package was received.
     */
    private void sendPartData(byte[] data) {
        sendCommand(ActionsOTADataUtil.makeKey(4, 113), 0, 0, data);
    }

    private void checkFwVersion() {
        Logger.debug("ActionOtaManager", "checkFWVersion...");
        // Any pending timeout is replaced and a new one is armed before the query is sent, so each
        // query has exactly one two-second timer.
        if (this.handler.hasMessages(161)) this.handler.removeMessages(161);
        this.handler.sendEmptyMessageDelayed(161, 2000L);
        sendCommand(ActionsOTADataUtil.makeKey(3, 112), 0, 0, null);
    }

    private void checkShakeStatus() {
        Logger.debug("ActionOtaManager", "checkShakeStatus...");
        if (this.handler.hasMessages(163)) this.handler.removeMessages(163);
        this.handler.sendEmptyMessageDelayed(163, 2000L);
        sendCommand(ActionsOTADataUtil.makeKey(3, 114), 0, 0, null);
    }

    private void sendHandShake(byte[] data) {
        Logger.debug("ActionOtaManager", "handShake...");
        sendCommand(ActionsOTADataUtil.makeKey(4, 112), 0, 0, data);
    }

    private void checkMachineState() {
        Logger.debug("ActionOtaManager", "checkMachineState...");
        if (this.handler.hasMessages(162)) this.handler.removeMessages(162);
        this.handler.sendEmptyMessageDelayed(162, 2000L);
        sendCommand(ActionsOTADataUtil.makeKey(3, 113), 0, 0, null);
    }

    private void finishUpdate() {
        Logger.debug("ActionOtaManager", "finishUpdate");
        if (this.handler.hasMessages(164)) this.handler.removeMessages(164);
        this.handler.sendEmptyMessageDelayed(164, 2000L);
        sendCommand(ActionsOTADataUtil.makeKey(4, 116), 0, 0, null);
        // 20 ms later the machine state is polled; an answer with state 2 cancels the finish
        // timeout and completes the upgrade.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionOtaManager.this.checkMachineState();
            }
        },  20L);
    }

    private void confirmUpdateAndReboot() {
        Logger.debug("ActionOtaManager", "confirmUpdateAndReboot");
        sendCommand(ActionsOTADataUtil.makeKey(4, 114), 0, 0, null);
    }

    private void resetMachineData() {
        Logger.debug("ActionOtaManager", "resetMachineData");
        sendCommand(ActionsOTADataUtil.makeKey(4, 115), 0, 0, null);
    }

    /**
     * Synchronized so calls from different threads send one packet at a time. The packet is built
     * separately for the Bluetooth manager and for the listener, and every call in this class
     * passes 0 for both reserved values.
     */
    private synchronized void sendCommand(int key, int reserved0, int reserved1, byte[] data) {
        if (isUpgrading()) {
            if (this.btManager != null) this.btManager.sendData(ActionsOTADataUtil.buildPacket(key, reserved0, reserved1, data));
            if (this.actionOtaListener != null) this.actionOtaListener.onSendData(ActionsOTADataUtil.buildPacket(key, reserved0, reserved1, data));
        }
    }
}
