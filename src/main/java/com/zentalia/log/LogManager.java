package com.zentalia.log;

import java.io.File;

/**
 * Where the log files live: under LogConfig's directory, the folder Logs holds the folder of the app's log file
 * and the folder of the crash log.
 */
public class LogManager {
    private static LogManager instance;

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public String getRootPath() {
        return LogConfig.getInstance().getLogDir();
    }

    public String getLogFilePath() {
        return getRootPath() + File.separator + "Logs" + File.separator + "app" + File.separator + "app.log";
    }

    public String getCrashLogPath() {
        return getRootPath() + File.separator + "Logs" + File.separator + "crash" + File.separator + "crash.log";
    }
}
