/*
 * Builds the speaker context entry from a volume level and a mute flag.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * Speaker.VolumeState.
 */
public class VolumeState extends LPAVSContext<VolumeState.Payload> {

    public VolumeState() {
        payload = new Payload();
    }

    public static class Payload {
        /**
         * Stored as given, with no clamping. A new payload reads as volume 0 and not muted until
         * the setters are called.
         */
        private long volume;
        private boolean muted;

        public void setVolume(long volume) {
            this.volume = volume;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }
    }
}
