/*
 * Mirrors each message to the Android system log and appends a timestamped copy to the shared
 * CommonInfo.logStr buffer, which the log screen reads. Each public method first calls the
 * matching android.util.Log method and then append, so both places get every message in the same
 * order.
 */
package com.pelvafen.android.iwanvpn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志：写入系统日志，同时追加一行到 CommonInfo.logStr，供日志页面显示
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        append("I", tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        append("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        append("E", tag, msg);
    }

    /**
     * Only the throwable's toString reaches the log page, not its stack trace, which goes to the
     * system log alone.
     */
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        append("E", tag, msg + ": " + tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
        append("W", tag, msg + ": " + tr);
    }

    private static void append(String level, String tag, String msg) {
        // A new formatter is built on each call, so no formatter instance is shared between the
        // threads that log.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        CommonInfo.logStr.append(time).append(' ').append(level).append('/').append(tag)
                .append(": ").append(msg).append('\n');
    }
}
