/*
 * Carries an order to clear the notification indicator, and holds nothing beyond the token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Notifications.ClearIndicator.
 */
public class AvsClearIndicator extends AvsItem {

    public AvsClearIndicator(String token) {
        super(token);
    }
}
