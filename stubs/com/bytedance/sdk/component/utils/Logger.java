package com.bytedance.sdk.component.utils;

/**
 * Stand-in for the logging utility of another component of the maker's SDK: writes "tag: msg" lines
 * to Android's log, where a developer reads them with logcat (under Robolectric, on standard output).
 */
public class Logger {

    public static void log(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
