/*
 * Carries an order to reset the user inactivity timer, and holds nothing beyond the token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * System.ResetUserInactivity.
 */
public class AvsResetUserInactivityItem extends AvsItem {

    public AvsResetUserInactivityItem(String token) {
        super(token);
    }
}
