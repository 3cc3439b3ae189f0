/*
 * Thin wrappers over android.util.Log error logging, with a fixed tag when none is given.
 */
package me.welretor.util;

import android.util.Log;

public class DDLog {

    public static final String DEFAULT_TAG = "WelreTor";

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, msg);
    }
}
