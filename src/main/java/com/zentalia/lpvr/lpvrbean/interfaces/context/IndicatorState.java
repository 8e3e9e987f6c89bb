/*
 * Builds the notifications indicator context entry, whose two flags start false until the setters
 * are called.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * Notifications.IndicatorState.
 */
public class IndicatorState extends LPAVSContext<IndicatorState.Payload> {

    public IndicatorState() {
        payload = new Payload();
    }

    public static class Payload {
        /**
         * Both flags default to false, so a fresh payload reports the indicator as off and not
         * persisted.
         */
        private boolean isEnabled;
        private boolean isVisualIndicatorPersisted;

        public void setIsEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        public void setIsVisualIndicatorPersisted(boolean isVisualIndicatorPersisted) {
            this.isVisualIndicatorPersisted = isVisualIndicatorPersisted;
        }
    }
}
