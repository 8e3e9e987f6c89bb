package com.zentalia.log;

/**
 * Short form of Logger for debug and error lines.
 */
public class LogUtil {
    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger.error(tag, msg);
    }
}
