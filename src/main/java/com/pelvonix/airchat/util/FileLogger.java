/*
 * Appends timestamped log lines to a file in the app's files directory, one line per call in the
 * form "time level/TAG: message", followed by a stack trace when an exception is given. Each call
 * opens, writes and closes the file.
 */
package com.pelvonix.airchat.util;

import com.pelvonix.android.jottmessenger.application.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the AirChat log lines to a file in the app's files dir (AirChatLogger FILE_OUTPUT).
 */
public class FileLogger
{
    private static final String FILE_NAME = "airchat.log";

    public static void d(String TAG, String message)
    {
        write("D", TAG, message, null);
    }

    public static void i(String TAG, String message)
    {
        write("I", TAG, message, null);
    }

    public static void e(String TAG, String message)
    {
        write("E", TAG, message, null);
    }

    public static void e(String TAG, String message, Exception e)
    {
        write("E", TAG, message, e);
    }

    /**
     * synchronized on the class, so lines written by different threads of this process do not
     * interleave.
     */
    private static synchronized void write(String level, String TAG, String message, Exception e)
    {
        File file = new File(Application.getAppContext().getFilesDir(), FILE_NAME);
        // Append mode keeps the earlier lines; try-with-resources closes the writer, and an
        // IOException is swallowed, so logging never throws to the caller.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true)))
        {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + "/" + TAG + ": " + message);
            if (e != null)
            {
                e.printStackTrace(out);
            }
        }
        catch (IOException ignored)
        {
        }
    }
}
