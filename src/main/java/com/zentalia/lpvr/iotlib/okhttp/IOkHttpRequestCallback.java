package com.zentalia.lpvr.iotlib.okhttp;

/**
 * A request callback whose methods do nothing; subclasses override the ones they need.
 */
public class IOkHttpRequestCallback implements HttpRequestUtils.ResultCallback {
    @Override
    public void onSuccess(Object response) {
    }

    @Override
    public void onFailure(Exception e) {
    }
}
