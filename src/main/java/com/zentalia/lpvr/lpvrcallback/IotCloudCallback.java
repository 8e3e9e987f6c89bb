/*
 * An IoT cloud call's result, or its failure as a message or an exception.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface IotCloudCallback {

    void onSuccess(Object result);

    void onFailure(String message);

    void onFailure(Exception e);
}
