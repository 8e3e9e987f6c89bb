/*
 * Name-value pairs and a two-way result callback used by OkHttpUtils: params become request
 * headers, params with empty names are skipped, and a Content-Type param picks the POST body type.
 */
package com.zentalia.lpvr.iotlib.okhttp;

/**
 * HTTP 请求的参数与回调定义
 */
public class HttpRequestUtils {

    public static class Param {
        private final String name;
        private final String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * OkHttpUtils calls exactly one of these per request, and it passes an OkHttpResponseItem to
     * onSuccess whatever the HTTP status.
     */
    public interface ResultCallback {
        void onSuccess(Object result);

        void onFailure(Exception e);
    }
}
