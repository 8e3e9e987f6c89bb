package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * System.SetEndpoint: the cloud address to use from now on.
 */
public class AvsSetEndpointItem extends AvsItem {

    private String endpoint;

    public AvsSetEndpointItem(String token, String endpoint) {
        super(token);
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
