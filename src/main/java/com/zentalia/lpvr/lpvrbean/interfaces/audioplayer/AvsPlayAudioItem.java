/*
 * Carries an audio play directive whose sound arrives as a separate part of the same response,
 * matched to it by cid.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

/**
 * AudioPlayer.Play whose audio comes in the response part named by cid.
 */
public class AvsPlayAudioItem extends AvsPlayItem {

    /**
     * Names the response part that holds the audio, and is set once by the constructor.
     */
    private String cid;
    /**
     * Null until setAudio is called, because the constructor never sets it, so readers of getAudio
     * must allow for null.
     */
    private byte[] audio;

    public AvsPlayAudioItem(String token, long offsetInMilliseconds, long progressReportDelayInMilliseconds,
                            long progressReportIntervalInMilliseconds, String playBehavior, String cid) {
        super(token, offsetInMilliseconds, progressReportDelayInMilliseconds, progressReportIntervalInMilliseconds, playBehavior);
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public byte[] getAudio() {
        return audio;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }
}
