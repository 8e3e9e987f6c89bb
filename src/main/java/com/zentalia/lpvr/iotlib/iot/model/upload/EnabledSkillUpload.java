/*
 * Request body carrying a skill token and a skill code, set through setters.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class EnabledSkillUpload {
    private String skillToken;
    private String skillCode;

    public void setSkillToken(String skillToken) {
        this.skillToken = skillToken;
    }

    public void setSkillCode(String skillCode) {
        this.skillCode = skillCode;
    }
}
