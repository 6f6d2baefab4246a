/*
 * Writes a message at Android's info log level under the given tag.
 */
package com.jalnodex.tanmushenqi.recorder;

import android.util.Log;

/**
 * 输出日志的方法
 */
public class LogUtils {
    /**
     * 打印信息
     */
    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
