package com.zentalia.lpvr.lpvrcallback;

/**
 * The speaker's answer to the output-type query.
 */
public interface DeviceOutputTypeCallback {

    void onSuccess(int outputType);

    void onError();
}
