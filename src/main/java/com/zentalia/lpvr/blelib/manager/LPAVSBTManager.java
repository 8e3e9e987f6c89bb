/*
 * Abstract base for the Bluetooth link between the app and an audio device. A system broadcast
 * receiver and an A2DP profile proxy watch the phone's adapter and its audio connections, and hand
 * each newly connected device to subclass connect or scan methods. The handshake that follows
 * sends a mode command and then requests a device-information JSON. That JSON is checked against
 * the configured projects, sometimes through a server check, before the link is marked connected.
 * Bytes from the transport enter handleReceivedData, which routes OTA frames, reassembles device
 * information, rebroadcasts pass-through payloads and splits the rest into frames for listeners. A
 * main-looper handler owns all timeouts and retries, and every change of the int state goes
 * through setState, which broadcasts it.
 */
package com.zentalia.lpvr.blelib.manager;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.ota.BKOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.CheckMacBean;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrcallback.DeviceOutputTypeCallback;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Subclasses supply the transport through connect, startScan, disconnect, stopScan, sendData and
 * onConnectRetryFailed. They feed received bytes into handleReceivedData and link events into
 * onDeviceConnectStateChange, and this class drives state, retries and validation around them. The
 * constructor also registers it as the application's foreground/background listener.
 */
public abstract class LPAVSBTManager implements AppStateListener {

    /**
     * Always the application context, set in the constructor, so broadcasts, preferences and
     * system services do not depend on an activity.
     */
    protected  Context context;
    /**
     * recEiver BLE 通知
     */
    public static final String ACTION_BLE_PASS = "com.zentalia.LPVSBTManagerBLEPassNotify";

    /**
     * 相应BLE状态改变通知
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSBTManagerStateChangeNotify";

    /**
     * Extra key under which sendBLEPassBroadcast stores the pass-through payload bytes.
     */
    public static final String BLE_PASS = "com.zentalia.lpvr.blelib.manager.BLE_PASS";

    /**
     * Extra key for the int state carried by ACTION_STATE_CHANGED broadcasts.
     */
    public static final String BT_STATE = "com.zentalia.lpvr.blelib.manager.BT_STATE";
    /**
     * BLE 状态
     */
    public class LpBleState {
        /**
         * 蓝牙状态---已连接（设备状态有效）
         */
        public static final int LP_BLE_STATE_CONNECTED = 0;
        /**
         * 蓝牙状态---没有连接
         */
        public static final int LP_BLE_STATE_NOT_CONNECTED = 1;
        /**
         * 蓝牙状态---正在连接（设备状态无效）
         */
        public static final int LP_BLE_STATE_CONNECTING = 2;
        /**
         * 蓝牙状态---当前设备无效不可用
         */
        public static final int LP_BLE_STATE_INVALID  = 3;
        /**
         * 手机没有开蓝牙
         */
        public static final int LP_BLE_STATE_NOBT  = 4;
        /**
         * 手机蓝牙不可用
         */
        public static final int LP_BLE_STATE_BT_UNPOWER  = 5;
        /**
         * 连接超时重连，再次连接超时
         */
        public static final int LP_BLE_STATE_CONNECT_TIMEOUT  = 6;
    }

    /**
     * Devices found by scanning, kept free of repeated addresses by addScanDevice; containsDevice
     * reads it under its own monitor, and getScanBleDevice returns this same list object.
     */
    protected final ArrayList<BaseDevice> scanDevices = new ArrayList<>();

    /**
     * Null when the BluetoothManager service is missing; isBleEnable then reports Bluetooth as
     * off.
     */
    protected BluetoothAdapter adapter;

    /**
     * Observers told about found devices, state changes, received frames and device notices;
     * registerListener keeps nulls and duplicates out, and they are called in registration order.
     */
    protected List<DeviceListener> listeners = new ArrayList<>();

    /**
     * Device the subclass connects to; used for reconnects, the server pairing check, reTry and
     * listener notifications.
     */
    protected BaseDevice currentDevice;

    /**
     * Starts as NOT_CONNECTED; change it only through setState so the broadcast and side effects
     * stay in step with the value.
     */
    private int state = LpBleState.LP_BLE_STATE_NOT_CONNECTED;

    public int getState() {
        return state;
    }

    /**
     * Side effects run before the field changes: INVALID clears the other-app flag so a later
     * attempt is not blocked, and BT_UNPOWER calls the onConnectionChanged hook with false. Every
     * call broadcasts, even when the value is unchanged.
     */
    protected void setState(int state) {
        Logger.debug("", "sdkBleStateChange = "+ state);
        if(state == LpBleState.LP_BLE_STATE_INVALID) {
            otherAppConnected = false;
        } else if (state == LpBleState.LP_BLE_STATE_BT_UNPOWER) {
            onConnectionChanged(false);
        }
        this.state = state;
        broadcastState();

    }

