package com.telveno.livestream.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every line both to android.util.Log and to a log file in the files dir, which
 * LogUtils attaches when the log is sent. Lines logged before open() only reach Log.
 */
public class FileLog {
    public static File sTheLogFile = null;
    private static PrintWriter sWriter = null;
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized write.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized void open(Context context) {
        try {
            // Each process starts a new file, so the log holds the current run only.
            sTheLogFile = new File(context.getFilesDir(), "log.txt");
            // With autoflush on, each println reaches the file at once, so the lines written
            // before a crash are kept.
            sWriter = new PrintWriter(new FileWriter(sTheLogFile, false), true);
        } catch (Throwable e) {
            // On failure sWriter keeps its earlier value, null on a first open, and lines then
            // reach Log only.
            Log.e("FileLog", "open " + e.toString());
        }
    }

    private static synchronized void write(String level, String tag, String msg) {
        // Before a successful open, lines go to Log only.
        if (sWriter != null) {
            sWriter.println(sDateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        // The stack trace goes into the file as text after the message.
        write("E", tag, msg + " " + Log.getStackTraceString(t));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }
}
