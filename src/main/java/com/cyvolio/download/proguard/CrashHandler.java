/*
 * Uncaught-exception handler that saves each crash to disk, then passes the exception on. Each
 * report holds a timestamp in XLLog.dateFormat, the thread name and the stack trace.
 */
package com.cyvolio.download.proguard;

import android.content.Context;
import android.util.Log;

import com.cyvolio.util.XLLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes each uncaught exception to a new file in logPath, then hands it on to defaultHandler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance;
    public Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;
    public String logPath;

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File dir = new File(this.logPath);
        dir.mkdirs();
        // createTempFile adds a unique part to the crash_ name, so one report never overwrites
        // another. A write failure is only logged, and the exception is still handed on below.
        try (PrintWriter out = new PrintWriter(new FileWriter(File.createTempFile("crash_", ".log", dir)))) {
            out.println(XLLog.dateFormat.format(new Date()));
            out.println("thread: " + thread.getName());
            ex.printStackTrace(out);
        } catch (IOException e) {
            Log.e("CrashHandler", "can't write crash log in " + dir, e);
        }
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
        }
    }
}
