/*
 * Gives JavaScript test-support helpers: a device identifier derived from android.os.Build fields,
 * an MQTT server address held in memory that JS can set and read back, and a run-mode query backed
 * by two flags. The start methods show a toast, set their flag to false and report that value.
 * Nothing here persists past the module instance.
 */
package com.selnevex;

import android.os.Build;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LPAutoTestManagerRN extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private boolean OTAStart;
    private boolean AVSMusicCertificateStart;
    private String mqttServicerAddress = "";
    LPAutoTestManagerRN(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        reactContext = reactApplicationContext;
    }


    @Override
    public String getName() {
        return "LPAutoTestManagerRN";
    }

    /**
     * Appends to Build.DISPLAY the last decimal digit of the length of each of thirteen Build
     * strings, then strips spaces. For example, DISPLAY "AB 1" with a seven-character BOARD gives
     * "AB1" followed by "7", and the fifth appended digit is 4, which is DISPLAY's own length.
     */
    public static String getPhoneID() {
        String ID = Build.DISPLAY + Build.BOARD.length()%10+ Build.BRAND.length()%10 + Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + Build.DISPLAY.length()%10 + Build.HOST.length()%10 + Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + Build.TAGS.length()%10 + Build.TYPE.length()%10 + Build.USER.length()%10;

        ID=ID.replace(" ","");
        return ID;
    }

    /**
     * method RN 获取本地UUID
     */
    @ReactMethod
    public void getPhoneUUID(Callback callback){
        if(callback != null)
            callback.invoke(getPhoneID());
    }

    /**
     * method 设置MqttServer地址
     * @param address mqtt服务地址
     */
    @ReactMethod
    public void setMqttServerAddress(String address){
        // Kept only in this field until it is replaced. getMqttServerAddress returns it, and it
        // starts as an empty string.
        mqttServicerAddress = address;
        Toast.makeText(reactContext,"地址改变： " + address,Toast.LENGTH_SHORT).show();
    }

    /**
     * method 获取mqtt 服务器地址
     * @param callback 回调
     */
    @ReactMethod
    public void getMqttServerAddress(Callback callback){
        if(callback != null)
            callback.invoke(mqttServicerAddress);
    }

    /**
     * method 获取运行的模式：0是初始化模式，1是OTA自动测试 2.AVSMusic自动测试
     * @param callback 返回字段：模式
     */
    @ReactMethod
    public void getRunServer(Callback callback){
        if(callback != null){
            // OTA mode wins when both flags are set, and 0 is returned only when neither flag is
            // set.
            if(OTAStart) {
                callback.invoke(1);
            }else if(AVSMusicCertificateStart){
                callback.invoke(2);
            }
            else
                callback.invoke(0);
        }
    }

    /**
     * method 开启OTA自动测试（暂不支持）
     * @param callback 开启状态
     */
    @ReactMethod
    public void startOTATest(Callback callback){
        Toast.makeText(reactContext,"暂不支持",Toast.LENGTH_SHORT).show();
        OTAStart = false;
        if(callback != null){
            callback.invoke(OTAStart);
        }
    }

    /***
     * method 开启AVS认证自动测试（暂不支持）
     * @param callback 开启状态
     */
    @ReactMethod
    public void startAVSMusicCertificateTest(Callback callback){
        Toast.makeText(reactContext,"暂不支持",Toast.LENGTH_SHORT).show();
        AVSMusicCertificateStart = false;
        if(callback != null)
            callback.invoke(AVSMusicCertificateStart);
    }
}
