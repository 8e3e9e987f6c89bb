// Stand-in for the DSP OTA native library (libzentalia_dsp_ota, loaded by DspOta's static initialiser): a Robolectric
// shadow of DspOta (named in src/test/resources/robolectric.properties, so every test and the console use it) that
// skips System.loadLibrary and plays the library's part of a DSP update. nativeStartOta reads the update file and
// sends 32 80 04 00 size(4), then 30 80 len(2) offset(4) chunk frames through sendData; the speaker answers each with
// 31 80 04 00 received(4) (nativeOnResponse): the next chunk follows, with otaProgressCallback(0..100), and when all
// bytes are in, otaCompleteCallback. A speaker that stays silent for 5 s ends it with otaErrorCallback(2); an
// unreadable file with otaErrorCallback(1). stop() ends the update.
package com.selnevex.stubs.dsp;

import android.os.Handler;
import android.os.Looper;

import com.zentalia.dsp.DspOta;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(value = DspOta.class, isInAndroidSdk = false)
public class DspOtaNative {
    public static final int CHUNK = 128;
    public static final int ERROR_FILE = 1;
    public static final int ERROR_TIMEOUT = 2;

    @RealObject
    private DspOta dspOta;

    private final Handler main = new Handler(Looper.getMainLooper());
    private byte[] image;
    private int sent;

    private final Runnable timeout = () -> {
        image = null;
        dspOta.otaErrorCallback(ERROR_TIMEOUT);
    };

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load on the JVM.
    }

    @Implementation
    public int nativeStartOta(String otaPath) {
        try {
            image = Files.readAllBytes(Paths.get(otaPath));
        } catch (IOException e) {
            dspOta.onLog("dsp ota: cannot read " + otaPath + ": " + e);
            dspOta.otaErrorCallback(ERROR_FILE);
            return -1;
        }
        sent = 0;
        send(new byte[]{0x32, (byte) 0x80, 4, 0, (byte) image.length, (byte) (image.length >> 8),
                (byte) (image.length >> 16), (byte) (image.length >> 24)});
        return 0;
    }

    @Implementation
    public void nativeOnResponse(byte[] message) {
        if (image == null || message.length != 8 || message[0] != 0x31 || message[1] != (byte) 0x80) {
            return;
        }
        int received = (message[4] & 0xFF) | (message[5] & 0xFF) << 8 | (message[6] & 0xFF) << 16 | (message[7] & 0xFF) << 24;
        main.removeCallbacks(timeout);
        if (received >= image.length) {
            image = null;
            dspOta.otaProgressCallback(100);
            dspOta.otaCompleteCallback();
            return;
        }
        dspOta.otaProgressCallback(received * 100f / image.length);
        // The speaker asks again from what it holds: a lost chunk is sent again.
        sent = received;
        int length = Math.min(CHUNK, image.length - sent);
        byte[] frame = new byte[8 + length];
        frame[0] = 0x30;
        frame[1] = (byte) 0x80;
        frame[2] = (byte) (4 + length);
        frame[3] = (byte) ((4 + length) >> 8);
        frame[4] = (byte) sent;
        frame[5] = (byte) (sent >> 8);
        frame[6] = (byte) (sent >> 16);
        frame[7] = (byte) (sent >> 24);
        System.arraycopy(image, sent, frame, 8, length);
        send(frame);
    }

    @Implementation
    public void stop() {
        main.removeCallbacks(timeout);
        image = null;
    }

    private void send(byte[] frame) {
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, 5000);
        dspOta.sendData(frame);
    }
}
