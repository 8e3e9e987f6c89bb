/*
 * Carries an absolute volume level, which the constructor stores as given without keeping it
 * inside 0 to 100.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Speaker.SetVolume to an absolute level (0-100).
 */
public class AvsSetVolumeItem extends AvsItem {

    private long volume;

    public AvsSetVolumeItem(String token, long volume) {
        super(token);
        this.volume = volume;
    }

    public long getVolume() {
        return volume;
    }
}
