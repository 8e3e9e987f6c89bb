/*
 * Carries an order to stop recording for one dialog request.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * SpeechRecognizer.StopCapture for the dialog request it names.
 */
public class AvsStopCaptureItem extends AvsItem {

    /**
     * Holds the dialogRequestId constructor argument under the shorter name requestId.
     */
    private String requestId;

    public AvsStopCaptureItem(String token, String dialogRequestId) {
        super(token);
        this.requestId = dialogRequestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
