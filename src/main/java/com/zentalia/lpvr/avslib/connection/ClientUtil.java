/*
 * Holds two shared OkHttp clients behind a single instance, and each client is built on its first
 * request and returned unchanged afterwards.
 */
package com.zentalia.lpvr.avslib.connection;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class ClientUtil {

    private OkHttpClient defaultClient;
    private OkHttpClient longTimeoutClient;

    /**
     * Private, so the holder's instance is the only one.
     */
    private ClientUtil() {

    }

    public final static ClientUtil getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * No retries on connection failure and no redirects followed, so a redirect response comes
     * back to the caller as is.
     */
    public OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(false)
                            .followRedirects(false)
                            .followSslRedirects(false)
                            .build();
        }
        return defaultClient;
    }

    /**
     * Limited to HTTP/1.1 with 60-second connect, write and read timeouts. It has its own pool
     * that keeps at most five idle connections for five seconds.
     */
    public OkHttpClient getLongTimeoutClient() {
        if (longTimeoutClient == null) {
            longTimeoutClient = new OkHttpClient.Builder()
                            .protocols(Arrays.asList(Protocol.HTTP_1_1))
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .connectionPool(new ConnectionPool(5, 5, TimeUnit.SECONDS))
                            .build();
        }
        return longTimeoutClient;
    }

    /**
     * The JVM creates the instance when this holder class is first used, which is on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final ClientUtil instance = new ClientUtil();
    }

}
