/*
 * Carries a set indicator directive as four values fixed at construction: whether to keep the
 * visual indicator, whether to play a sound, and the asset that sound comes from.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Notifications.SetIndicator: show the indicator and/or play its audio asset.
 */
public class AvsSetIndicator extends AvsItem {

    private boolean persistVisualIndicator;
    private boolean playAudioIndicator;
    /**
     * The id and url of the audio asset are stored as given, even when playAudioIndicator is
     * false.
     */
    private String assetId;
    private String url;

    public AvsSetIndicator(String token, boolean persistVisualIndicator, boolean playAudioIndicator, String assetId, String url) {
        super(token);
        this.persistVisualIndicator = persistVisualIndicator;
        this.playAudioIndicator = playAudioIndicator;
        this.assetId = assetId;
        this.url = url;
    }

    public boolean isPersistVisualIndicator() {
        return persistVisualIndicator;
    }

    public boolean isPlayAudioIndicator() {
        return playAudioIndicator;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getUrl() {
        return url;
    }
}
