package com.pelvonix.airchat.util;

import android.util.Log;

public class AirChatLogger
{
    /**
     * Public and mutable; by default only errors are logged, through Log.e.
     */
    public static LogOutput sLogOutput = LogOutput.ERROR_ONLY;


    /**
     * Writes a debug level log to the configured output
     */
    public static void d(String TAG, String message)
    {
        // Under ERROR_ONLY debug logs are dropped.
        switch (sLogOutput)
        {
            case ANDROID_DEBUG_LOG:
                Log.d(TAG, message);
                break;
            case STDOUT_DEBUG_LOG:
                // The leading newline keeps entries apart from other stdout output.
                System.out.println("\n" + TAG + ": " + message);
                break;
            case FILE_OUTPUT:
                // Falls through to the ERROR_ONLY break, so only the file receives the log.
                FileLogger.d(TAG, message);
            case ERROR_ONLY:
                // Do nothing.
                break;
        }
    }

    /**
     * Writes an info level log to the configured output
     */
    public static void i(String TAG, String message)
    {
        switch (sLogOutput)
        {
            case ANDROID_DEBUG_LOG:
                Log.i(TAG, message);
                break;
            case STDOUT_DEBUG_LOG:
                System.out.println("\n" + TAG + ": " + message);
                break;
            case FILE_OUTPUT:
                // Falls through to the ERROR_ONLY break, so only the file receives the log.
                FileLogger.i(TAG, message);
            case ERROR_ONLY:
                // Do nothing.
                break;
        }
    }

    /**
     * Writes an error log
     * @param message    The message to print out
     */
    public static void e(String TAG, String message)
    {
        switch (sLogOutput)
        {
            // ERROR_ONLY shares the Android path, so errors are still written in the default mode.
            case ERROR_ONLY:
            case ANDROID_DEBUG_LOG:
                Log.e(TAG, message);
                break;
            case STDOUT_DEBUG_LOG:
                System.err.println("\n" + TAG + ": " + message);
                break;
            case FILE_OUTPUT:
                FileLogger.e(TAG, message);
                break;
        }
    }

    /**
     * Writes an error log
     * @param message    The message to print out
     * @param e    The exception object that was caught
     */
    public static void e(String TAG, String message, Exception e)
    {
        switch (sLogOutput)
        {
            case ERROR_ONLY:
            case ANDROID_DEBUG_LOG:
                Log.e(TAG, message, e);
                break;
            case STDOUT_DEBUG_LOG:
                // The message and "Exception:" are joined with no separator, and only the
                // exception's toString is printed, without a stack trace.
                System.err.println("\n" + TAG + ": " + message + "Exception: " + e);
                break;
            case FILE_OUTPUT:
                // Being the last case, this needs no break.
                FileLogger.e(TAG, message, e);
        }
    }

    public enum LogOutput {
        ERROR_ONLY,
        ANDROID_DEBUG_LOG,
        STDOUT_DEBUG_LOG,
        FILE_OUTPUT
    }
}
