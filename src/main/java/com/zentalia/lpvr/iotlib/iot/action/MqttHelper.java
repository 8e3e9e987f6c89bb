/*
 * Registers this Android device with the IoT cloud, keeps the certificate data the server returns,
 * and holds an AWS IoT MQTT connection made with that certificate. registerAndConnect either
 * reuses a registration cached in IOTLocalPreference or posts a new one through
 * IOTAccountRequestManager; both paths end in connectDevice. connectDevice builds a fresh
 * AWSIotMqttManager, loads or stores the certificate in a keystore under the app's files
 * directory, and calls connect. Once the broker reports Connected, the device shadow is marked
 * online and the OnConnectedListener fires. publish and subscribe use the same manager, so they,
 * like connect, need a registration to have created it first.
 */
package com.zentalia.lpvr.iotlib.iot.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.iotlib.iot.model.callback.AddDeviceResult;
import com.zentalia.lpvr.iotlib.iot.model.upload.EndpointsBean;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.NetworkUtils;
import com.zentalia.lpvr.utils.NotProguard;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Locale;

/**
 * MQTT 帮助类
 */
public class MqttHelper {
    /**
     * Used for the MAC address and the files directory. The singleton keeps the context from the
     * first getInstance call and ignores contexts passed later.
     */
    private final Context context;
    /**
     * Null until connectWithCertificate runs. Each connection attempt disconnects the old manager
     * and replaces it with a new one.
     */
    private AWSIotMqttManager mqttManager;
    private KeyStore keyStore;


    @SuppressLint("StaticFieldLeak")
    private static volatile MqttHelper instance;

