package com.zentalia.lpvr.lpvrcallback;

/**
 * Result of signing in to the voice cloud.
 */
public interface AuthorizationCallback {

    void onSuccess();

    void onError(Exception e);

    void onCancel();
}
