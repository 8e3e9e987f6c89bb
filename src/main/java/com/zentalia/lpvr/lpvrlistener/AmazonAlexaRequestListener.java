package com.zentalia.lpvr.lpvrlistener;

/**
 * Result of the sign-in page: the authorization code, a cancel or an error.
 */
public interface AmazonAlexaRequestListener {

    void onSuccess(String code);

    void onCancel();

    void onFailure(Exception e);
}
