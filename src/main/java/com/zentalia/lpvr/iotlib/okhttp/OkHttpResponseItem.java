package com.zentalia.lpvr.iotlib.okhttp;

/**
 * An HTTP answer: its status code and its body.
 */
public class OkHttpResponseItem {
    public int code;
    public String body;
}
