/*
 * Builds the speech recognizer context entry, which carries only the wakeword.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * SpeechRecognizer.RecognizerState.
 */
public class RecognizerState extends LPAVSContext<RecognizerState.Payload> {

    public RecognizerState() {
        payload = new Payload();
    }

    public static class Payload {
        /**
         * Null until setWakeword is called, and then stored exactly as given.
         */
        private String wakeword;

        public void setWakeword(String wakeword) {
            this.wakeword = wakeword;
        }
    }
}
