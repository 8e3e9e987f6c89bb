package com.zentalia.lpvr.utils;

import java.io.File;

public class FileUtil {
    /** Deletes the file, or the directory with everything in it. */
    public static boolean deleteFile(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
