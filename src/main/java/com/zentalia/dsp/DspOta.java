package com.zentalia.dsp;

import com.zentalia.log.Logger;

/**
 * dsp ota升级接口
 * 抽象类,ota升级用
 */
public abstract class DspOta {

    private final static String TAG = "DspOta";
    static {
        // Runs once when the class is initialized, so every native method below is bound before
        // its first use. If the library cannot be found, class initialization fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("zentalia_dsp_ota");
    }

    /**
     * 开始ota升级
     * @param otaPath 升级包路径
     * @return native层返回的结果
     */
    public int startOta(String otaPath) {
        return nativeStartOta(otaPath);
    }
    /**
     * 接受到dsp回调
     * @param messageData dsp回调的信息
     */
    public void onResponse(byte[] messageData) {
        nativeOnResponse(messageData);
    }

    /**
     * ota升级进度回调
     * @param progress 进度
     */
    public void otaProgressCallback( float progress) {
    }

    /**
     * ota升级完成回调
     */
    public void otaCompleteCallback() {
        Logger.log(TAG, "------  otaCompleteCallback  ---------");
    }

    /**
     * ota升级错误回调
     * @param errorCode 错误code
     */
    public void otaErrorCallback( int errorCode) {
    }

    /**
     * 通知应用层发送升级的数据信息
     * @param messageData 升级的数据信息
     */
    public void sendData( byte[] messageData) {
    }

    /**
     * 停止ota升级
     */
    public native  void stop();
    /**
     * 开始ota升级
     * @param otaPath 升级包路径
     * @return native层返回的结果
     */
    public native int nativeStartOta(final String otaPath);

    /**
     * native层收到消息处理
     * @param messageData 消息数据(回调)
     */
    public native void nativeOnResponse(final byte[] messageData);

    /**
     * Empty hook, like the callbacks above; a subclass overrides it to receive the log text.
     */
    public  void onLog( String log) {

    }
}
