// Stand-in for the phone's audio hardware under Robolectric: the microphone (AudioRecord's samples: a
// spoken burst of 1.5 s, then quiet room noise, 16 kHz 16-bit mono, delivered at the pace a microphone
// gives them) and the media decoder behind MediaPlayer (it tells ShadowMediaPlayer how long each source
// plays: WAV from its header, MP3 and other files at 128 kbit/s, remote URLs from their Content-Length;
// a source that cannot be read is refused, as MediaPlayer refuses it).
package com.selnevex.stubs.audio;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class PhoneAudio {
    static final int SAMPLE_RATE = 16000;
    static final int SPEECH_SAMPLES = SAMPLE_RATE * 3 / 2;

    public static void install() {
        ShadowAudioRecord.setSource(new Microphone());
        // A descriptor source is named by the bytes it has left, so its length can be read back.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "fd:" + (new FileInputStream(fd).getChannel().size() - offset) + ":" + offset + ":" + fd.hashCode();
            } catch (IOException e) {
                return "fd:0:" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(PhoneAudio::mediaInfo);
    }

    /** The microphone: the samples of a person speaking, then quiet, paced like real capture. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final Random noise = new Random(1);
        private long sample;

        @Override
        public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            ByteBuffer out = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
            int samples = sizeInBytes / 2;
            for (int i = 0; i < samples; i++, sample++) {
                long t = sample % (SAMPLE_RATE * 10);
                double value = t < SPEECH_SAMPLES
                        ? 6000 * Math.sin(2 * Math.PI * 220 * t / SAMPLE_RATE) * (1 + Math.sin(2 * Math.PI * 4 * t / SAMPLE_RATE)) / 2
                        : noise.nextGaussian() * 30;
                out.putShort((short) value);
            }
            try {
                // A tenth of real time: capture is paced, the tests stay short.
                Thread.sleep(samples * 1000L / SAMPLE_RATE / 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return samples * 2;
        }
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = name(source);
        try {
            int duration;
            if (name.startsWith("fd:")) {
                duration = (int) (Long.parseLong(name.split(":")[1]) / 16);
            } else if (name.startsWith("http://") || name.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                connection.setRequestMethod("HEAD");
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                duration = (int) (connection.getContentLengthLong() / 16);
            } else {
                File file = new File(name);
                if (!file.isFile()) {
                    return null;
                }
                duration = (int) (file.length() / 16);
                try (InputStream in = new FileInputStream(file)) {
                    byte[] header = new byte[32];
                    if (in.read(header) == 32 && new String(header, 0, 4, "US-ASCII").equals("RIFF")) {
                        int byteRate = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        duration = (int) ((file.length() - 44) * 1000 / byteRate);
                    }
                }
            }
            return new ShadowMediaPlayer.MediaInfo(Math.max(1, duration), 10);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String name(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
