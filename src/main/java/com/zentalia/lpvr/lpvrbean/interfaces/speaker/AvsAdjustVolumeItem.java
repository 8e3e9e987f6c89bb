/*
 * Carries a relative volume change. A negative adjustment lowers the volume, and the value is
 * stored without clamping.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Speaker.AdjustVolume by a relative change (-100 to 100).
 */
public class AvsAdjustVolumeItem extends AvsItem {

    private long adjustment;

    public AvsAdjustVolumeItem(String token, long adjustment) {
        super(token);
        this.adjustment = adjustment;
    }

    public long getAdjustment() {
        return adjustment;
    }
}
