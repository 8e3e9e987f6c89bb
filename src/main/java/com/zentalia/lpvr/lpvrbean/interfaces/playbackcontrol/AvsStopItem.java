/*
 * Carries a stop order for audio playback, with only the token attached.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * AudioPlayer.Stop.
 */
public class AvsStopItem extends AvsItem {

    public AvsStopItem(String token) {
        super(token);
    }
}
