/*
 * Appends raw recording bytes to one file that stays open across calls, but only while the save
 * flag is on. Stopping closes the file, so the next save reopens record.pcm and overwrites it.
 */
package com.zentalia.lpvr.utils;

import com.zentalia.log.LogManager;
import com.zentalia.lpvr.app.SdkConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the recorded PCM to record.pcm in the log directory when SdkConstants.SAVE_LOCAL_RECORD_FILE is set.
 */
public class StorageUtils {
    /**
     * Null means no file is open. Both methods are synchronized on the class, so a write and the
     * close never interleave.
     */
    private static FileOutputStream recordFile;

    public static synchronized void saveLocalRecordFile(byte[] data) {
        if (!SdkConstants.SAVE_LOCAL_RECORD_FILE) {
            return;
        }
        try {
            if (recordFile == null) {
                // Opened lazily on the first chunk; without append mode, FileOutputStream empties
                // any existing record.pcm.
                recordFile = new FileOutputStream(new File(LogManager.getInstance().getRootPath(), "record.pcm"));
            }
            recordFile.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void stopSaveLocalRecordFile() {
        if (recordFile != null) {
            try {
                recordFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared after the close so that a later save opens the file afresh instead of
            // writing to a closed stream.
            recordFile = null;
        }
    }
}
