/*
 * Bridges a BLE manager to React Native. JavaScript calls build command frames and send them to a
 * device address. The device's answers come back asynchronously through a BleListener, which
 * decodes them into named device events. Because of this, the frame-sending query methods only
 * send a request, and their data arrives later as an event whose name getConstants publishes.
 * Commands the device starts on its own are acknowledged from inside the same listener. The check
 * method runs a firmware update check, answers its callback with state 0, 1 or 2, and hands
 * downloaded firmware bytes to the manager.
 */
package com.selnevex.ble;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.selnevex.ble.callback.BleDeviceInfo;
import com.selnevex.ble.manager.BleListener;
import com.selnevex.ble.manager.BleManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LPAVSBLEManagerRN extends ReactContextBaseJavaModule implements BleManager {
    private static final String TAG = "";

    // Command codes of the device responses
    private static final int SET_EQ_ACK = 0x8001;
    private static final int GET_EQ_ACK = 0x8002;
    private static final int SET_VOLUME_ACK = 0x8003;
    private static final int GET_VOLUME_ACK = 0x8004;
    private static final int SET_SOUND_MODE_ACK = 0x8005;
    private static final int GET_SOUND_MODE_ACK = 0x8006;
    private static final int SET_AUDIO_SOURCE_ACK = 0x8007;
    private static final int GET_AUDIO_SOURCE_ACK = 0x8008;
    private static final int START_OTA_ACK = 0x800A;
    private static final int GET_DEVICE_FEATURE_ACK = 0x800B;
    /**
     * Unlike the acknowledgement codes above it, this code is not a reply: it arrives unsolicited
     * through onActiveCommand.
     */
    private static final int OP_LINK_CMD = 0x800C;
    private static final int GET_POWER_ON_OFF_ACK = 0x800F;

    /**
     * Event names emitted to JavaScript; getConstants exports these same strings, so renaming one
     * changes both the emitted name and the exported constant.
     */
    private String EVENT_FOUND_DEVICE = "event_found_device";
    private String EVENT_DEVICE_STATE_CHANGE = "event_device_state_change";
    private String EVENT_GET_EQ = "event_get_eq";
    private String EVENT_GET_VOLUME = "event_get_volume";
    private String EVENT_GET_SOUND_MODE = "event_get_sound_mode";
    private String EVENT_GET_AUDIO_SOURCE = "event_get_audio_source";
    private String EVENT_GET_DEVICE_INFO = "event_get_device_info";
    private String EVENT_GET_POWER_ON_OFF = "event_get_power_on_off";
    private String EVENT_GET_DEVICE_FEATURE = "event_get_device_feature";
    private String EVENT_NOTIFY_TWS_STATE = "event_notify_tws_state";
    private String EVENT_OTA = "event_ota";
    /**
     * Values of the "state" key in EVENT_OTA maps, also exported through getConstants so
     * JavaScript can compare against them.
     */
    private int EVENT_OTA_START = 0;
    private int EVENT_OTA_STOP_SUCCESS = 1;
    private int EVENT_OTA_STOP_FAIL = 2;
    private int EVENT_START_OTA_PROGRESS = 3;
    private final ReactApplicationContext mReactContext;
    private final BleManager mBleManager;
    /**
     * Assigned in check from the BT manager and read again inside the download callback to rebuild
     * the firmware file path.
     */
    private LPAVSOTAManager lpavsotaManager;

    public LPAVSBLEManagerRN(ReactApplicationContext mReactContext) {
        super(mReactContext);
        this.mReactContext = mReactContext;
        // Every call in this module goes through this manager; the module's own BleManager methods
        // mostly just forward to it.
        mBleManager = BleManagerHolder.getBleManager(mReactContext);
        // The manager's listeners are cleared before this module adds its own, so a repeated
        // construction does not leave an earlier listener emitting the same events twice.
        mBleManager.clearListener();
        mBleManager.addListener(new BleListener() {
            @Override
            public void onConnectionReset() {
                Logger.debug(TAG, "");
            }

            @Override
            public void onAllDisconnected() {
                Logger.debug(TAG, "onStopScan\uff1a end ");
            }

            @Override
            public void onDeviceFound(BleDeviceInfo deviceInfo) {
                // Scan results are flattened into a five-field map and emitted as
                // EVENT_FOUND_DEVICE; the connection callback below uses the same keys, so
                // JavaScript can parse both events one way.
                Logger.debug(TAG, "onFound\uff1a " + deviceInfo.toString());
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("name", deviceInfo.getName());
                writableMap.putString("", deviceInfo.getAddress());
                writableMap.putString("BT_MAC", deviceInfo.getMac());
                writableMap.putInt("state", deviceInfo.getState());
                writableMap.putInt("customerId", deviceInfo.getCustomerId());
                sendEvent(EVENT_FOUND_DEVICE, writableMap);
            }

            @Override
            public void onDeviceConnected(BleDeviceInfo deviceInfo) {
                // Emits EVENT_DEVICE_STATE_CHANGE with the device's current state value, so
                // JavaScript tells connection changes apart by the "state" field rather than by
                // event name.
                Logger.debug(TAG, "onStateChange\uff1a " + deviceInfo.toString());
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("name", deviceInfo.getName());
                writableMap.putString("", deviceInfo.getAddress());
                writableMap.putString("BT_MAC", deviceInfo.getMac());
                writableMap.putInt("state", deviceInfo.getState());
                writableMap.putInt("customerId", deviceInfo.getCustomerId());
                sendEvent(EVENT_DEVICE_STATE_CHANGE, writableMap);
            }

            @Override
            public void onOtaStart(BleDeviceInfo deviceInfo) {
                Logger.info(TAG, " startOta: " + deviceInfo.getAddress());
                WritableMap map = Arguments.createMap();
                map.putInt("state", EVENT_OTA_START);
                // The start event always carries progress 0 and the stop events carry 1,
                // bracketing the values passed through by onOtaProgress.
                map.putDouble("progress", 0);
                sendEvent(EVENT_OTA, map);
            }

            @Override
            public void onOtaStop(BleDeviceInfo deviceInfo, int result) {
                Logger.info(TAG, "" + deviceInfo.getAddress());
                // Only a result of exactly 1 counts as success. For example, 0 or -1 both map to
                // EVENT_OTA_STOP_FAIL (2).
                int state = 1 == result ? EVENT_OTA_STOP_SUCCESS : EVENT_OTA_STOP_FAIL;
                WritableMap map = Arguments.createMap();
                map.putInt("state", state);
                map.putDouble("progress", 1);
                sendEvent(EVENT_OTA, map);
            }

            @Override
            public void onOtaProgress(BleDeviceInfo deviceInfo, double progress) {
                Logger.info(TAG, " otaProgress: " + deviceInfo.getAddress() + "   : " + progress);
                WritableMap map = Arguments.createMap();
                map.putInt("state", EVENT_START_OTA_PROGRESS);
                map.putDouble("progress", progress);
                sendEvent(EVENT_OTA, map);
            }

            /**
             * Handles the device's response to a command sent by the app.
             *
             * @param commandCode     response command code
             * @param parameterLength length of the payload
             * @param parameter       payload bytes
             */
            @Override
            public void onCommandResponse(int errorCode, int commandCode, int parameterLength, byte[] parameter) {
                // Used only by the power on/off case; the other cases decode into their own
                // locals.
                int value;
                Logger.debug(TAG, "onCommandResponse  commandCode: " + commandCode);

                // Set acknowledgements only log. Get responses are length-checked, decoded into
                // unsigned ints and emitted as events. Any code not listed falls to default and is
                // ignored.
                switch (commandCode) {
                    // Set Eq
                    case SET_EQ_ACK:
                        Logger.debug(TAG, "Set EQ Success");
                        break;

                    // Get Eq
                    case GET_EQ_ACK:
                        // A length mismatch returns before any event is sent, so JavaScript
                        // receives nothing for a malformed reply. The byte reads below rely on
                        // parameterLength matching the payload.
                        if (parameterLength != 2) {
                            Logger.error(TAG, "Get EQ parameter error: " + Arrays.toString(parameter));
                            return;
                        }
                        // Masking with 0xFF reads the byte as unsigned: 0xF6, which is -10 as a
                        // Java byte, becomes 246. Every decoded value therefore lies in 0 to 255.
                        int bass = (parameter[0] & 0xFF);
                        int treble = (parameter[1] & 0xFF);
                        Logger.debug(TAG, "Get EQ Bass: " + bass + "  Treble\uff1a " + treble);
                        WritableMap writableMapGetEq = Arguments.createMap();
                        writableMapGetEq.putInt("Bass", bass);
                        writableMapGetEq.putInt("Treble", treble);
                        sendEvent(EVENT_GET_EQ, writableMapGetEq);
                        break;

                    // Set Volume
                    case SET_VOLUME_ACK:
                        Logger.debug(TAG, "Set Volume Success");
                        break;

                    // Get Volume
                    case GET_VOLUME_ACK:
                        // A volume reply is exactly three bytes, read in order as sync, left and
                        // right.
                        if (parameterLength != 3) {
                            Logger.error(TAG, "Get Volume parameter error: " + Arrays.toString(parameter));
                            return;
                        }
                        int sync = (parameter[0] & 0xFF);
                        int left = (parameter[1] & 0xFF);
                        int right = (parameter[2] & 0xFF);
                        Logger.debug(TAG, "Get Volume Sync:" + sync + "  Left:" + left + "  Right:" + right);

                        WritableMap writableMapGetVolume = Arguments.createMap();
                        writableMapGetVolume.putInt("Sync", sync);
                        writableMapGetVolume.putInt("Left", left);
                        writableMapGetVolume.putInt("Right", right);
                        sendEvent(EVENT_GET_VOLUME, writableMapGetVolume);

                        break;

                    // Set Sound mode
                    case SET_SOUND_MODE_ACK:
                        Logger.debug(TAG, "Set Sound mode Success");
                        break;

                    // Get Sound mode
                    case GET_SOUND_MODE_ACK:
                        // A sound mode reply is three bytes: the mode, then one value for each of
                        // two devices.
                        if (parameterLength != 3) {
                            Logger.error(TAG, "Get Sound mode parameterLength: " + parameterLength);
                            return;
                        }
                        int soundMode = (parameter[0] & 0xFF);
                        int soundModeDevice1 = (parameter[1] & 0xFF);
                        int soundModeDevice2 = (parameter[2] & 0xFF);
                        Logger.debug(TAG, "Get Sound mode  soundMode\uff1a " + soundMode + ",  soundModeDevice1: " + soundModeDevice1 + "\uff0c soundModeDevice2\uff1a" + soundModeDevice2);

                        WritableMap writableMapGetSoundMode = Arguments.createMap();
                        writableMapGetSoundMode.putInt("soundMode", soundMode);
                        writableMapGetSoundMode.putInt("soundModeDevice1", soundModeDevice1);
                        writableMapGetSoundMode.putInt("soundModeDevice2", soundModeDevice2);
                        sendEvent(EVENT_GET_SOUND_MODE, writableMapGetSoundMode);
                        break;

                    // Set Audio source
                    case SET_AUDIO_SOURCE_ACK:
                        Logger.debug(TAG, "Set audio source Success");
                        break;

                    // Get Audio source
                    case GET_AUDIO_SOURCE_ACK:
                        // An audio source reply is two bytes: the source, then the mix value.
                        if (parameterLength != 2) {
                            Logger.error(TAG, "Get audio source parameterLength: " + parameterLength);
                            return;
                        }
                        int audioSource = (parameter[0] & 0xFF);
                        int mix = (parameter[1] & 0xFF);
                        Logger.debug(TAG, "Get audio source  audioSource\uff1a " + audioSource + ", MIX: " + mix);

                        WritableMap writableMapGetAudioSource = Arguments.createMap();
                        writableMapGetAudioSource.putInt("audioSource", audioSource);
                        writableMapGetAudioSource.putInt("MIX", mix);
                        sendEvent(EVENT_GET_AUDIO_SOURCE, writableMapGetAudioSource);
                        break;

                    case START_OTA_ACK:
                        Logger.debug(TAG, "Start OTA Success");
                        break;

                    case GET_DEVICE_FEATURE_ACK:
                        // parseDeviceFeature does its own length check and emits its own event, so
                        // nothing more happens in this case.
                        parseDeviceFeature(parameterLength, parameter);
                        break;

                    case GET_POWER_ON_OFF_ACK:
                        // A power reply is a single byte. It is emitted as a bare int, not a map,
                        // through the int overload of sendEvent.
                        if (parameterLength != 1) {
                            Logger.error(TAG, "Get power on/off parameterLength: " + parameterLength);
                            return;
                        }
                        value = (parameter[0] & 0xFF);
                        sendEvent(EVENT_GET_POWER_ON_OFF, value);
                        break;

                    default:
                        break;
                }
            }

            /**
             * Handles a command sent by the device on its own.
             *
             * @param address         address of the device
             * @param commandCode     command code
             * @param parameterLength length of the payload
             * @param parameter       payload bytes
             */
            @Override
            public void onActiveCommand(String address, int commandCode, int parameterLength, byte[] parameter) {
                // The code is logged in hex here, whereas onCommandResponse logs it in decimal.
                Logger.debug(TAG, "onCommandActive  commandCode: " + Integer.toHexString(commandCode));

                switch (commandCode) {
                    // Every link command is answered with an empty payload
                    case OP_LINK_CMD:
                        // Only a payload of exactly one byte is inspected. Both wrong-length
                        // branches log and still send the empty reply, so the device is answered
                        // on every path.
                        if (parameterLength > 1) {
                            Logger.error(TAG, "OP_LINK_CMD : 0x800c : \u53c2\u6570\u957f\u5ea6\u9519\u8bef parameterLength: " + parameterLength);
                            sendData(address, new byte[]{});
                        } else if (parameterLength < 1) {
                            Logger.error(TAG, "OP_LINK_CMD : 0x800c : \u53c2\u6570\u957f\u5ea6\u9519\u8bef parameterLength: " + parameterLength);
                            sendData(address, new byte[]{});
                        } else {
                            // A first byte of 0x01 clears the stored auto-connection address
                            // before replying; any other value only gets the reply.
                            if (parameter[0] == 0x01) {
                                Logger.debug(TAG, "OP_LINK_CMD  \u8bbe\u5907\u4e3b\u52a8\u65ad\u5f00\u94fe\u63a5 ");
                                clearAutoConnectionAddress();
                            }
                            sendData(address, new byte[]{});
                        }
                        break;
                    default:
                        break;
                }

            }

            private void parseDeviceFeature(int parameterLength, byte[] parameter) {
                // Feature replies must be exactly seven bytes; any other length logs and emits
                // nothing.
                if (parameterLength != 7) {
                    Logger.error(TAG, "Get device feature on off parameterLength: " + parameterLength);
                    return;
                }
                // Decoding of the seven bytes is left to DeviceFeature.fromBytes; this method only
                // maps its getters onto event keys.
                DeviceFeature deviceFeature = DeviceFeature.fromBytes(parameter);
                Logger.debug(TAG, "deviceFeature: " + deviceFeature.toString());

                // The keys below are what JavaScript receives for each feature flag, so a spelling
                // change here changes the event's contract.
                WritableMap writableMap = Arguments.createMap();
                writableMap.putBoolean("isSupportEQ", deviceFeature.isSupportEQ());
                writableMap.putBoolean("isSupportSyncVolme", deviceFeature.isSupportSyncVolume());
                writableMap.putBoolean("isSupportIndepentVolume", deviceFeature.isSupportIndependentVolume());
                writableMap.putBoolean("isSupportDualStereo", deviceFeature.isSupportDualStereo());
                writableMap.putBoolean("isSupportLeftRightChanel", deviceFeature.isSupportLeftRightChannel());
                writableMap.putBoolean("isSupportDualStereoConnect", deviceFeature.isSupportDualStereoConnect());
                writableMap.putBoolean("isSupportDualStereoDisconnect", deviceFeature.isSupportDualStereoDisconnect());
                writableMap.putBoolean("isSupportAudioSourceBlutooth", deviceFeature.isSupportAudioSourceBluetooth());
                writableMap.putBoolean("isSupportMIX", deviceFeature.isSupportMix());
                writableMap.putBoolean("isSupportAuxInOrOptical", deviceFeature.isSupportAuxInOrOptical());
                writableMap.putBoolean("isSupportLineIn", deviceFeature.isSupportLineIn());
                writableMap.putBoolean("isSupportOptical", deviceFeature.isSupportOptical());
                writableMap.putBoolean("isSupportPowerOnOff", deviceFeature.isSupportPowerOnOff());

                // The TWS number and device type are sent as ints, unlike the boolean flags above.
                writableMap.putInt("isSupportTWSNumber", deviceFeature.getTwsNumber());

                writableMap.putInt("DeviceType", deviceFeature.getDeviceType());

                sendEvent(EVENT_GET_DEVICE_FEATURE, writableMap);

            }

        });
    }

    @Override
    public Map<String, Object> getConstants() {
        // React Native reads this map when the module is set up and exposes the entries as
        // constants on the JavaScript module. Event names and OTA state codes therefore have a
        // single source.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("EVENT_FOUND_DEVICE", EVENT_FOUND_DEVICE);
        constants.put("EVENT_DEVICE_STATE_CHANGE", EVENT_DEVICE_STATE_CHANGE);
        constants.put("EVENT_GET_EQ", EVENT_GET_EQ);
        constants.put("EVENT_GET_VOLUME", EVENT_GET_VOLUME);
        constants.put("EVENT_GET_SOUND_MODE", EVENT_GET_SOUND_MODE);
        constants.put("EVENT_GET_AUDIO_SOURCE", EVENT_GET_AUDIO_SOURCE);
        constants.put("EVENT_GET_DEVICE_INFO", EVENT_GET_DEVICE_INFO);
        constants.put("EVENT_GET_POWER_ON_OFF", EVENT_GET_POWER_ON_OFF);
        constants.put("EVENT_GET_DEVICE_FEATURE", EVENT_GET_DEVICE_FEATURE);
        constants.put("EVENT_NOTIFY_TWS_STATE", EVENT_NOTIFY_TWS_STATE);
        constants.put("EVENT_OTA", EVENT_OTA);
        constants.put("EVENT_OTA_START", EVENT_OTA_START);
        constants.put("EVENT_OTA_STOP_SUCCESS", EVENT_OTA_STOP_SUCCESS);
        constants.put("EVENT_OTA_STOP_FAIL", EVENT_OTA_STOP_FAIL);
        constants.put("EVENT_START_OTA_PROGRESS", EVENT_START_OTA_PROGRESS);
        return constants;
    }

    @Override
    public String getName() {
        return TAG;
    }

    private void sendEvent(String eventName, WritableMap params) {
        // Only the map and int overloads log before emitting; the array and double overloads emit
        // silently.
        Logger.debug(TAG, "eventName: " + eventName + " | " + params.toHashMap().toString());
        // Emits through the RCTDeviceEventEmitter JS module, so the event reaches JavaScript
        // listeners subscribed to this exact name.
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendEvent(String eventName, WritableArray params) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendEvent(String eventName, int params) {
        Logger.debug(TAG, "eventName: " + eventName + " | " + params);
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendEvent(String eventName, double params) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void btIsConnectedByAddress(String address, Callback callback) {
        // The bridge overload returns its result through the callback, because methods exposed to
        // React Native return void; it delegates to the interface overload below.
        boolean isConnectedByAddress = btIsConnectedByAddress(address);
        Logger.debug(TAG, "isConnectedByAddress: " + isConnectedByAddress);
        callback.invoke(isConnectedByAddress);
    }

    @Override
    public boolean btIsConnectedByAddress(String address) {
        return mBleManager.btIsConnectedByAddress(address);
    }

    @Override
    @ReactMethod
    public void startScan() {
        // Scan results arrive later through onDeviceFound as EVENT_FOUND_DEVICE events.
        mBleManager.startScan();
    }

    @Override
    @ReactMethod
    public void stopScan() {
        mBleManager.stopScan();
    }

    @Override
    public boolean sendData(String address, byte[] data) {
        // Every frame-sending method in this module goes through here. Those React methods drop
        // the returned boolean, so JavaScript learns of success only from a later response event.
        return mBleManager.sendData(address, data);
    }

    @Override
    @ReactMethod
    public void connect(String address) {
        // Connection results arrive through onDeviceConnected, not as a return value.
        mBleManager.connect(address);
    }

    @ReactMethod
    public void disconnect(String address) {
        // A disconnect from JavaScript also clears the stored auto-connection address, because it
        // routes to the clearing variant.
        disconnectAndClearAutoConnectionAddress(address);
    }

    @Override
    public void disconnectAndClearAutoConnectionAddress(String address) {
        mBleManager.disconnectAndClearAutoConnectionAddress(address);
    }

    @Override
    public void clearListener() {

    }

    @Override
    public void addListener(BleListener bleListener) {

    }

    @ReactMethod
    public void setEq(String address, int bass, int treble) {
        // Each int is narrowed to a byte before framing, so values above 255 wrap: 300 becomes 44.
        // The reply arrives as SET_EQ_ACK, which only logs.
        sendData(address, CommandFrames.buildSetEq((byte) bass, (byte) treble));
    }

    @ReactMethod
    public void getEq(String address) {
        // Sends a fixed request frame; the answer comes back as GET_EQ_ACK and is emitted as
        // EVENT_GET_EQ with Bass and Treble.
        sendData(address, CommandFrames.getEqTemplate);
    }

    @ReactMethod
    public void setVolume(String address, int sync, int left, int right) {
        // All three values are narrowed to bytes; the reply is SET_VOLUME_ACK, which only logs.
        sendData(address, CommandFrames.buildSetVolume((byte) sync, (byte) left, (byte) right));
    }

    @ReactMethod
    public void getVolume(String address) {
        // The reply is decoded in the GET_VOLUME_ACK case and emitted as EVENT_GET_VOLUME.
        sendData(address, CommandFrames.getVolumeTemplate);
    }

    @ReactMethod
    public void setSoundMode(String address, int soundMode, int soundDevice) {
        // Both arguments are narrowed to bytes; the device acknowledges with SET_SOUND_MODE_ACK.
        sendData(address, CommandFrames.buildSetSoundMode((byte) soundMode, (byte) soundDevice));
    }

    @ReactMethod
    public void getSoundMode(String address) {
        // The reply is emitted as EVENT_GET_SOUND_MODE after its three-byte length check.
        sendData(address, CommandFrames.getSoundModeTemplate);
    }

    @ReactMethod
    public void setAudioSource(String address, int audioSource, int mix) {
        // The source and mix values are narrowed to bytes; the acknowledgement only logs.
        sendData(address, CommandFrames.buildSetAudioSource((byte) audioSource, (byte) mix));
    }

    @ReactMethod
    public void getAudioSource(String address) {
        // The reply is emitted as EVENT_GET_AUDIO_SOURCE with audioSource and MIX.
        sendData(address, CommandFrames.getAudioSourceTemplate);
    }

    @ReactMethod
    public void getDeviceInfo(String address, Callback callback) {
        // Unlike the frame-based queries, this answers synchronously through the callback from the
        // manager's stored information.
        DeviceInformation deviceInformation = getDeviceInformation(address);
        WritableMap writableMap = Arguments.createMap();

        // When no information exists, every key is still present with an empty string, so
        // JavaScript always receives the same seven keys.
        if (null == deviceInformation) {
            writableMap.putString("DeviceName", "");
            writableMap.putString("MainVersion", "");
            writableMap.putString("SubVersion", "");
            writableMap.putString("Project", "");
            writableMap.putString("Hardware", "");
            writableMap.putString("uuid", "");
            writableMap.putString("mac", "");
            callback.invoke(writableMap);
        } else {
            writableMap.putString("DeviceName", deviceInformation.getDeviceName());
            writableMap.putString("MainVersion", deviceInformation.getMainVersion());
            writableMap.putString("SubVersion", deviceInformation.getSubVersion());
            writableMap.putString("Project", deviceInformation.getProject());
            writableMap.putString("Hardware", deviceInformation.getHardware());
            writableMap.putString("uuid", deviceInformation.getUuid());
            writableMap.putString("mac", deviceInformation.getMac());
            callback.invoke(writableMap);
        }

    }

    @Override
    public void setFirmware(byte[] firmware) {
        // check calls this with the bytes of a downloaded firmware file.
        mBleManager.setFirmware(firmware);
    }

    @Override
    public DeviceInformation getDeviceInformation(String address) {
        // Returns null when the manager has nothing for the address, which getDeviceInfo and check
        // both handle.
        return mBleManager.getDeviceInformation(address);
    }

    @Override
    public void clearAutoConnectionAddress() {
        // Also called from the listener when the device sends a link command whose first byte is
        // 0x01.
        mBleManager.clearAutoConnectionAddress();
    }

    @Override
    @ReactMethod
    public void getDeviceFeatureInfo(String address) {
        // Delegates to the manager, whereas getDeviceFeature sends a request frame whose reply is
        // parsed in parseDeviceFeature.
        mBleManager.getDeviceFeatureInfo(address);
    }

    @ReactMethod
    public void startOta(String address, int otaStartType, int otaWriteType) {
        // Both OTA arguments are narrowed to bytes; the device answers with START_OTA_ACK, which
        // only logs.
        sendData(address, CommandFrames.buildStartOta((byte) otaStartType, (byte) otaWriteType));
    }

    @ReactMethod
    public void getDeviceFeature(String address) {
        sendData(address, CommandFrames.getDeviceFeatureTemplate);
    }

    @ReactMethod
    public void powerOnOff(String address, int powerOnOff) {
        // The power value is narrowed to a byte before framing.
        sendData(address, CommandFrames.buildPowerOnOff((byte) powerOnOff));
    }

    @ReactMethod
    public void getPowerOnOffState(String address) {
        // The one-byte reply is emitted as EVENT_GET_POWER_ON_OFF carrying a plain int.
        sendData(address, CommandFrames.getPowerOnOffTemplate);
    }

    @ReactMethod
    public void check(String address, Callback callback) {
        // Device information is needed to ask whether an update exists, so without it the check
        // fails at once with state 2.
        DeviceInformation deviceInformation = getDeviceInformation(address);

        if (null == deviceInformation) {
            Logger.debug(TAG, "check  fail deviceInformation == null");
            checkFailed(callback, "check  fail deviceInformation == null");
            return;
        }

        // The field is only overwritten when a BT manager exists; otherwise a manager stored by an
        // earlier call is reused.
        LPAVSBTManager btManager = LPAVSManager.getInstance(mReactContext).getBtManager();
        if (null != btManager) {
            lpavsotaManager = btManager.getLpavsotaManager();
        }
        if (null == lpavsotaManager) {
            Logger.debug(TAG, "check  fail lpavsotaManager == null");
            checkFailed(callback, "check  fail lpavsotaManager == null");
            return;
        }
        // Each path through the check invokes the callback exactly once, as a React Native
        // callback can be invoked only once.
        lpavsotaManager.check(deviceInformation, new CheckOTACallback() {
            @Override
            public void onSuccess(OtaNotifyEntity otaNotifyEntity) {
                Logger.debug(TAG, "check  onSuccess");
                // A successful check with no entity is reported as state 1, with no information
                // map.
                if (otaNotifyEntity == null) {
                    Log.i(TAG, "otaNotifyEntity == null");
                    WritableNativeMap map = new WritableNativeMap();
                    map.putInt("state", 1);
                    callback.invoke(map);
                    return;
                }
                Logger.debug(TAG, "check: " + otaNotifyEntity.toString());
                // The device pulls the firmware that the check names through OtaHunter.
                lpavsotaManager.downFirmware(otaNotifyEntity.getOtaEntity(), new DownloadCallback() {
                    // Reads the file at the path getFilePath builds from the project and firmware
                    // URL, not the filePath argument, and passes all its bytes to setFirmware. A
                    // read error is only logged.
                    @Override
                    public void onSuccess(String filePath) {
                        try {
                            setFirmware(Files.readAllBytes(new File(lpavsotaManager.getFilePath(
                                    otaNotifyEntity.getOtaEntity().getProject(), otaNotifyEntity.getFirmwareUrl())).toPath()));
                        } catch (IOException e) {
                            Logger.error(TAG, "read firmware: " + e);
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // A download failure is only logged; JavaScript has already been told
                        // state 0 by then.
                        Logger.error(TAG, "download firmware: " + e);
                    }
                });

                // The callback is answered right after the download starts, without waiting for
                // it, so state 0 means an update was found, not that it was loaded.
                WritableNativeMap map = new WritableNativeMap();
                map.putString("type", otaNotifyEntity.getType());
                map.putString("mainVersion", otaNotifyEntity.getMainVersion());
                map.putString("subVersion", otaNotifyEntity.getSubVersion());
                map.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
                map.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
                map.putString("releaseDate", otaNotifyEntity.getReleaseDate());
                map.putBoolean("reboot", otaNotifyEntity.isReboot());

                WritableNativeMap noteMap = new WritableNativeMap();
                OtaEntity.ReleaseNoteBean releaseNote = otaNotifyEntity.getReleaseNote();
                // Without a release note, an empty map is still stored under "releaseNote", so the
                // key is always present.
                if (null != releaseNote) {
                    noteMap.putString("zh-Hans", releaseNote.getZhHans());
                    noteMap.putString("", releaseNote.getEn());
                }
                map.putMap("releaseNote", noteMap);

                WritableNativeMap resultMap = new WritableNativeMap();
                // State 0 marks an available update, with its details nested under "information".
                resultMap.putInt("state", 0);
                resultMap.putMap("information", map);
                callback.invoke(resultMap);
            }

            @Override
            public void onError(Exception e) {
                Logger.debug(TAG, "check  onError");
                if (null != e) e.printStackTrace();
                // Any check error is reported as state 2 with a fixed network message instead of
                // the exception text.
                checkFailed(callback, "Please check that the network links are normal.");
            }


        });
    }

    /** Answers the update check with state 2 and the error under "information". */
    private static void checkFailed(Callback callback, String error) {
        // Failure results share the success shape: a state plus an "information" map, here
        // carrying only "error".
        WritableNativeMap map = new WritableNativeMap();
        map.putString("error", error);
        WritableNativeMap resultMap = new WritableNativeMap();
        resultMap.putInt("state", 2);
        resultMap.putMap("information", map);
        callback.invoke(resultMap);
    }

}
