/*
 * Mutable holder for one contact's name and phone number. It is passed to IotSubscribeCallback and
 * carried in PublishBean's contactList.
 */
package com.zentalia.lpvr.iotlib.iot.model;

public class ContactBean {
    private String contactName;
    private String contactPhoneNumber;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }
}
