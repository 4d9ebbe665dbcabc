/*
 * Routes log messages to Logcat, to standard output or error, or nowhere, according to the global
 * sLogOutput setting. Debug and info messages appear only in the two debug modes, while errors
 * appear in every mode.
 */
package com.pelvonix.bluetooth.utils;

import android.util.Log;

public class BleLogger {
    /**
     * Shared by all callers, so changing it switches output for the whole process.
     */
    public static LogOutput sLogOutput = LogOutput.ERROR_ONLY;


    public static void d(String TAG, String msg) {
        switch (sLogOutput) {
            case ANDROID_DEBUG_LOG:
                Log.d(TAG, msg);
                break;
            case STDOUT_DEBUG_LOG:
                // The standard-stream modes prefix a blank line and the tag.
                System.out.println("\n" + TAG + ": " + msg);
                break;
            default:
                break;
        }
    }

    public static void i(String TAG, String msg) {
        switch (sLogOutput) {
            case ANDROID_DEBUG_LOG:
                Log.i(TAG, msg);
                break;
            case STDOUT_DEBUG_LOG:
                System.out.println("\n" + TAG + ": " + msg);
                break;
            default:
                break;
        }
    }

    public static void e(String TAG, String msg) {
        switch (sLogOutput) {
            case ERROR_ONLY:
                Log.e(TAG, msg);
                break;
            case ANDROID_DEBUG_LOG:
                Log.e(TAG, msg);
                break;
            case STDOUT_DEBUG_LOG:
                System.err.println("\n" + TAG + ": " + msg);
                break;
            default:
                break;
        }
    }

    public static void e(String TAG, String msg, Exception e) {
        switch (sLogOutput) {
            case ERROR_ONLY:
                Log.e(TAG, msg, e);
                break;
            case ANDROID_DEBUG_LOG:
                Log.e(TAG, msg, e);
                break;
            case STDOUT_DEBUG_LOG:
                // Only the exception's string form is printed here, not its stack trace.
                System.err.println("\n" + TAG + ": " + msg + "Exception: " + e);
                break;
            default:
                break;
        }
    }

    /**
     * ERROR_ONLY is the default and lets only e() calls through, to Logcat.
     */
    public enum LogOutput {
        ERROR_ONLY,
        ANDROID_DEBUG_LOG,
        STDOUT_DEBUG_LOG,
    }
}
