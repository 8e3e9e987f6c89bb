package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Alerts.DeleteAlert of the alert with this token.
 */
public class AvsDeleteAlertItem extends AvsItem {

    public AvsDeleteAlertItem(String token) {
        super(token);
    }
}
