/*
 * Carries a play directive whose audio is fetched from stream urls rather than carried in the
 * response.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import java.util.List;

/**
 * AudioPlayer.Play of remote streams (a playlist already resolved to its urls).
 */
public class AvsPlayRemoteItem extends AvsPlayItem {

    /**
     * Kept by reference as given, and may hold several urls from one resolved playlist. An empty
     * or null list is not rejected here.
     */
    private List<String> urls;

    public AvsPlayRemoteItem(String token, List<String> urls, long offsetInMilliseconds, long progressReportDelayInMilliseconds,
                             long progressReportIntervalInMilliseconds, String playBehavior) {
        super(token, offsetInMilliseconds, progressReportDelayInMilliseconds, progressReportIntervalInMilliseconds, playBehavior);
        this.urls = urls;
    }

    public List<String> getUrls() {
        return urls;
    }
}
