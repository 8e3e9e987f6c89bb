/*
 * Request body with one settable field, locationType; nothing in the class reads it back.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class LocationTypeUpload {
    private String locationType;

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }
}
