package com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * SpeechSynthesizer.Speak: speech whose audio comes in the response part named by cid.
 */
public class AvsSpeakItem extends AvsItem {

    private String cid;
    private byte[] audio;

    public AvsSpeakItem(String token, String cid) {
        super(token);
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
