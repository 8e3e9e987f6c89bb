/*
 * Builds a playback context entry used for both the audio player and the speech synthesizer, since
 * each reports a token, an offset and an activity. The header's namespace and name tell them
 * apart.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * AudioPlayer.PlaybackState or SpeechSynthesizer.SpeechState.
 */
public class PlayState extends LPAVSContext<PlayState.Payload> {

    public PlayState() {
        payload = new Payload();
    }

    public static class Payload {
        /**
         * Null until setToken is called, while the offset starts at 0 and the activity at null.
         */
        private String token;
        private long offsetInMilliseconds;
        /**
         * Kept as a free string, such as PLAYING or FINISHED, and the setter does not check it.
         */
        private String playerActivity;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public long getOffsetInMilliseconds() {
            return offsetInMilliseconds;
        }

        public void setOffsetInMilliseconds(long offsetInMilliseconds) {
            this.offsetInMilliseconds = offsetInMilliseconds;
        }

        public String getPlayerActivity() {
            return playerActivity;
        }

        public void setPlayerActivity(String playerActivity) {
            this.playerActivity = playerActivity;
        }
    }
}
