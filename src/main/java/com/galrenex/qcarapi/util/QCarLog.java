/*
 * Builds a log line from the module in square brackets followed by the message, and hands it to
 * the android.util.Log level of the same name under the caller's tag. The two-argument forms use
 * TAG as the tag.
 */
package com.galrenex.qcarapi.util;

import android.util.Log;

import androidx.annotation.Keep;

/**
 * SDK logging onto android.util.Log; the module names the part of the SDK that logs and leads
 * every message.
 */
@Keep
public class QCarLog {
    /**
     * Tag for every two-argument call.
     */
    public static final String TAG = "QCarLog";

    public static final String LOG_MODULE_RECORDER = "Recorder";
    public static final String LOG_MODULE_TAK_PIC = "TakePic";
    public static final String LOG_MODULE_COLLISION = "Collision";

    public static void d(String module, String tag, String msg) {
        // For example, d("Recorder", "X", "started") logs "[Recorder] started" under tag X.
        Log.d(tag, "[" + module + "] " + msg);
    }

    public static void i(String module, String tag, String msg) {
        Log.i(tag, "[" + module + "] " + msg);
    }

    public static void w(String module, String tag, String msg) {
        Log.w(tag, "[" + module + "] " + msg);
    }

    public static void e(String module, String tag, String msg) {
        Log.e(tag, "[" + module + "] " + msg);
    }

    public static void i(String module, String msg) {
        i(module, TAG, msg);
    }

    public static void w(String module, String msg) {
        w(module, TAG, msg);
    }

    public static void e(String module, String msg) {
        e(module, TAG, msg);
    }
}
