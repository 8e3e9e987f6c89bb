/*
 * Holds recorded audio bytes in one fixed 1,600,000-byte array. append adds bytes at writePos.
 * takeRecordedData returns everything written since the last take, then passes the current write
 * position and the whole array to VolumeWaveUtil. reset zeroes the array and both positions. All
 * three share readPos and writePos.
 */
package com.zentalia.lpvr.avslib.speechutils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.utils.VolumeWaveUtil;

/**
 * 音频缓冲区
 */
public class DeviceRecorder {
    private Context context;

    public DeviceRecorder(@NonNull Context context){
        this.context = context;
        buffer = new byte[VOICE_RECORDER_BUFFER_SIZE];
        capacity = 32000;
    }

    private static final int VOICE_RECORDER_BUFFER_SIZE = 1000 * 1600;
    private int readPos;
    private int writePos;
    private byte[] buffer;
    private final int capacity;

    /**
     * 写入数据 音频缓冲区 根据 readPos、writePos来记录读取和写入进度。
     */
    public synchronized void append(byte[] data) {
        int willWriteLength = data.length;
        if (buffer.length - writePos >= willWriteLength) {
            System.arraycopy(data, 0, buffer, writePos, willWriteLength);
            writePos += willWriteLength;
        }
    }

    /**
     * 读取已写入的数据。
     */
    public synchronized byte[] takeRecordedData() {
        byte[] data = copyFrom(readPos);
        readPos = writePos;
        VolumeWaveUtil.isPausing(writePos,buffer, LPAVSManager.getInstance(context).getAVSListeners());
        return data;
    }

    /**
     * 复制数据
     */
    private byte[] copyFrom(int fromPos) {
        byte[] data = new byte[writePos - fromPos];
        System.arraycopy(buffer, fromPos, data, 0, data.length);
        return data;
    }
    /**
     * Restores the full 1,600,000 bytes of space for append.
     */
    public void reset() {
        if (buffer != null) {
            for(int i = 0;i<buffer.length;i++){
                buffer[i] = 0;
            }
        }
        readPos = 0;
        writePos = 0;
        VolumeWaveUtil.resetAllData();
    }
}
