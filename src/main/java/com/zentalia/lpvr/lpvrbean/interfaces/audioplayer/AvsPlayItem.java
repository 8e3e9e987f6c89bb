/*
 * Holds the playback settings shared by both kinds of play directive, each set once in the
 * constructor and read through getters. Subclasses add where the audio itself comes from.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * AudioPlayer.Play, whether its audio comes in the response or from remote urls.
 */
public abstract class AvsPlayItem extends AvsItem {

    /**
     * Where to start within the stream, in milliseconds, so 0 means from the beginning.
     */
    private long offsetInMilliseconds;
    /**
     * The delay and interval for progress reports, both in milliseconds, are stored as given, with
     * no check for zero or negative values.
     */
    private long progressReportDelayInMilliseconds;
    private long progressReportIntervalInMilliseconds;
    /**
     * Kept as the raw string from the directive, such as REPLACE_ALL or ENQUEUE, and nothing here
     * checks it.
     */
    private String playBehavior;

    public AvsPlayItem(String token, long offsetInMilliseconds, long progressReportDelayInMilliseconds,
                       long progressReportIntervalInMilliseconds, String playBehavior) {
        super(token);
        this.offsetInMilliseconds = offsetInMilliseconds;
        this.progressReportDelayInMilliseconds = progressReportDelayInMilliseconds;
        this.progressReportIntervalInMilliseconds = progressReportIntervalInMilliseconds;
        this.playBehavior = playBehavior;
    }

    public long getOffsetInMilliseconds() {
        return offsetInMilliseconds;
    }

    public long getProgressReportDelayInMilliseconds() {
        return progressReportDelayInMilliseconds;
    }

    public long getProgressReportIntervalInMilliseconds() {
        return progressReportIntervalInMilliseconds;
    }

    public String getPlayBehavior() {
        return playBehavior;
    }
}
