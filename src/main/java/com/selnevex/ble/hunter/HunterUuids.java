/*
 * Holds the UUID strings for two GATT services, each with a write and a notify characteristic: one
 * for command frames and one for firmware update. The handlers parse them with UUID.fromString
 * when they are built.
 */
package com.selnevex.ble.hunter;

public class HunterUuids {
    /**
     * 透传指令使用的服务与特征
     */
    public static String serviceUuid = "0000ffc0-0000-1000-8000-00805F9B34FB";
    public static String writeUuid = "0000ffc1-0000-1000-8000-00805F9B34FB";
    public static String notifyUuid = "0000ffc2-0000-1000-8000-00805F9B34FB";


    /**
     * OTA 升级使用的服务与特征
     */

    public static String otaServiceUuid = "00001530-1212-EFDE-1523-785FEABCD123";
    public static String otaWriteUuid = "00001532-1212-EFDE-1523-785FEABCD123";
    public static String otaNotifyUuid = "00001531-1212-EFDE-1523-785FEABCD123";

    public static String[] serviceUuids = new String[]{
            serviceUuid
    };
}
