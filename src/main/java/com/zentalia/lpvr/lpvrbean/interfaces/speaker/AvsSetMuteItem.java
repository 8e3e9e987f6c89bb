/*
 * Carries a mute switch from the cloud: true silences the speaker and false restores sound.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Speaker.SetMute.
 */
public class AvsSetMuteItem extends AvsItem {

    private boolean mute;

    public AvsSetMuteItem(String token, boolean mute) {
        super(token);
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }
}
