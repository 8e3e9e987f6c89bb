/*
 * Sends each log line to the installed LogSink when one is set, otherwise to the platform log at
 * info level.
 */
package com.zentalia.mqtt.log;

import android.util.Log;

public class LogRouter {
    private static LogSink sink;

    public interface LogSink {
        /** 写入一条日志 */
        void write(String tag, String msg);
    }

    public static void log(String tag, String msg){
        if (sink != null)
            sink.write(tag,msg);
        else
            Log.i(tag,msg);
    }
}
