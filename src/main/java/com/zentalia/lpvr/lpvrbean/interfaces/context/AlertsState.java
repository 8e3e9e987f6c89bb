/*
 * Builds the alerts context entry, whose payload holds two lists of scheduled alerts that callers
 * replace as a whole through the setters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Alerts.AlertsState.
 */
public class AlertsState extends LPAVSContext<AlertsState.Payload> {

    public AlertsState() {
        // The payload starts with two empty lists, so a state sent before any setter is called
        // reports no alerts rather than null.
        payload = new Payload();
    }

    public static class Payload {
        private List<AvsSetAlertItem> allAlerts = new ArrayList<>();
        private List<AvsSetAlertItem> activeAlerts = new ArrayList<>();

        /**
         * Replaces the list by reference, and passing null leaves the field null.
         */
        public void setAllAlerts(List<AvsSetAlertItem> allAlerts) {
            this.allAlerts = allAlerts;
        }

        public void setActiveAlerts(List<AvsSetAlertItem> activeAlerts) {
            this.activeAlerts = activeAlerts;
        }
    }
}
