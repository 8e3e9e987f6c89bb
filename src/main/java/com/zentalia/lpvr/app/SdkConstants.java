/*
 * Build-time feature switches for the SDK. Each is a static final boolean compile-time constant,
 * so classes that read them inline the value, and changing one only takes effect once those
 * classes are recompiled.
 */
package com.zentalia.lpvr.app;

public class SdkConstants {

    public static final boolean AUTO_CONTROL = true;

    public final static boolean IOT_TEST_SERVER = false;

    //是否支持通话功能
    public final static boolean AVS_COMMS = true;

    public final static boolean DARK_THEME = false;

    //是否支持车机助手
    public final static boolean CAR_CONTROL = false;

    //是否需要鉴权
    public final static boolean CHECK_SDK_VALID = false;

    //是否保存录音数据文件
    public final static boolean SAVE_LOCAL_RECORD_FILE = false;

    //是否是纯正的SDK
    public final static boolean PURE_SDK = false;

    //是否支持自动订阅Alexa服务
    public final static boolean AVS_AUTO = true;

    //是否需要OTA功能
    public final static boolean AMA_OTA = false;

    //是否是定制SDK
    public final static boolean CUSTOMER_SDK = false;

    //是否要开关智能家居的功能
    public final static boolean IOT_CONTROL = false;

    //是否开启自动保存上次连接的音箱的状态
    public final static boolean RESTORE_CONNECTION = true;

    //是否使用msbc解码库
    public final static boolean MSBC_DECODER = true;
}
