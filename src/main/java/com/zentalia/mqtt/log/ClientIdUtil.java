package com.zentalia.mqtt.log;

import com.selnevex.LPAutoTestManagerRN;

/**
 * This phone's MQTT client id: the phone id that LPAutoTestManagerRN.getPhoneID builds.
 */
public class ClientIdUtil
{
    public static String getClientId()
    {
        return LPAutoTestManagerRN.getPhoneID();
    }
}
