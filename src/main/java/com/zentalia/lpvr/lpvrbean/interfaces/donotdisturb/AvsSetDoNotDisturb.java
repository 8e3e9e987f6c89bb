/*
 * Carries the do not disturb switch from the cloud, fixed at construction: true turns the mode on
 * and false turns it off.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Alexa.DoNotDisturb.SetDoNotDisturb.
 */
public class AvsSetDoNotDisturb extends AvsItem {

    private boolean enabled;

    public AvsSetDoNotDisturb(String token, boolean enabled) {
        super(token);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
