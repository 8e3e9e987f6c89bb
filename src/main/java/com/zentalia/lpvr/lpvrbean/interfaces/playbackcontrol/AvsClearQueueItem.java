/*
 * Carries a clear queue order along with its raw clearBehavior string.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * AudioPlayer.ClearQueue with its clearBehavior (CLEAR_ENQUEUED or CLEAR_ALL).
 */
public class AvsClearQueueItem extends AvsItem {

    private String clearBehavior;

    /**
     * The clearBehavior comes before the token here, the reverse of the other items that take a
     * token, so check the argument order at call sites.
     */
    public AvsClearQueueItem(String clearBehavior, String token) {
        super(token);
        this.clearBehavior = clearBehavior;
    }

    public String getClearBehavior() {
        return clearBehavior;
    }
}
