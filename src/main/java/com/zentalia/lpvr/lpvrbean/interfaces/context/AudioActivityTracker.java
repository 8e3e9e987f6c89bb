/*
 * Builds the audio activity context entry with four channels. Each channel is fixed at
 * construction to the interface that owns it, and callers change only its idle time, reached
 * through the payload getters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.google.gson.annotations.SerializedName;

/**
 * AudioActivityTracker.ActivityState: for each channel, the interface that last used it and how
 * long it has been idle.
 */
public class AudioActivityTracker extends LPAVSContext<AudioActivityTracker.Payload> {

    public AudioActivityTracker() {
        payload = new Payload();
    }

    public static class Payload {
        /**
         * A channel's interface name is set here and has no setter, so it stays the same for the
         * life of the payload.
         */
        private Channel dialog = new Channel("SpeechSynthesizer");
        private Channel alert = new Channel("Alerts");
        private Channel content = new Channel("AudioPlayer");
        private Channel communications = new Channel("SipUserAgent");

        public Channel getDialog() {
            return dialog;
        }

        public Channel getAlert() {
            return alert;
        }

        public Channel getContent() {
            return content;
        }

        public Channel getCommunications() {
            return communications;
        }
    }

    public static class Channel {
        /**
         * Written to JSON under the key interface, which is a reserved word in Java and cannot be
         * a field name.
         */
        @SerializedName("interface")
        private String interfaceName;
        /**
         * Reads 0 until setIdleTimeInMilliseconds is called, and the value is stored as given.
         */
        private long idleTimeInMilliseconds;

        /**
         * Package-private, so only classes in this package, such as the payload above, can create
         * channels.
         */
        Channel(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        public void setIdleTimeInMilliseconds(long idleTimeInMilliseconds) {
            this.idleTimeInMilliseconds = idleTimeInMilliseconds;
        }
    }
}
