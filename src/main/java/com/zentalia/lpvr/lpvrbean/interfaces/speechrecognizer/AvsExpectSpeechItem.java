/*
 * Carries an order to listen again, with how long to wait for speech and the initiator to send
 * back.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;

/**
 * SpeechRecognizer.ExpectSpeech: open the microphone again, echoing the initiator.
 */
public class AvsExpectSpeechItem extends AvsItem {

    /**
     * How long to wait for the user to start speaking, in milliseconds, stored as given.
     */
    private long timeoutInMilliseconds;
    /**
     * Kept by reference and unchanged, so the next Recognize can send the same object.
     */
    private Initiator initiator;

    public AvsExpectSpeechItem(String token, long timeoutInMilliseconds, Initiator initiator) {
        super(token);
        this.timeoutInMilliseconds = timeoutInMilliseconds;
        this.initiator = initiator;
    }

    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    public Initiator getInitiator() {
        return initiator;
    }
}