    /**
     * Sent with LocalBroadcastManager, so only receivers registered in this process see it; the
     * extra is the value just stored by setState.
     */
    private void broadcastState() {
        Intent intent = new Intent();
        intent.setAction(LPAVSBTManager.ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BT_STATE,getState());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Publishes a pass-through payload, the bytes after the four-byte header, to in-process
     * receivers of ACTION_BLE_PASS.
     */
    public void sendBLEPassBroadcast(byte[] bytes) {
        Intent intent = new Intent();
        intent.setAction(LPAVSBTManager.ACTION_BLE_PASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BLE_PASS,bytes);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    private final Object lock = new Object();
    public Object getLocker(){
        return lock;
    }

    /**
     * Looked up lazily by getBluetoothManager and cached after the first call.
     */
    private BluetoothManager bluetoothManager;
    /**
     * 超时时间
     */
    public static final int CONNECT_TIMEOUT = 999;

    /**
     * 操作蓝牙
     */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * 重试发送设备信息查询命令
     */
    public static final int RETRY_GET_DEVICEINFO = 555;

    /**
     * 重试设置设备模式
     */
    public static final int RETRY_SET_DEVICEINFO = 777;

    /**
     * 断开连接
     */
    public static final int BT_DISCONNECTED = 444;
    /**
     * 连接上蓝牙---处理成需要读取设备信息
     */
    public static final int BT_STATE_ON = 888;

    /**
     * 获取设备输出源类型
     */
    public static final int GET_DEVICE_OUTPUTTYPE = 666;
    /**
     * Bound to the main looper, so every timeout and retry below runs on the main thread one
     * message at a time. Each place that sends one of these codes removes its pending copy first,
     * so at most one of each timer is queued.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_TIMEOUT:
                    // A timeout that fires after the link reached CONNECTED is ignored. Otherwise
                    // the state is set before disconnect, so if the disconnect is later reported
                    // through onDeviceConnectStateChange, that method finds CONNECT_TIMEOUT and
                    // schedules no reconnect.
                    if(getState() == LpBleState.LP_BLE_STATE_CONNECTED) {
                        return;
                    }
                    setState(LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT);
                    disconnect();
                    break;
                case BT_STATE_ON:
                    // Adapter switched on: the state becomes NOBT until an audio device is
                    // reported as connected.
                    setState(LpBleState.LP_BLE_STATE_NOBT);
                    break;
                case BT_DISCONNECTED:
                    // The system dropped the audio link, so the data link is closed too and the
                    // stored address forgotten.
                    setState(LpBleState.LP_BLE_STATE_NOBT);
                    disconnect();
                    deviceMac = "";
                    break;
                case RETRY_GET_DEVICEINFO:
                    // The pre-increment means the third expired timer gives up. The first request
                    // goes out at count 0, timers 1 and 2 resend, and timer 3 reaches 3 and calls
                    // onConnectRetryFailed, so there are three sends about 2 s apart. The count is
                    // reset only by resetDeviceInfo and the 2563 branch of
                    // onDeviceConnectStateChange.
                    if(++getInfoRetries >= 3) {
                        onConnectRetryFailed();
                        return;
                    }
                    sendGetInfoRetry();
                    break;
                case RETRY_SET_DEVICEINFO:
                    // Same three-attempt rule for the mode command sent by sendSetInfoRetry.
                    if(++setInfoRetries >= 3) {
                        onConnectRetryFailed();
                        return;
                    }
                    sendSetInfoRetry();
                    break;
                case GET_DEVICE_OUTPUTTYPE:
                    // No reply within 2 s of getDeviceOutputType: the error is reported once and
                    // the callback dropped, so a late reply is not delivered to it.
                    if (null != outputTypeCallback) {
                        outputTypeCallback.onError();
                        outputTypeCallback = null;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Registered in the constructor for the actions in createIntentFilter and unregistered by
     * releaseBtmanager. It turns adapter power changes, adapter connection changes and A2DP events
     * into state changes and onBluetoothDeviceConnected calls.
     */
    public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.error("", "action = " + action);
            if(TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to 0, which matches none of the cases below.
                    final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    Log.i("blueState", blueState+"");
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON:
                            if (handler.hasMessages(BT_STATE_ON)) {
                                handler.removeMessages(BT_STATE_ON);
                            }
                            handler.sendEmptyMessage(BT_STATE_ON);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            // With power gone, the stored address and any pending connect timeout
                            // are stale; BT_UNPOWER also fires the onConnectionChanged hook inside
                            // setState.
                            deviceMac = "";
                            if (handler.hasMessages(CONNECT_TIMEOUT)) {
                                handler.removeMessages(CONNECT_TIMEOUT);
                            }
                            setState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // Retries and scanning are stopped while the adapter is still shutting
                            // down, before STATE_OFF arrives.
                            onConnectRetryFailed();
                            stopScan();
                            break;
                    }
                    break;

                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: {
                    // MIN_VALUE as the default keeps a missing extra from matching either case.
                    int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
                    Logger.error("", ""+connectionState);
                    switch (connectionState) {
                        case BluetoothAdapter.STATE_CONNECTED:
                            // A newly connected device replaces the current one: flags are reset,
                            // the current data link is closed and the state cleared before the new
                            // device is handled.
                            hasActiveDevice = true;
                            otherAppConnected = false;
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if(device == null) {
                                Logger.debug("", "获取当前连接的蓝牙为空...");
                                return;
                            }
                            disconnect();
                            setState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                            deviceMac = "";
                            final BluetoothDevice finalDevice = device;
                            // Posted rather than called directly, so it runs on a later main-loop
                            // pass after this broadcast has been handled.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onBluetoothDeviceConnected(finalDevice);
                                }
                            });
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            // With no active device, the next link drop ends in NOBT instead of a
                            // reconnect; see onDeviceConnectStateChange.
                            hasActiveDevice = false;
                            if (handler.hasMessages(BT_DISCONNECTED)) {
                                handler.removeMessages(BT_DISCONNECTED);
                            }
                            handler.sendEmptyMessage(BT_DISCONNECTED);
                            break;
                    }
                }
                break;
                // 监听蓝牙用于通话时音频源切换
                case "android.media.AUDIO_BECOMING_NOISY":
                    // Uses reflection to reach the hidden BluetoothA2dp.setActiveDevice and makes
                    // the first connected A2DP device active. Any reflection failure is only
                    // printed, and nothing happens until the profile proxy has connected.
                    if (a2dpProfile != null) {
                        List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();
                        if(devices != null && !devices.isEmpty()) {
                            try {
                                BluetoothDevice device = devices.get(0);
                                Logger.error("", "active = " + device.getName() + "\nmac = " +device.getAddress());
                                Method method = BluetoothA2dp.class.getDeclaredMethod("setActiveDevice", new Class[]{BluetoothDevice.class});
                                method.setAccessible(true);
                                method.invoke(a2dpProfile, device);
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                    }
                    break;

                case "android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED":
                    final BluetoothDevice device2 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(device2 != null) {
                        // A codec change on the device already in use is ignored. Only a different
                        // device restarts the connection sequence, with the same steps as
                        // STATE_CONNECTED above.
                        if(currentDevice != null && currentDevice.getAddress().equalsIgnoreCase(device2.getAddress())) {
                            return;
                        }
                        Logger.error("", "active = " + device2.getName() + "\nmac = " +device2.getAddress());
                        hasActiveDevice = true;
                        otherAppConnected = false;
                        disconnect();
                        setState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                        deviceMac = "";
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onBluetoothDeviceConnected(device2);
                            }
                        });
                    }
                    break;

            }
        }

    }

    /**
     * A2DP proxy set by profileListener; null before the service connects and after it
     * disconnects.
     */
    private BluetoothA2dp a2dpProfile;

    /**
     * Receives the A2DP proxy requested in the constructor and picks the device to start from.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            System.out.println("onServiceDisconnected");
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = null;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            System.out.println("onServiceConnected");
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
                // Connected devices are read before the reflection block so the catch can fall
                // back to them.
                final List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();
                // getActiveDevice/setActiveDevice 为隐藏接口，通过反射调用
                try {
                    Method method = BluetoothA2dp.class.getDeclaredMethod("getActiveDevice", (Class[]) null);
                    method.setAccessible(true);
                    BluetoothDevice activeDevice = (BluetoothDevice) method.invoke(a2dpProfile, (Object[]) null);
                    // An active device starts the connection sequence directly. With none active,
                    // the first connected device is only made active here, and
                    // onBluetoothDeviceConnected is not called on this path.
                    if (activeDevice != null) {
                        onBluetoothDeviceConnected(activeDevice);
                    } else if (devices != null && !devices.isEmpty()) {
                        BluetoothDevice device = devices.get(0);
                        Logger.error("", "active = " + device.getName() + "\nmac = " + device.getAddress());
                        Method setActiveDevice = BluetoothA2dp.class.getDeclaredMethod("setActiveDevice", new Class[]{BluetoothDevice.class});
                        setActiveDevice.setAccessible(true);
                        setActiveDevice.invoke(a2dpProfile, device);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("", e.getMessage());
                    // Fallback when the hidden methods cannot be reached: use the first connected
                    // device, or report NOBT when there is none.
                    if (devices != null && !devices.isEmpty()) {
                        onBluetoothDeviceConnected(devices.get(0));
                    } else {
                        setState(LpBleState.LP_BLE_STATE_NOBT);
                    }
                }
            }
        }

    };

    private BluetoothStateBroadcastReceiver stateReceiver;

    /**
     * Protocol type 4 is marked connected at once and skips both the receiver and the A2DP proxy.
     * Every other type registers the state receiver and requests the A2DP proxy, whose callback
     * may start a connection.
     */
    protected LPAVSBTManager(@NonNull Context context) {
        this.context = context.getApplicationContext();
        if(getBluetoothManager() != null) {
            adapter = getBluetoothManager().getAdapter();
        }
        // Makes this manager receive the application's onForeground and onBackground calls.
        BaseCoreApplication.mInstance.setAppStateListener(this);
        if(LPAVSManager.getInstance(this.context).getProtocolType() == 4) {
            setState(LpBleState.LP_BLE_STATE_CONNECTED);
        } else {
            // Only the powered-off case is published here; with Bluetooth on, the state stays
            // NOT_CONNECTED until a device or a broadcast arrives.
            if (!isBleEnable()) {
                setState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
            }

            stateReceiver = new BluetoothStateBroadcastReceiver();
            this.context.registerReceiver(stateReceiver, createIntentFilter());
            adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.A2DP);
        }

    }

    /**
     * Entry point for a device the system reports as connected. It stores the address with colons
     * removed, which parseDeviceInformation later writes into the device information, then
     * branches on protocol type. Types 0 and 1 start a scan and report NOT_CONNECTED, type 3 arms
     * a connect timeout and connects when this is the SPP subclass, and type 2 reports CONNECTED
     * at once. Any other type only records the address.
     */
    private void onBluetoothDeviceConnected(BluetoothDevice device) {
        if (device == null) return;
        hasActiveDevice = true;
        deviceMac = device.getAddress().replace(":", "");
        System.out.println(deviceMac);
        if(LPAVSManager.getInstance(context).getProtocolType() == 0
                || LPAVSManager.getInstance(context).getProtocolType() == 1) {
            if(!TextUtils.isEmpty(deviceMac)) {
                startScan();
            }
            setState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
        } else if(LPAVSManager.getInstance(context).getProtocolType() == 3){
            if (handler.hasMessages(CONNECT_TIMEOUT)) {
                handler.removeMessages(CONNECT_TIMEOUT);
            }
            Log.e("", "");
            // 15 000 + 5 000 = 20 000 ms. The timer is cleared by applyDeviceConfiguration,
            // handleInvalidDevice or power off; otherwise CONNECT_TIMEOUT disconnects the link.
            handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, 15 * 1000 + 5000);
            if(this instanceof SppManager) {
                connect(new BaseDevice(device, this));
            }
        } else if(LPAVSManager.getInstance(context).getProtocolType() == 2){
            setState(LpBleState.LP_BLE_STATE_CONNECTED);
        }
    }

    /**
     * Returns the A2DP proxy to the adapter; called from releaseBtmanager.
     */
    private void releaseProfileProxy() {
        if(adapter != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
    }

    private void unregisterStateReceiver() {
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
        }
    }

    /**
     * Undoes what the constructor set up: first the state receiver, then the A2DP proxy.
     */
    public void releaseBtmanager(){
        //注销蓝牙状态广播
        unregisterStateReceiver();
        //释放连接
        releaseProfileProxy();
    }

    /**
     * Preferences key for the last reconnect address; handleReceivedData writes an empty string to
     * it, which shouldReconnect treats as no match.
     */
    public static final String IOT_RECONNECT_MAC = "iot_reconnect_mac";

    /**
     * All four actions added here are handled in BluetoothStateBroadcastReceiver.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED");
        intentFilter.setPriority(Integer.MAX_VALUE);
        return intentFilter;
    }

    /**
     * Listeners hear about a device before it is stored, and only the first time its address
     * appears; null is ignored.
     */
    protected void addScanDevice(BaseDevice device) {
        if(device == null) {
            return;
        }
        if(!containsDevice(device)) {
            for(DeviceListener listener:listeners) {
                listener.onFound(device);
            }
            scanDevices.add(device);
        }
    }

    /**
     * Connects only while the adapter is on; otherwise the request is dropped without notice.
     */
    public void showConnectNotify(BaseDevice device) {
        if(device == null) {
            return;
        }
        if(isBleEnable()) {
            connect(device);
        }
    }

    // 是否匹配上一次蓝牙连接的MAC
    private boolean shouldReconnect(BaseDevice device) {
        // True only when the key exists, both the stored value and the device address are
        // non-empty, and the two are equal ignoring case.
        boolean isReconnect = false;
        final SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());
        if(preferences.contains(IOT_RECONNECT_MAC)) {
            String mac = preferences.getString(LPAVSBTManager.IOT_RECONNECT_MAC, "");
            if(TextUtils.isEmpty(mac)
                    || TextUtils.isEmpty(device.getAddress())) {
                return false;
            }
            if(mac.equalsIgnoreCase(device.getAddress())) {
                isReconnect = true;
            }
        }
        return isReconnect;
    }

    /**
     * Called when the mode or information request expires a third time, and when the adapter
     * starts turning off.
     */
    protected abstract void onConnectRetryFailed();

	/**
	 * Returns the live list, so callers see later additions.
	 */
	public List<BaseDevice> getScanBleDevice() {
        return scanDevices;
    }

    /**
     * Matches on exact, case-sensitive address.
     */
    private boolean containsDevice(BaseDevice device) {
        if(device == null) {
            return false;
        }
        boolean contains = false;
        synchronized (scanDevices) {
            for(BaseDevice ble: scanDevices) {
                if(ble.getAddress().equals(device.getAddress())) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * BLE managers rescan. SPP managers clear the other-app flag set by an EF 80 frame and
     * reconnect to the current device, and any other subclass does nothing.
     */
    public void reTry() {
        if(this instanceof BleManager) {
            startScan();
        } else if (this instanceof SppManager) {
            otherAppConnected = false;
            connect(currentDevice);
        }
    }

    // 返回蓝牙是否打开
    public boolean isBleEnable() {
        return adapter == null ? false : adapter.isEnabled();
    }


    public abstract void connect(BaseDevice device);

    public abstract void startScan();

    public abstract void disconnect();

    public abstract void stopScan();

    /**
     * Writes raw bytes to the device; BLEPass, both retry senders and getDeviceOutputType all go
     * through it.
     */
    public abstract void sendData(byte[] data);

    /**
     * 检测GPS
     */
    public boolean checkGPSIsOpen() {
        // From API 23 on, only the GPS provider is checked, and a missing LocationManager returns
        // false.
        if (Build.VERSION.SDK_INT < 23){
            // 6.0以下无需检查定位
            return true;
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null) {
                return false;
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * 打开蓝牙
     * @param activity
     */
    public void turnOnBlueTooth(Activity activity) {
        // The result reaches the activity's onActivityResult with request code REQUEST_ENABLE_BT;
        // nothing happens if Bluetooth is already on.
        if (!isBleEnable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * 关闭蓝牙
     */
    public boolean turnOffBlueTooth() {
        // True when the adapter is already off; otherwise the result of disable(), which only
        // starts the shutdown.
        return !adapter.isEnabled() || adapter.disable();
    }


    @Override
    public void onForeground() {
        // Set here and in onBackground; subclasses can read it through the protected field.
        inBackground = false;
        if(currentDevice != null && currentDevice.isIdle()) {
            shouldReconnect(currentDevice);
        }

    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onBackground() {
        inBackground = true;
    }

    protected boolean inBackground;

    /**
     * True while the system reports a connected audio device; after a link drop it decides between
     * a reconnect and NOBT.
     */
    protected boolean hasActiveDevice;

    /**
     * Wraps a payload in a pass-through frame: 0x00 and 0x70, then the payload length in two bytes
     * low byte first, then the payload. For a 300-byte payload the header is 00 70 2C 01 and 304
     * bytes are sent.
     */
    public void BLEPass(byte[] data) {
        System.out.println(Arrays.toString(data));
        byte[] bytes = new byte[data.length + 4];
        bytes[0] = 0x00;
        bytes[1] = (byte) 0x70;
        bytes[2] = (byte) ((data.length >> 0) & 0xFF);
        bytes[3] = (byte) ((data.length >> 8) & 0xFF);
        System.arraycopy(data, 0, bytes, 4, data.length);
        System.out.println(Arrays.toString(bytes));
        sendData(bytes);
    }

    /**
     * True between the information header and the last expected byte; while set,
     * handleReceivedData appends each incoming packet to receiveBuffer.
     */
    protected boolean receivingData;

    /**
     * Set by a 1F 80 frame from the device; it changes what onDeviceConnectStateChange does after
     * a disconnect.
     */
    protected boolean iotReconnect;

    /**
     * Connected device address without colons, cleared when Bluetooth goes off or the system drops
     * the link.
     */
    protected String deviceMac;

    /**
     * Requests device information again without revalidating it: infoReset makes
     * handleReceivedData store the parsed result and stop before project matching.
     */
    public void resetDeviceInfo() {
        receiveBuffer = null;
        deviceInformation = null;
        getInfoRetries = 0;
        infoReset = true;
        sendGetInfoRetry();
    }

    /**
     * Logging only. Frames shorter than two bytes and the two frame kinds below are skipped, and
     * everything else is logged as hex.
     */
    private void logReceivedData(byte[] data) {
        if(data.length < 2) {
            return;
        }
        // 广播
        if (data[0] == -0x01 && data[1] == -0x01) {
            return;
        }
        // 普通轮询命令
        else if (data.length == 10 && data[0] == 0x00 && data[1] == -0x80 && data[4] == 0x33 && data[5] == -0x80) {
            return;
        }
        else {
            Logger.debug("", "ReceivedData = " + HexUtil.encodeHexStr(data));
        }
    }

    /**
     * Central entry for bytes from the transport, checked in a fixed order: OTA frames, other-app
     * notice, IOT reconnect notice, mode reply, information reassembly, pass-through, and finally
     * frame splitting. It is synchronized so one caller at a time updates the reassembly fields,
     * and any exception is logged and the packet dropped.
     */
    protected synchronized void handleReceivedData(final byte[] data) {
        if(data == null) {
            return;
        }
        try {
            // Frames starting A1 80, A2 80 or 01 FE go to the OTA manager, posted to the main
            // thread, but only once a valid device information has created one.
            if (otaManager != null
                    && data.length >= 2
                    && ( ((data[0] == (byte) 0xA2 || data[0] == (byte) 0xA1) && data[1] == (byte) 0x80) || (data[0] == (byte) 0x01 && data[1] == (byte) 0xFE ))) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            otaManager.onReceive(data);
                        }
                    });
                } else {
                    logReceivedData(data);
                    //explorer other app connected
                    if (data.length >= 2 && data[0] == (byte) 0xEF && data[1] == (byte) 0x80) {
                        // Another app holds the device: listeners are told, the pending mode retry
                        // is cancelled and the link closed, so no further retries run.
                        otherAppConnected = true;
                        for (DeviceListener listener : listeners) {
                            listener.onShowOtherAppConnected();
                        }
                        if (handler.hasMessages(RETRY_SET_DEVICEINFO)) {
                            handler.removeMessages(RETRY_SET_DEVICEINFO);
                        }
                        disconnect();
                        return;
                    }
                    // 是否支持IOT重连，需要重新绑定账户
                    if (data.length >= 2 && data[0] == 0x1F && data[1] == (byte) 0x80) {
                        // Clears the stored reconnect address and sets iotReconnect; the mode
                        // retry is cancelled so no resend follows.
                        if (handler.hasMessages(RETRY_SET_DEVICEINFO)) {
                            handler.removeMessages(RETRY_SET_DEVICEINFO);
                        }
                        iotReconnect = true;
                        final SharedPreferences.Editor editor = AvsUtil.getPreferences(context.getApplicationContext()).edit();
                        editor.putString(IOT_RECONNECT_MAC, "");
                        editor.apply();
                        sendData(new byte[] {});
                        return;
                    }
                    // Reply to the mode command, marked by 08 80 in bytes 4 and 5. A status byte 6
                    // of zero moves on to the information request, and any other value marks the
                    // device invalid.
                    if (data.length > 6 && data[4] == 0x08 && data[5] == (byte) 0x80) {
                        if (handler.hasMessages(RETRY_SET_DEVICEINFO)) {
                            handler.removeMessages(RETRY_SET_DEVICEINFO);
                        }
                        if (data[6] == 0x00) {
                            sendGetInfoRetry();
                        } else {
                            handleInvalidDevice();
                        }
                        return;
                    }
                    // 设备信息数据头
                    if (data.length > 6 && data[0] == 0x00 && data[1] == (byte) 0x80 && data[4] == 0x06 && data[5] == (byte) 0x80) {
                        // Start of the information reply. The two length bytes, low byte first,
                        // plus the four header bytes give the full size: with bytes 2 and 3 equal
                        // to 40 and 01, expectedLength is 0x0140 + 4 = 324. The retry timer stops
                        // because the reply has begun.
                        receivingData = true;
                        receivedLength = 0;
                        expectedLength = ((data[2] & 0xFF) | (data[3] & 0xFF) << 8) + 4;
                        receiveBuffer = new byte[expectedLength];
                        if (handler.hasMessages(RETRY_GET_DEVICEINFO)) {
                            handler.removeMessages(RETRY_GET_DEVICEINFO);
                        }
                    }
                    if (receivingData && receiveBuffer != null) {
                        // A packet is copied only while it fits, but the count grows anyway, so an
                        // overrun is caught below and triggers a new request.
                        if (receivedLength + data.length <= expectedLength) {
                            System.arraycopy(data, 0, receiveBuffer, receivedLength, data.length);
                        }
                        receivedLength += data.length;
                        if (receivedLength == expectedLength) {
                            receivingData = false;
                            deviceInformation = parseDeviceInformation();
                            if (deviceInformation != null) {

                                // After resetDeviceInfo, the fresh information is kept without
                                // matching or server checks.
                                if (infoReset) return;
                                List<LPDeviceConfiguration> LPDeviceConfigurations = LPAVSManager.getInstance(context).getLPDeviceConfiguration();
                                                    Logger.debug("", "DeviceConfigurations = "+GsonCore.toJson(LPDeviceConfigurations));
                                if(LPDeviceConfigurations == null) {
                                    // Thrown inside the try, so the catch below only logs it and
                                    // the state stays unchanged.
                                    throw new NullPointerException("LPDeviceConfigurations is null, please setLPDeviceConfiguration(List<LPDeviceConfiguration> lpDeviceConfigurations, String clientid) in your application oncreate() method");
                                }
                                LPDeviceConfiguration deviceConfiguration = null;
                                boolean valid = false;
                                // The first configuration wins when its project id is one of three
                                // catch-all ids, or when it names this device. It is matched by
                                // project id if the device reports a project, otherwise by device
                                // name. The comparison ignores case, and spaces are trimmed on the
                                // configuration side.
                                for (LPDeviceConfiguration config : LPDeviceConfigurations) {
                                    String projectId = TextUtils.isEmpty(config.getProjectid()) ? "" : config.getProjectid().trim();
                                    String project = TextUtils.isEmpty(config.getDevicename()) ? "" : config.getDevicename().trim();
                                    if ("btsmart".equalsIgnoreCase(projectId)
                                            || "btsmartspp".equalsIgnoreCase(projectId)
                                            || "smartcharger".equalsIgnoreCase(projectId)
                                            ||(
                                                 (TextUtils.isEmpty(deviceInformation.getProject())
                                                    ? project.equalsIgnoreCase(deviceInformation.getDeviceName())
                                                    : deviceInformation.getProject().equalsIgnoreCase(projectId))
                                                )
                                            ) {
                                        valid = true;
                                        deviceConfiguration = config;
                                        break;
                                    }
                                }



                                if (valid) {
                                    // Chooses the OTA implementation. With no hardware string, a
                                    // BLE link gets "actions" and any other link the empty-string
                                    // variant; a reported hardware string is used as is.
                                    boolean isBle = this instanceof BleManager;
                                    if (TextUtils.isEmpty(deviceInformation.getHardware())) {
                                        if (isBle) {
                                            initOtaManager("actions");
                                        } else {
                                            initOtaManager("");
                                        }
                                    } else {
                                        initOtaManager(deviceInformation.getHardware());
                                    }
                                    // The debug switch or a test build skips the identity checks
                                    // and accepts the device directly.
                                    if (!LPAVSManager.getInstance(context).isSwitchDebug()
                                            && !isTestVersion()
                                    ) {

                                        String uuid = deviceInformation.getUuid();
                                        if (isBle) {
                                            // The version check is a string comparison, not a
                                            // numeric one: "3.0" or "3.5" takes the UUID check and
                                            // "2.9" is accepted without it. The UUID rules match
                                            // the SPP branch below: 6 characters go to the server,
                                            // 24 are accepted, and empty or any other length is
                                            // invalid.
                                            if ("3.0".compareTo(deviceInformation.getMainVersion()) <= 0) {
                                                if (TextUtils.isEmpty(uuid)) {
                                                    handleInvalidDevice();
                                                    return;
                                                }
                                                if (uuid.length() == 6) {
                                                    checkMacOnServer(uuid, deviceConfiguration, deviceInformation);
                                                } else if (uuid.length() == 24) {
                                                    applyDeviceConfiguration(deviceConfiguration, deviceInformation);
                                                } else {
                                                    handleInvalidDevice();
                                                }
                                            } else {
                                                applyDeviceConfiguration(deviceConfiguration, deviceInformation);
                                            }
                                        } else {
                                            if (TextUtils.isEmpty(uuid)) {
                                                handleInvalidDevice();
                                                return;
                                            }
                                            if (uuid.length() == 6) {
                                                checkMacOnServer(uuid, deviceConfiguration, deviceInformation);
                                            } else if (uuid.length() == 24) {
                                                applyDeviceConfiguration(deviceConfiguration, deviceInformation);
                                            } else {
                                                handleInvalidDevice();
                                            }
                                        }
                                    } else {
                                        applyDeviceConfiguration(deviceConfiguration, deviceInformation);
                                    }
                                } else {
                                    handleInvalidDevice();
                                }
                            } else {
                                // Information that cannot be parsed is discarded and requested
                                // again.
                                receiveBuffer = null;
                                deviceInformation = null;
                                sendGetInfoRetry();
                            }
                        } else if (receivedLength > expectedLength) {
                            // More bytes than announced: the buffer is dropped and the request
                            // sent again.
                            receiveBuffer = null;
                            deviceInformation = null;
                            sendGetInfoRetry();
                        }
                        // Every packet taken in while receiving ends here, so it never reaches the
                        // pass-through or frame paths.
                        return;
                    }

                    // Pass-through frame in the same layout BLEPass builds; the four header bytes
                    // are stripped before broadcasting.
                    if (data.length >= 4 && data[0] == 0x00 && data[1] == (byte) 0x70) {
                        Log.e("", "received data = " + Arrays.toString(data));
                        sendBLEPassBroadcast(Arrays.copyOfRange(data, 4, data.length));
                        return;
                    }
                    dispatchPackets(data);

                }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("", e.getMessage());
        }
    }

    /**
     * Splits a buffer that may hold several frames and dispatches each one. A normal frame's
     * length is bytes 2 and 3, low byte first, plus 4. With 0A 00 the frame is 14 bytes: an
     * 18-byte buffer yields one 14-byte frame and recurses on the last 4, while a 10-byte buffer
     * is logged as an error. Broadcast frames start FF FF and are cut at 43 bytes when more data
     * follows.
     */
    private void dispatchPackets(byte[] receivedData) {
        if(receivedData.length < 4) {
            return;
        }
        int dataLength;

        //如果为广播数据
        if(receivedData[0] == -0x01 && receivedData[1] == -0x01) {
            //如果长度小于等于47，说明不含有扩展数据
            if(receivedData.length <= 47) {
                //这一步是对原来的广播的响应
                dispatchFrame(receivedData);
            } else { // 大于47说明可能含有扩展数据
                // An extension is marked by 0x80 at index 44, with its length at 45 and 46. If
                // that length plus 47 fits the buffer, the first 43 bytes form one frame and the
                // rest is parsed again. For a 60-byte buffer, a length of 10 gives 57 ≤ 60 and
                // splits, while 20 gives 67 > 60 and the whole buffer is one frame.
                if (receivedData[44] == -0x80) {
                    dataLength = (receivedData[45] & 0xff) | (receivedData[46] & 0xff) << 8;
                    if (dataLength >= 0 && dataLength + 47 <= receivedData.length) { // 有拓展数据
                        dispatchFrame(Arrays.copyOfRange(receivedData, 0, 43));
                        //将扩展数据递归处理
                        dispatchPackets(Arrays.copyOfRange(receivedData, 43, receivedData.length));
                    } else { // 没有扩展数据
                        dispatchFrame(receivedData);
                    }
                } else if (receivedData[43] == -0x01 && receivedData[44] == -0x01) {
                    // A second broadcast starting at index 43 splits the buffer the same way.
                    dispatchFrame(Arrays.copyOfRange(receivedData, 0, 43));
                    dispatchPackets(Arrays.copyOfRange(receivedData, 43, receivedData.length));
                } else {
                    dispatchFrame(receivedData);
                }
            }

        } else {
            dataLength = (receivedData[2] & 0xff) | (receivedData[3] & 0xff) << 8;
            dataLength += 4;

            if (dataLength == receivedData.length) {
                dispatchFrame(receivedData);
            } else if(dataLength < receivedData.length) {
                dispatchFrame(Arrays.copyOfRange(receivedData, 0, dataLength));
                dispatchPackets(Arrays.copyOfRange(receivedData, dataLength, receivedData.length));
            } else {
                Logger.error("", "error data");
            }

        }
    }

    private boolean isTestVersion() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Logger.error("", versionName);
            String[] split = versionName.split("\\.");
            // 区分测试版
            if (split.length == 4 && versionName.endsWith(".1")) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 如果版本号都获取不到，说明出现了不可预知的问题，为防止出现意外情况，就需要直接处于安全的一边（直接为测试版）
            return true;
        }
        return false;
    }

    /**
     * Handles one complete frame. Two frames are consumed here: a 12-byte output-type reply, whose
     * byte 11 goes to the pending callback, and a 6-byte 20 80 notice, whose byte 5 goes to
     * listeners. Every other frame is posted to the main thread for listeners and the OTA manager.
     */
    private void dispatchFrame(final byte[] receivedData) {
        // MCU返回数据
        if (receivedData.length == 12 && receivedData[0] == 0x00 && receivedData[1] == (byte) 0x80
                && receivedData[4] == 0x20 && receivedData[5] == (byte) 0x80) {
            // 发送命令停止超时重试
            if (handler.hasMessages(GET_DEVICE_OUTPUTTYPE)) {
                handler.removeMessages(GET_DEVICE_OUTPUTTYPE);
            }
            // Each callback gets a single answer; clearing it keeps the timer or a later frame
            // from reaching it again.
            if (null != outputTypeCallback) {
                outputTypeCallback.onSuccess(receivedData[11]);
                outputTypeCallback = null;
            }
            return;
        }
        // MCU主动返回切换输入源状态
        if (receivedData.length == 6 && receivedData[0] == 0x20 && receivedData[1] == (byte) 0x80) {
            // Delivered on the calling thread, unlike the posted delivery below.
            for(DeviceListener listener:listeners) {
                listener.onLPVSBTManagerOutputModeNotify(receivedData[5]);
            }
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onDataReceived(receivedData);
                }
                if (otaManager != null) {
                    otaManager.onReceivedDspOtaData(receivedData);
                }
            }
        });
    }

    /**
     * Single pending caller of getDeviceOutputType; a new request replaces it.
     */
    private DeviceOutputTypeCallback outputTypeCallback;

    /**
     * Maps a hardware name to an OTA manager; an unknown non-empty name leaves the previous
     * manager, or null, in place.
     */
    private void initOtaManager(String hardware) {
        Logger.debug("", "hardware === " + hardware);
        if ("actions".equalsIgnoreCase(hardware)) {
            otaManager = new ActionOtaManager(context, this);
        } else if ("".equalsIgnoreCase(hardware)) {
            otaManager = new BESOtaManager(context, this);
        } else if ("beken".equalsIgnoreCase(hardware)) {
            otaManager = new BKOtaManager(context, this);
        }
        System.gc();
    }

    /**
     * Runs on a pooled background thread, so applyDeviceConfiguration, handleInvalidDevice and
     * listener callbacks started from here run off the main thread. Nothing happens without a
     * current device.
     */
    private void checkMacOnServer(final String uuid, final LPDeviceConfiguration configuration, final DeviceInformation deviceInformation) {
        if(currentDevice == null) {
            return;
        }
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String encodedUuid = URLEncoder.encode(uuid, "utf-8");
                    // The query carries the device address, the URL-encoded UUID, the client id
                    // and the project id.
                    String url = com.zentalia.lpvr.utils.NetworkUtils.serverUrl("https://api.pairing.example/apiv1/bt/paircheck?mac=") + currentDevice.getAddress() +"&uuid="+encodedUuid
                            + "&clientid=" + LPAVSManager.getInstance(context).getClientid()
                            + "&projectid=" +configuration.getProjectid();

                    Logger.debug("", "checkMac开始: " + url);

                    // Credentials are read from string resources on each call; refresh has nothing
                    // to reload.
                    AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProvider() {
                        @Override
                        public AWSCredentials getCredentials() {
                            return new BasicAWSCredentials(context.getString(R.string.access_key), context.getString(R.string.secret_key));
                        }

                        @Override
                        public void refresh() {

                        }
                    };
                    // Each request passes through AwsInterceptor, built for the execute-api
                    // service in region us-east-1.
                    AwsInterceptor awsInterceptor = new AwsInterceptor(awsCredentialsProvider, "execute-api", "us-east-1");

                    final Response response = new OkHttpClient.Builder()
                            .addInterceptor(awsInterceptor)
                            .build()
                            .newCall(new Request.Builder().url(url).build())
                            .execute();

                    final ResponseBody responseBody = response.body();
                    // A missing body returns without changing the state.
                    if (responseBody == null) {
                        return;
                    }
                    if (response.isSuccessful()) {

                        final String responseValue = responseBody.string();
                        Logger.debug("", "response === " + responseValue);
                        responseBody.close();

                        final CheckMacBean checkMacBean = GsonCore.fromJson(responseValue, CheckMacBean.class);
                        if(checkMacBean == null) {
                            handleInvalidDevice();
                            return;
                        }
                        // Only status 0 together with valid true accepts the device; a "test" type
                        // also notifies listeners, after the state is already CONNECTED.
                        if (checkMacBean.getStatus() == 0) {
                            if (checkMacBean.isValid()) {
                                applyDeviceConfiguration(configuration, deviceInformation);
                                if ("test".equalsIgnoreCase(checkMacBean.getType())) {
                                    for(DeviceListener listener:listeners) {
                                        listener.onDeviceTest();
                                    }
                                }
                            } else { //检验Device无效

                                handleInvalidDevice();
                            }
                        } else { //status返回错误，校验出错误

                            handleInvalidDevice();
                        }
                    } else {
                        // A non-success HTTP status is only logged and the state is not changed,
                        // so an armed CONNECT_TIMEOUT can still end the attempt.
                        final String response1 = responseBody.string();
                        responseBody.close();

                        Logger.debug("", "checkMacError : " + response1
                                + ", responseCode === " + response.code());
                    }

                } catch (IOException e1) {
                    // A network failure is only printed, with the same outcome as an error status.
                    e1.printStackTrace();
                }
            }
        });

    }

    /**
     * Last step of a successful handshake. It stores the account profile built from the
     * configuration, with each field trimmed and missing ones as empty strings. It then stops the
     * connect timer, publishes CONNECTED, tells listeners and hands the information to the OTA
     * manager.
     */
    private void applyDeviceConfiguration(LPDeviceConfiguration configuration, DeviceInformation deviceInformation) {
        if(!TextUtils.isEmpty(deviceInformation.getProfile())) {
            if("".equalsIgnoreCase(deviceInformation.getProfile())) {
                LPAVSManager.getInstance(context).setProfile("FAR_FIELD");
            }
        }

        if (configuration != null) {
            LPAVSManager.getInstance(context).setAlexaProfile(new AlexaProfile(TextUtils.isEmpty(configuration.getProjectid())
                    ? "" : configuration.getProjectid().trim(),
                    TextUtils.isEmpty(configuration.getClientid())
                            ? "" : configuration.getClientid().trim(),
                    TextUtils.isEmpty(configuration.getProductid())
                            ? "" : configuration.getProductid().trim(),
                    TextUtils.isEmpty(configuration.getClientsecret())
                            ? "" : configuration.getClientsecret().trim(),
                    TextUtils.isEmpty(configuration.getAmazonid())
                            ? "" : configuration.getAmazonid().trim()
            ));
        }
        // Removed before CONNECTED is published, so the timer cannot fire into a finished
        // handshake.
        if (handler.hasMessages(CONNECT_TIMEOUT))
            handler.removeMessages(CONNECT_TIMEOUT);
        setState(LpBleState.LP_BLE_STATE_CONNECTED);
        for (DeviceListener listener : listeners)
            listener.onStateChanged(currentDevice);
        if (otaManager != null) {
            otaManager.deviceinfoReceived(deviceInformation);
        }
    }

    /**
     * Null until a valid device information has created an OTA manager.
     */
    public LPAVSOTAManager getLpavsotaManager() {
        return otaManager;
    }

    /**
     * Shared rejection path: the connect timer is cancelled, INVALID published, then the link
     * closed.
     */
    private void handleInvalidDevice() {
        if (handler.hasMessages(CONNECT_TIMEOUT)) {
            handler.removeMessages(CONNECT_TIMEOUT);
        }
        setState(LpBleState.LP_BLE_STATE_INVALID);
        disconnect();
    }

    protected boolean infoPending;

    /**
     * Set when the device reports another app connected; cleared by new system connections, by
     * INVALID and by reTry on SPP.
     */
    protected boolean otherAppConnected;

    /**
     * Set by resetDeviceInfo and cleared on each new connection; while set, parsed information is
     * stored without validation.
     */
    protected boolean infoReset;

    private LPAVSOTAManager otaManager;

    private BluetoothManager getBluetoothManager() {
        if(bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return bluetoothManager;
    }

    public Context getContext() {
        return context;
    }

    /**
     * False only when the Bluetooth system service is unavailable.
     */
    public boolean initialize() {
        if (getBluetoothManager() == null) {
            Logger.debug("", "Unable to initialize BluetoothManager.");
            return false;
        }

        return true;
    }
    /**
     * Expired-timer counts for the mode and information requests; the handler gives up when one
     * reaches 3.
     */
    private int setInfoRetries;
    private int getInfoRetries;
    /**
     * Reassembly buffer sized from the information header. expectedLength includes the four header
     * bytes, and receivedLength counts every byte taken in, copied or not.
     */
    private volatile byte[] receiveBuffer;
    private int receivedLength;
    private int expectedLength;

    /**
     * 返回当前连接的蓝牙请不要去操作蓝牙连接 处理看需求自己做
     */
    public BaseDevice getValidDevice() {
        return currentDevice;
    }


    /**
     * Hidden unless the state is CONNECTED, so a parsed but rejected device returns null.
     */
    public DeviceInformation getDeviceInformation() {
        if(state == LpBleState.LP_BLE_STATE_CONNECTED) return deviceInformation;
        return null;
    }

    private DeviceInformation deviceInformation;


    /**
     * One request at a time: the callback and its 2 s error timer replace any earlier ones, then
     * the query is sent. The answer arrives through dispatchFrame.
     */
    public void getDeviceOutputType(DeviceOutputTypeCallback callback) {
        this.outputTypeCallback = callback;
        if (handler.hasMessages(GET_DEVICE_OUTPUTTYPE)) {
            handler.removeMessages(GET_DEVICE_OUTPUTTYPE);
        }
        // 超过两秒，仍未收到返回消息，则提示错误；重发命令时需要移除此超时提示
        handler.sendEmptyMessageDelayed(GET_DEVICE_OUTPUTTYPE, 2000);
        sendData(new byte[]{});
    }

    /**
     * Sends the mode command and arms its 2 s retry timer. The timer is cancelled by the mode
     * reply, the other-app or IOT frames, or a disconnect.
     */
    private void sendSetInfoRetry() {
        sendData(InstructionConstants.deviceAndroidCommand);
        if (handler.hasMessages(RETRY_SET_DEVICEINFO)) {
            handler.removeMessages(RETRY_SET_DEVICEINFO);
        }
        // 超过两秒，仍未收到返回消息，则重试；重发命令时需要移除此超时消息
        handler.sendEmptyMessageDelayed(RETRY_SET_DEVICEINFO, 2000);
    }

    /**
     * Sends the information request and arms its 2 s retry timer, which stops when the reply
     * header arrives or the link drops.
     */
    private void sendGetInfoRetry() {
        sendData(InstructionConstants.pauseCommand);
        if (handler.hasMessages(RETRY_GET_DEVICEINFO)) {
            handler.removeMessages(RETRY_GET_DEVICEINFO);
        }
        // 超过两秒，仍未收到返回消息，则重试；发送命令之前要移除超时消息
        handler.sendEmptyMessageDelayed(RETRY_GET_DEVICEINFO, 2000);
    }

    /**
     * The JSON text starts at index 10 of the reassembled reply, so anything shorter than 11 bytes
     * is rejected. Each byte becomes one char, which suits single-byte text. A parse error returns
     * null so the caller asks again, and a parsed result gets the stored colon-less address.
     */
    private DeviceInformation parseDeviceInformation() {
        if (receiveBuffer == null || receiveBuffer.length < 11) {
            return null;
        }
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 10; i < receiveBuffer.length; i++) {
                stringBuilder.append((char) receiveBuffer[i]);
            }
            Logger.debug("", "deviceInfomation = " + stringBuilder.toString());
            DeviceInformation deviceInfo = GsonCore.fromJson(stringBuilder.toString(), DeviceInformation.class);
            if (deviceInfo != null) {
                System.out.println("" + deviceMac);
                deviceInfo.setMac(deviceMac);
            }
            return deviceInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void registerListener(DeviceListener listener) {
        if(listener == null) {
            return;
        }
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterListener(DeviceListener listener) {
        if(listener == null) {
            return;
        }
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Subclasses report link changes here with the codes 2561, 2562 and 2563. 2563 resets the
     * handshake and starts it with the mode command, and 2562 publishes CONNECTING. 2561 cancels
     * both request timers and chooses between reconnecting and reporting no device. Listeners are
     * told afterwards, except after 2563 and the timeout return.
     */
    public void onDeviceConnectStateChange(int status, final int newState) {
        Logger.debug("", "status = " + status + " newState = " + newState);
        // 连接成功后做一次请求命令
        if (newState == 2563) {
            // All per-connection handshake state is cleared so nothing from the previous device
            // carries into this one.
            receiveBuffer = null;
            deviceInformation = null;
            setInfoRetries = 0;
            getInfoRetries = 0;
            infoReset = false;
            infoPending = false;
            sendSetInfoRetry();
            // The early return skips the listener loop; listeners hear of the connection once
            // applyDeviceConfiguration succeeds.
            onConnectionChanged(false);
            return;
        } else if (newState == 2561) {
            if (handler.hasMessages(RETRY_SET_DEVICEINFO))
                handler.removeMessages(RETRY_SET_DEVICEINFO);
            if (handler.hasMessages(RETRY_GET_DEVICEINFO))
                handler.removeMessages(RETRY_GET_DEVICEINFO);
            if(isBleEnable()) {
                // After an IOT reconnect notice the link is not re-established: after 1 s the
                // state becomes NOT_CONNECTED or NOBT, unless it was marked INVALID in the
                // meantime.
                if(iotReconnect) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state != LpBleState.LP_BLE_STATE_INVALID)
                            setState(hasActiveDevice ? LpBleState.LP_BLE_STATE_NOT_CONNECTED : LpBleState.LP_BLE_STATE_NOBT);
                        }
                    }, 1000);
                } else {
                    // 连接超时会到这里
                    if(state == LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT) {
                        // The disconnect came from the timeout handler, so no reconnect is
                        // scheduled; the early return also skips the OTA and listener calls.
                        setState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                        return;
                    } else {
                        // Otherwise the same device is retried after 1 s while an audio device is
                        // still connected, or NOBT is published.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (hasActiveDevice) {
                                    connect(currentDevice);
                                } else {
                                    setState(LpBleState.LP_BLE_STATE_NOBT);
                                }
                            }
                        }, 1000);
                    }
                }
            } else {
                setState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
            }
            // Tells the OTA manager that the link is gone.
            if (otaManager != null) {
                otaManager.deviceDisconnect();
            }
        } else if(newState == 2562) {
            setState(LpBleState.LP_BLE_STATE_CONNECTING);
        }
        for (DeviceListener listener : listeners)
            listener.onStateChanged(currentDevice);
    }

    /**
     * Hook called with false by setState on BT_UNPOWER and on each 2563 connection; empty by
     * default.
     */
    protected void onConnectionChanged(boolean changed) {}
}
