/*
 * Each line goes to logcat at once, except that debug lines need the debug flag; file output is
 * checked per line. File lines get a timestamp and a level letter and share one appending buffered
 * writer, which is opened on first use and stays buffered until flush or release. All file access
 * is synchronized on the class.
 */
package com.zentalia.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each line to Android's log and, when LogConfig has files enabled, to LogManager's log file. Uncaught
 * exceptions are written to the crash log before the process dies.
 */
public class Logger {
    /**
     * Until init replaces it, the LogConfig singleton decides debug and file output.
     */
    private static LogConfig sConfig = LogConfig.getInstance();
    private static BufferedWriter sWriter;
    private static boolean sCrashHandlerSet;
    /**
     * SimpleDateFormat is not thread-safe; only the class-synchronized write and writeCrash use
     * it.
     */
    private static final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void init(Context context, LogConfig config) {
        sConfig = config;
        // Later calls only swap the config, so the handler is never chained to itself.
        if (sCrashHandlerSet) {
            return;
        }
        sCrashHandlerSet = true;
        // Kept so the earlier handler still runs after the crash log is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                writeCrash(t, e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Logged at INFO priority but marked "L" in the file.
     */
    public static void log(String tag, String msg) {
        print(Log.INFO, "L", tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (sConfig.isDebugEnabled()) {
            print(Log.DEBUG, "D", tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, "I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, "W", tag, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, "E", tag, msg);
    }

    private static void print(int priority, String level, String tag, String msg) {
        // String.valueOf makes a null message print as the text null.
        Log.println(priority, tag, String.valueOf(msg));
        if (sConfig.isFileEnabled()) {
            // Example: error("Net", "down") appends the timestamp, a space, then "E/Net: down".
            write(level + "/" + tag + ": " + msg + "\n");
        }
    }

    private static synchronized void write(String line) {
        line = sFormat.format(new Date()) + " " + line;
        File file = new File(LogManager.getInstance().getLogFilePath());
        try {
            // A deleted log file forces a reopen; otherwise the open writer would keep writing to
            // the lost file.
            if (sWriter == null || !file.exists()) {
                // Flushes and closes any old writer before a new one is opened.
                release();
                file.getParentFile().mkdirs();
                sWriter = new BufferedWriter(new FileWriter(file, true));
            }
            sWriter.write(line);
        } catch (IOException e) {
            Log.e("Logger", "write log file failed: " + e);
        }
    }

    private static synchronized void writeCrash(Thread t, Throwable e) {
        // Buffered lines are written out first, so they survive the crash.
        flush();
        File file = new File(LogManager.getInstance().getCrashLogPath());
        file.getParentFile().mkdirs();
        // The crash writer is closed at once, so nothing stays buffered.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println(sFormat.format(new Date()) + " crash in thread " + t.getName());
            e.printStackTrace(writer);
        } catch (IOException ex) {
            Log.e("Logger", "write crash log failed: " + ex);
        }
    }

    /** Writes the buffered lines to the log file. */
    public static synchronized void flush() {
        if (sWriter != null) {
            try {
                sWriter.flush();
            } catch (IOException e) {
                Log.e("Logger", "flush log file failed: " + e);
            }
        }
    }

    /** Writes the buffered lines and closes the log file; the next line opens it again. */
    public static synchronized void release() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException e) {
                Log.e("Logger", "close log file failed: " + e);
            }
            // Cleared even when close fails, so the next write reopens the file.
            sWriter = null;
        }
    }
}
