/*
 * Immutable holder: the constructor takes all five values and there are no setters. They are the
 * same five voice values an LPDeviceConfiguration entry carries, named in camel case here. There
 * is no toString, so printing one shows only the class name and hash.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * The voice cloud's product profile of a validated voice speaker, used for sign-in.
 */
public class AlexaProfile {

    private String projectId;
    private String clientId;
    private String productId;
    private String clientSecret;
    private String amazonId;

    public AlexaProfile(String projectId, String clientId, String productId, String clientSecret, String amazonId) {
        this.projectId = projectId;
        this.clientId = clientId;
        this.productId = productId;
        this.clientSecret = clientSecret;
        this.amazonId = amazonId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getProductId() {
        return productId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getAmazonId() {
        return amazonId;
    }
}
