/*
 * Sends info and error messages to android.util.Log under one fixed tag; e appends ": " and the
 * value.
 */
package com.briletro.print.log;

import android.util.Log;

/**
 * SDK 日志，统一写入 android.util.Log 的同一个 TAG
 */
public class Logger {

    private static final String TAG = "BriletroPrint";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg, Object value) {
        Log.e(TAG, msg + ": " + value);
    }
}