    /**
     * Double-checked locking on the volatile field creates one shared instance. The public
     * constructor still allows separate instances, each with its own manager.
     */
    public static MqttHelper getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (MqttHelper.class) {
                if (instance == null) {
                    instance = new MqttHelper(context);
                }
            }
        }
        return instance;
    }

    public MqttHelper(Context context) {
        this.context = context;
    }

    public void registerAndConnect(String token,
                                   boolean force,
                                   final String iotAddDeviceUid,
                                   final EndpointsBean endpointsBean,
                                   final String deviceGroupName,
                                   final String deviceTypeId,
                                   final OnConnectedListener listener) {
        // A cached registration is used only when force is false and its stored JSON parses. If
        // parsing gives null, the code falls through and registers the device again.
        if (IOTLocalPreference.isRegistered(iotAddDeviceUid) && !force) {
            Logger.debug("MqttHelper", "device have been registered");
            AddDeviceResult.ResultBean deviceResultBean = GsonCore.fromJson(IOTLocalPreference.getRegisteredDevice(iotAddDeviceUid), AddDeviceResult.ResultBean.class);
            if (deviceResultBean != null) {
                connectDevice(deviceResultBean, listener);
                return;
            }
        }

        String deviceName = Build.MODEL;

        String macAddress = NetworkUtils.getMacAddress(context.getApplicationContext());
        // Both the activation code and the device version are set to the MAC address string.
        String activationCode = macAddress;
        String deviceVersion = macAddress;

        EndpointsBean.CookieBean cookieBean = new EndpointsBean.CookieBean();
        // The country code comes from the default locale, with "CN" sent as "HK". For example, a
        // zh_CN locale produces "HK" and en_US produces "US".
        String code = Locale.getDefault().getCountry();
        if (TextUtils.equals("CN", code)) {
            code = "HK";
        }
        cookieBean.setCountryCode(code);

        // The caller's EndpointsBean is changed in place, receiving the device UID, model name and
        // cookie. With a null bean these values are dropped and null is sent as the endpoint.
        if (endpointsBean != null) {
            endpointsBean.setEndpointId(iotAddDeviceUid);
            endpointsBean.setFriendlyName(deviceName);
            endpointsBean.setCookie(cookieBean);
        }

        HttpRequestUtils.ResultCallback iotAddDeviceCallback = new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                if (o == null) return;
                OkHttpResponseItem response = (OkHttpResponseItem) o;
                String result = response.body;
                AddDeviceResult addDeviceResult = GsonCore.fromJson(result, AddDeviceResult.class);

                // A null, unparseable or code-less response ends here without a word to the
                // listener.
                if (addDeviceResult == null || TextUtils.isEmpty(addDeviceResult.getCode())) return;

                // Only code "0" with a non-null result counts as success. The registration flag
                // and the result JSON are saved before connecting, so the next non-forced call
                // skips the server.
                if (TextUtils.equals("0", addDeviceResult.getCode()) && addDeviceResult.getResult() != null) {
                    Logger.debug("MqttHelper", "iotAddDeviceToServices result is successed, code == 0.");
                    IOTLocalPreference.saveRegistered(iotAddDeviceUid);
                    IOTLocalPreference.saveRegisteredDevice(iotAddDeviceUid, GsonCore.toJson(addDeviceResult.getResult()));

                    AddDeviceResult.ResultBean resultBean = addDeviceResult.getResult();
                    connectDevice(resultBean, listener);
                } else {
                    Logger.error("MqttHelper", "iotAddDeviceToServices result is successed, but code is not 0. failed:" + addDeviceResult.getMessage());
                }

            }

            @Override
            public void onFailure(Exception exception) {
                // A failed request is only logged; the listener is never told.
                exception.printStackTrace();
                Logger.error("MqttHelper", "iotAddDeviceToServices onFailure: " + exception.getMessage());
            }
        };

        IOTAccountRequestManager.registerDevice(token,
                deviceName,
                deviceGroupName,
                iotAddDeviceUid,
                activationCode,
                macAddress,
                deviceTypeId,
                deviceVersion,
                endpointsBean, null,
                iotAddDeviceCallback);
    }

    /*使用服务器返回的字段初始化AWSIoT设备*/
    private void connectDevice(AddDeviceResult.ResultBean resultBean, final OnConnectedListener listener) {
        final String deviceUid = resultBean.getDeviceUid();
        Logger.debug("MqttHelper", "startConnect : uuid === " + deviceUid);
        connectWithCertificate(deviceUid, resultBean.getClientRestEndpoint(), resultBean.getCertificateUid(), resultBean.getCertificatePem(), resultBean.getPrivateKey(), listener);
    }


    //使用证书连接AWS IoT。
    private void connectWithCertificate(final String deviceUid, String iotEndpoint, String certificateUid,
                                        String certificatePem, String privateKey, OnConnectedListener listener) {
        // Closes the previous manager's connection before it is replaced. On the first call
        // mqttManager is null, and disconnect only logs the exception it catches.
        disconnect();
        mqttManager = new AWSIotMqttManager(deviceUid, iotEndpoint);
        // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
        // MQTT pings every 10 seconds.
        mqttManager.setKeepAlive(10);//单位秒
        // Set Last Will and Testament for MQTT.  On an unclean disconnect (loss of connection)
        // AWS IoT will publish this message to alert other clients.
        String topic = "lwt/things/" + deviceUid + "/shadow/update";
        // If the connection drops uncleanly, the broker publishes this offline report on the lwt
        // topic. The online report in connect goes to the $aws shadow topic instead.
        AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament(
                topic,
                "{\"state\": {\"reported\": {\"connect_status\": \"offline\"}}}",
                AWSIotMqttQos.QOS0);
        mqttManager.setMqttLastWillAndTestament(lwt);

        final String filesPath = context.getFilesDir().getPath();
        // The keystore of an earlier call is not reused: this call loads or saves its own certificate.
        keyStore = null;
        // Create the keystore from the certificate and private key strings
        try {
            // The keystore file name and password are fixed, and entries are looked up by
            // certificateUid. A certificate stored earlier is found again on a later connect,
            // while a new certificateUid misses and goes to the save path below.
            if (AWSIotKeystoreHelper.isKeystorePresent(filesPath, "iot_keystore")) {
                if (AWSIotKeystoreHelper.keystoreContainsAlias(certificateUid, filesPath, "iot_keystore", "password")) {
                    Logger.debug("MqttHelper", "Certificate" + certificateUid + "found in keystore - using for MQTT.");
                    // load keystore from file into memory to pass on connection
                    keyStore = AWSIotKeystoreHelper.getIotKeystore(certificateUid, filesPath, "iot_keystore", "password");
                    connect(deviceUid, listener);
                    return;
                } else {
                    Logger.debug("MqttHelper", "Key/cert" + certificateUid + "not found in keystore.");
                }
            } else {
                Logger.debug("MqttHelper", "Keystore" + filesPath + "/iot_keystore" + "not found.");
            }
        } catch (Exception e) {
            // A failure while reading leaves keyStore null, so the code below falls back to saving
            // the server's certificate and key.
            e.printStackTrace();
            Logger.error("MqttHelper", "An error occurred retrieving cert/key from keystore." + e.getMessage());
        }
        // A new certificate is saved only when this call has loaded no keystore.
        if (keyStore == null) {
            Logger.debug("MqttHelper", "Cert/key was not found in keystore - creating new key and certificate.");

            try {
                // Writes the PEM certificate and private key from the registration result, then
                // reads them back as the KeyStore that connect passes to the manager. If either
                // step throws, nothing connects and the listener is not called.
                AWSIotKeystoreHelper.saveCertificateAndPrivateKey(certificateUid, certificatePem,
                        privateKey, filesPath, "iot_keystore", "password");
                keyStore = AWSIotKeystoreHelper.getIotKeystore(certificateUid, filesPath, "iot_keystore", "password");
                connect(deviceUid, listener);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("MqttHelper", "Exception occurred when generating new private key and certificate." + e.getMessage());
            }
        }
    }

    /*连接 MQTT 服务*/
    public void connect(final String deviceUid, final OnConnectedListener listener) {
        try {
            // Runs even right after connectWithCertificate's own disconnect, so calling connect
            // again on the same manager first drops its current session. If no manager exists yet,
            // the calls here throw and the catch below ends the attempt quietly.
            disconnect(); //保证只存在一个服务连接
            mqttManager.connect(keyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Logger.debug("MqttHelper", "Status = " + status.toString());
                    // Every Connected status report repeats the online publish, the saved
                    // connected flag and onConnected, so the listener, which must be non-null, may
                    // be called more than once. Other statuses are only logged.
                    if (status == AWSIotMqttClientStatus.Connected) {
                        // The online update also sets desired to null, which clears the shadow's
                        // desired section.
                        String topic = "$aws/things/" + deviceUid + "/shadow/update";
                        // Set device alive.
                        publish(topic, "{\"state\": {\"reported\": {\"connect_status\": \"online\"}, \"desired\": null}}");
                        IOTLocalPreference.saveConnected(deviceUid);
                        listener.onConnected();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void publish(String topic, String dataString) {
        try {
            // QoS 0 means no delivery acknowledgement. Errors, including a missing manager, are
            // logged and not returned to the caller.
            mqttManager.publishString(dataString, topic, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("MqttHelper", "publish error = " + e.getMessage());
        }
    }

    @NotProguard
    public interface OnMessageArrived {
        void onNewMessage(String mqttDataString);
    }

    public void subscribe(final String topic, final String deviceUid, final OnMessageArrived listener) {
        Logger.debug("MqttHelper", "subscribeTopic: topic =" + topic);
        try {
            mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0, new AWSIotMqttNewMessageCallback() {
                @Override
                public void onMessageArrived(final String topic, final byte[] data) {
                    try {
                        // Payload bytes are decoded as UTF-8. This catch also covers exceptions
                        // thrown by the listener, which are logged instead of reaching the MQTT
                        // client.
                        String message = new String(data, Charset.forName("UTF-8"));
                        Logger.debug("MqttHelper", "subscribeToTopic response = " + message);
                        listener.onNewMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("MqttHelper", "subscribeToTopic  UnsupportedEncodingException " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("MqttHelper", "subscribeToTopic  Exception " + e.getMessage());
        }
    }

    public void disconnect() {
        try {
            // Exceptions, including the one from a null manager before the first connection, are
            // logged and swallowed, so callers can disconnect at any time.
            mqttManager.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("MqttHelper", "mqtt disconnect error === " + e.getMessage());
        }
    }

    @NotProguard
    public interface OnConnectedListener {
        void onConnected();
    }


}
