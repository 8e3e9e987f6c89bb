package com.zentalia.lpvr.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cached pool for one-off work, and one single thread each for the downchannel, the heartbeat and the data sent
 * to the device, so that each of those runs in order.
 */
public class ThreadPoolUtil {
    private static ThreadPoolUtil instance;
    private final ExecutorService cachedThread = Executors.newCachedThreadPool();
    private final ExecutorService downchannelThread = Executors.newSingleThreadExecutor();
    private final ExecutorService sendHeartbeatThread = Executors.newSingleThreadExecutor();
    private final ExecutorService sendData2BleThread = Executors.newSingleThreadExecutor();

    public static synchronized ThreadPoolUtil getInstance() {
        if (instance == null) {
            instance = new ThreadPoolUtil();
        }
        return instance;
    }

    public ExecutorService getCachedThread() {
        return cachedThread;
    }

    public ExecutorService getDownchannelThread() {
        return downchannelThread;
    }

    public ExecutorService getSendHeartbeatThread() {
        return sendHeartbeatThread;
    }

    public ExecutorService getSendData2BleThread() {
        return sendData2BleThread;
    }
}
