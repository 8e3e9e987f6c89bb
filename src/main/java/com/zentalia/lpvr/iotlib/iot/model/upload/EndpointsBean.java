/*
 * Describes one endpoint: an id, a friendly name, and a cookie holding a country code. Unset
 * fields stay null.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

/**
 * 设备能力集
 */
public class EndpointsBean {
    private String endpointId;
    private String friendlyName;
    private CookieBean cookie;

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setCookie(CookieBean cookie) {
        this.cookie = cookie;
    }

    /**
     * Holds only a country code.
     */
    public static class CookieBean {
        private String countryCode;

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }
    }
}
