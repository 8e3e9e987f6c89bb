/*
 * Flattens a RenderPlayerInfo directive into one display message: the text lines, the track
 * length, the cover art and, for each of the previous, play/pause and next buttons, whether it is
 * enabled and whether it is selected. Every value is set once by the constructor and only read
 * through getters; there are no setters, so a new player state needs a new object.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * What is playing (RenderPlayerInfo) and the state of the player's buttons.
 */
public class LPAVSRenderPlayerInfo extends LPAVSMessage {

    private String header;
    private String title;
    private String subTitle1;
    private String subTitle2;
    private String provider;
    private String headerSubtext1;
    /**
     * ContentBean carries the matching value as mediaLengthInMilliseconds.
     */
    private long duration;
    /**
     * An LPAVSImage whose width and height are 0 when the directive gives no size.
     */
    private LPAVSImage art;
    /**
     * The enabled and selected pairs follow ControlsBean's enabled and selected fields for the
     * PREVIOUS, PLAY_PAUSE and NEXT controls.
     */
    private boolean previousEnabled;
    private boolean playPauseEnabled;
    private boolean nextEnabled;
    private boolean previousSelected;
    private boolean playSelected;
    private boolean nextSelected;

    /**
     * The fourteen arguments are positional, and six are Strings and six are booleans, so two
     * swapped arguments of one type still compile and land in the wrong fields; callers must keep
     * this order.
     */
    public LPAVSRenderPlayerInfo(String header, String title, String subTitle1, String subTitle2, String provider,
                                 String headerSubtext1, long duration, LPAVSImage art,
                                 boolean previousEnabled, boolean playPauseEnabled, boolean nextEnabled,
                                 boolean previousSelected, boolean playSelected, boolean nextSelected) {
        this.header = header;
        this.title = title;
        this.subTitle1 = subTitle1;
        this.subTitle2 = subTitle2;
        this.provider = provider;
        this.headerSubtext1 = headerSubtext1;
        this.duration = duration;
        this.art = art;
        this.previousEnabled = previousEnabled;
        this.playPauseEnabled = playPauseEnabled;
        this.nextEnabled = nextEnabled;
        this.previousSelected = previousSelected;
        this.playSelected = playSelected;
        this.nextSelected = nextSelected;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle1() {
        return subTitle1;
    }

    public String getSubTitle2() {
        return subTitle2;
    }

    public String getProvider() {
        return provider;
    }

    public String getHeaderSubtext1() {
        return headerSubtext1;
    }

    public long getDuration() {
        return duration;
    }

    public LPAVSImage getArt() {
        return art;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public boolean isPlayPauseEnabled() {
        return playPauseEnabled;
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }

    public boolean isPreviousSelected() {
        return previousSelected;
    }

    public boolean isPlaySelected() {
        return playSelected;
    }

    public boolean isNextSelected() {
        return nextSelected;
    }
}
