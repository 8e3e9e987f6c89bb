/*
 * Captures microphone audio as 16000 Hz mono 16-bit PCM through AudioRecord. A pooled thread
 * queues each chunk it reads into a static Vector shared by all instances, which readBuffer drains
 * oldest first; each chunk also goes to VolumeWaveUtil and to StorageUtils for a local file.
 * startRecording builds the recorder on demand through initAudioRecord(true), which calls back
 * into startRecording once the recorder is initialized. stopRecording ends the read loop and
 * discards queued chunks. startSco and stopSco switch Bluetooth SCO routing and report completion
 * through callbacks, posted on the main thread where a handler is involved.
 */
package com.zentalia.lpvr.avslib.speechutils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.StorageUtils;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.zentalia.lpvr.utils.VolumeWaveUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

/**
 * 音频录制
 */
public class LocalAudioRecorder {

    private Context context;
    private AudioRecord audioRecord;
    private AudioManager audioManager;
    private Handler handler;
    /**
     * Static, so chunks queued by one instance can be read or cleared through any other.
     */
    private static Vector<ByteBuffer> buffers = new Vector<ByteBuffer>();

    public LocalAudioRecorder(@NonNull Context context) {
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        initAudioRecord(false);
    }

    /**
     * Example: if the reported minimum is 1280 bytes, the result is 5120. When the hardware cannot
     * be queried, the size becomes 0, so the result is 0. Unsupported parameters throw instead;
     * initAudioRecord catches and prints that exception.
     */
    private int getBufferSize() {
        int bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            throw new IllegalArgumentException("parameters not supported by hardware");
        } else if (bufferSize == AudioRecord.ERROR) {
            AvsUtil.showAuthToast(context,"unable to query hardware for output properties");
            Logger.error("LocalAudioRecorder", "unable to query hardware for output properties");
            AvsUtil.showAuthToast(context,"unable to query hardware for output properties");
            bufferSize = 0;
        }
        return bufferSize * 4;
    }

    /**
     * Does nothing but log when RECORD_AUDIO is not granted, leaving audioRecord as it was. Any
     * earlier recorder is released before the new one is built, so only one is held at a time.
     */
    private void initAudioRecord(boolean isStartRecord) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                if (audioRecord != null) {
                    audioRecord.release();
                }
                audioRecord = new AudioRecord(
                        // 设置音频采样源。
                        // 这里使用MediaRecorder中定义的静态常量VOICE_RECOGNITION。代表语音识别。
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        // 设置采样频率。表示采样频率为16000HZ。
                        16000,
                        // 设置声道。
                        // 这里我们使用AudioFormat中定义的静态常量CHANNEL_IN_MONO。表示单声道。
                        AudioFormat.CHANNEL_IN_MONO,
                        // 设置音频流格式。
                        // 这里我们使用AudioFormat中定义的静态常量ENCODING_PCM_16BIT。表示采样数据采用PCM采样大小为16BIT。
                        AudioFormat.ENCODING_PCM_16BIT,
                        // 设置缓冲区大小。缓冲区大小必须不小于{@link AudioRecord#getMinBufferSize(int, int, int)}。
                        getBufferSize());

                // Only startRecording passes true, so a recorder created on demand starts at
                // once. One that is still not initialized (the microphone is held elsewhere) is
                // not started.
                if (isStartRecord && getAudioState() == AudioRecord.STATE_INITIALIZED) {
                    startRecording();
                }
            } else {
                Logger.error("LocalAudioRecorder", "Please turn on the record audio permission");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读 录制缓冲区
     */
    public synchronized byte[] readBuffer() {
        if (this.buffers.isEmpty())
            return null;
        // Chunks leave in the order the recording thread added them.
        ByteBuffer buffer = buffers.firstElement();
        this.buffers.removeElementAt(0);

        // Each chunk is returned whole, so 16-bit samples stay aligned across chunks. Chunks of
        // 7 bytes or fewer, and an empty queue, give null.
        if (buffer.array().length > 7) {
            return buffer.array();
        }
        return null;
    }

    /**
     * 写录入缓冲区
     */
    public void startRecording() {
        try {
            // If no recorder exists or it is not initialized, initAudioRecord(true) rebuilds it
            // and calls back here only if the new one is initialized. That check stops the two
            // methods from calling each other endlessly when the microphone is unavailable.
            if (audioRecord == null || getAudioState() != AudioRecord.STATE_INITIALIZED) {
                initAudioRecord(true);
            } else {
                audioRecord.startRecording();
                // The read thread starts only if the recorder actually entered the recording
                // state; otherwise the failure is only logged.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The loop ends when stopRecording stops the recorder or when
                            // checkReadResult reports a failed read.
                            while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                // getBufferSize queries the hardware on each call, so this
                                // allocation and the following read and check each ask for the
                                // size again.
                                ByteBuffer readBuffer = ByteBuffer.allocate(getBufferSize());
                                int read = audioRecord.read(readBuffer.array(), 0, getBufferSize());
                                int ret = checkReadResult(read, getBufferSize());
                                // The whole allocated buffer is queued, not just the bytes read,
                                // so readBuffer returns the array length rather than read.
                                if (ret == 0 && (read >= 0)) {
                                    buffers.addElement(readBuffer);
                                    VolumeWaveUtil.updateRecordVolume(readBuffer.array(), read, LPAVSManager.
                                            getInstance(context).getAVSListeners());
                                    // The whole array is copied to the local file, including any
                                    // bytes past what this read filled.
                                    StorageUtils.saveLocalRecordFile(Arrays.copyOfRange(
                                            readBuffer.array(), 0, readBuffer.array().length));
                                }
                                // Every non-zero result from checkReadResult is negative, so a
                                // read error, an oversized read or a zero-byte read all end the
                                // loop.
                                if (ret < 0) {
                                    Logger.error("LocalAudioRecorder", "record error");
                                    break;
                                }
                            }
                            // Runs once after the loop ends, for whatever reason it ended.
                            StorageUtils.stopSaveLocalRecordFile();
                        }
                    });
                } else {
                    Logger.error("LocalAudioRecorder", "startRecording() failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * getRecordingState is reached only when getAudioState reports initialized, which means
     * audioRecord is non-null. The || short-circuit keeps this branch from ever dereferencing a
     * null recorder.
     */
    public void stopRecording() {
        if (getAudioState() != AudioRecord.STATE_INITIALIZED
                || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Logger.error("LocalAudioRecorder", "stop() called in illegal state");
        } else {
            try {
                audioRecord.stop();
                VolumeWaveUtil.resetAllData();
                // Chunks not yet taken by readBuffer are discarded.
                buffers.clear();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Logger.error("LocalAudioRecorder", e.toString());
            }
        }
    }

    public interface StartSCOCallback {
        void onConnected();
    }

    /**
     * Open SCO channel callback
     */

    public void startSco(final StartSCOCallback callback) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            if (!audioManager.isBluetoothScoAvailableOffCall()) {
                Logger.error("LocalAudioRecorder", "系统不支持蓝牙录音");
                return;
            }
            // API 23 and later use MODE_IN_CALL, API 21 and 22 use MODE_IN_COMMUNICATION, and
            // older versions keep the current mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else if (Build.VERSION.SDK_INT >= 21) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (audioManager.isBluetoothScoOn()) {
                Logger.info("LocalAudioRecorder", "SCO is opened");

                // Even when SCO is already on, the callback runs later on the main thread, never
                // inside this call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onConnected();
                        }
                    }
                });
            } else {
                // 蓝牙SCO通道没有打开，开启并等待打开后发事件
                try {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                BroadcastReceiver scoConnectionStateBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // -1 is the fallback when the broadcast carries no state extra; it matches
                        // no state, so the receiver keeps waiting.
                        int audioScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                        // Only the connected state is handled. Other states, such as connecting,
                        // leave the receiver registered for the next broadcast.
                        if (AudioManager.SCO_AUDIO_STATE_CONNECTED == audioScoState) {
                            Logger.info("LocalAudioRecorder", "open SCO success");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onConnected();
                                    }
                                }
                            }, 200);

                            // Unregistering after the first connected state means each startSco
                            // call fires its callback at most once through this receiver.
                            LocalAudioRecorder.this.context.unregisterReceiver(this);
                        }
                    }

                };
                context.registerReceiver(scoConnectionStateBroadcastReceiver, intentFilter);
            }
        } else {
            Logger.error("LocalAudioRecorder", "获取AudioManager失败");
        }
    }

    // close SCO
    public void stopSco(final StopSCOCallback callback) {
        if (audioManager == null) {
            return;
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }

        Logger.info("LocalAudioRecorder", "STOP_SCO   ========== " + audioManager.isBluetoothScoOn());
        if (audioManager.isBluetoothScoOn()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSco(callback);
                }

            }, 100);
        } else {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    public interface StopSCOCallback {
        void onFinished();
    }

    /**
     * Maps a read count to 0 when it lies between 1 and length. Otherwise it returns the
     * AudioRecord error code itself when negative, -100 when the count is above length, and -200
     * when it is zero. Example: 5120 of 5120 gives 0, and 0 of 5120 gives -200.
     */
    private int checkReadResult(int ret, int length) {
        if (ret < 0) {
            Logger.error("LocalAudioRecorder",
                    "AudioRecord error: " + ret);
            return ret;
        }
        if (ret > length) {
            Logger.error("LocalAudioRecorder",
                    "Read more bytes than is buffer length:" + ret + ": " + length);
            return -100;
        }
        if (ret==0){
            Logger.error("LocalAudioRecorder",
                    "Read zero bytes");
            return -200;
        }

        return 0;
    }

    /**
     * A missing recorder counts as uninitialized, so callers can compare states without a null
     * check.
     */
    private int getAudioState() {
        if (audioRecord == null) {
            return AudioRecord.STATE_UNINITIALIZED;
        }
        return audioRecord.getState();
    }
}
