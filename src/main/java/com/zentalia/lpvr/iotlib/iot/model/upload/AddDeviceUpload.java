/*
 * Request body for device registration, filled through setters. Fields that are never set stay
 * null.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import java.util.List;

/**
 * /device/register 的上传内容
 */
public class AddDeviceUpload {
    private String activationCode;
    /**
     * Entries of ChildDevicesBean, which has no fields.
     */
    private List<ChildDevicesBean> childDevices;
    /**
     * The device's endpoint, described by EndpointsBean.
     */
    private EndpointsBean deviceEndpoint;
    private String deviceGroupName;
    private String deviceName;
    private String deviceTypeId;
    private String macAddress;
    private String deviceUid;
    private String deviceVersion;

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setChildDevices(List<ChildDevicesBean> childDevices) {
        this.childDevices = childDevices;
    }

    public void setDeviceEndpoint(EndpointsBean deviceEndpoint) {
        this.deviceEndpoint = deviceEndpoint;
    }

    public void setDeviceGroupName(String deviceGroupName) {
        this.deviceGroupName = deviceGroupName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /**
     * Has no fields, so each entry serialises as an empty object.
     */
    public static class ChildDevicesBean {
    }
}
