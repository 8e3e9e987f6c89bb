package com.zentalia.lpvr.avslib.requestbody;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Streams recorded speech into the Recognize request: chunks are written as the recorder hands
 * them over, until the recording stops.
 */
public abstract class DataRequestBody extends RequestBody {
    private volatile boolean stopped;

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() {
        return -1;
    }

    /**
     * The next recorded chunk, or null when none is ready yet.
     */
    protected abstract byte[] readData();

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        while (!stopped) {
            byte[] data = readData();
            if (data != null && data.length > 0) {
                sink.write(data);
                sink.flush();
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        byte[] data;
        while ((data = readData()) != null && data.length > 0) {
            sink.write(data);
        }
    }
}
