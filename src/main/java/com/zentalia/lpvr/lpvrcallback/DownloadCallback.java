package com.zentalia.lpvr.lpvrcallback;

/**
 * A firmware download's result and progress (0..1).
 */
public abstract class DownloadCallback {

    public abstract void onSuccess(String filePath);

    public void onProgress(float progress) {
    }

    public abstract void onFail(Exception e);
}
