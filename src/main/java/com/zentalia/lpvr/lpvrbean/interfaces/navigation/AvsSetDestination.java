/*
 * Carries a destination the cloud wants the device to navigate to, held as a DestinationBean with
 * a name, addresses and a coordinate.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.navigation;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

/**
 * Navigation.SetDestination.
 */
public class AvsSetDestination extends AvsItem {

    /**
     * Kept by reference as passed, and null is not rejected.
     */
    private DestinationBean destinationBean;

    public AvsSetDestination(String token, DestinationBean destinationBean) {
        super(token);
        this.destinationBean = destinationBean;
    }

    public DestinationBean getDestinationBean() {
        return destinationBean;
    }
}
