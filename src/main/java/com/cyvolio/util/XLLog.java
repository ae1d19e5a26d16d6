/*
 * Static, process-wide logging: one LogConfig holds the level, tag filter and file settings, and
 * each log call checks them before writing to logcat and, optionally, a size-capped file under
 * configDir. logException sends a stack trace the same way at debug level.
 */
package com.cyvolio.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The library's log. DownloadManager.initLogging fills config from xunlei_ds_log.ini.
 */
public class XLLog {
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static String configDir;
    public static LogConfig config = new LogConfig();

    public static class LogConfig {
        public String crashDir;
        public boolean crashDump;
        /** Comma-separated tags that are written; null writes every tag. */
        public String logFilter;
        public String logFile;
        /** Taken under configDir when relative or null. */
        public String logDir;
        /**
         * 20971520 bytes is 20 MiB (20 × 1024 × 1024); once a file is larger than this, the next
         * write truncates it.
         */
        public long logFileSize = 20971520L;
        /**
         * Off by default, so log writes nothing until a config sets another level.
         */
        public LogLevel logLevel = LogLevel.LOG_LEVEL_OFF;
    }

    /**
     * Declaration order matters, because log compares levels with compareTo.
     */
    public enum LogLevel {
        LOG_LEVEL_DEBUG,
        LOG_LEVEL_OFF;

        /**
         * Sets the level in force to the one that the word names ("debug", "off") and returns
         * it; an unknown word leaves it.
         */
        public LogLevel parse(String word) {
            for (LogLevel level : values()) {
                // The word is upper-cased with Locale.US, so "debug" and "DEBUG" both match; a
                // null word throws NullPointerException. It sets the shared static config,
                // whichever constant it is called on.
                if (level.name().equals("LOG_LEVEL_" + word.toUpperCase(Locale.US))) {
                    config.logLevel = level;
                }
            }
            return config.logLevel;
        }
    }

    /**
     * Writes the message when its level is at or above the level in force and its tag passes
     * the filter: to android.util.Log and, when a log file is set, as one line to that file,
     * which starts anew once it has grown past logFileSize bytes.
     */
    public static synchronized void log(LogLevel level, String tag, String message) {
        // One read of the static field, so every check in this call sees the same LogConfig even
        // if config is reassigned meanwhile.
        LogConfig logConfig = config;
        // Level OFF in force drops every message; otherwise a message earlier in declaration order
        // than the level in force is dropped. With DEBUG in force, a DEBUG message compares as 0
        // and passes.
        if (logConfig.logLevel == LogLevel.LOG_LEVEL_OFF || level.compareTo(logConfig.logLevel) < 0) {
            return;
        }
        // Tags match the comma-split pieces exactly, so a space after a comma becomes part of a
        // tag: "A, B" passes A but not B.
        if (logConfig.logFilter != null && !Arrays.asList(logConfig.logFilter.split(",")).contains(tag)) {
            return;
        }
        Log.d(tag, message);
        if (logConfig.logFile == null) {
            return;
        }
        String logDir = logConfig.logDir == null ? "" : logConfig.logDir;
        File dir = new File(logDir).isAbsolute() ? new File(logDir) : new File(configDir, logDir);
        dir.mkdirs();
        File file = new File(dir, logConfig.logFile);
        // Appends while the file is at most logFileSize bytes; once it is larger, append is false,
        // FileWriter truncates, and the file restarts with this one line.
        try (FileWriter writer = new FileWriter(file, file.length() <= logConfig.logFileSize)) {
            writer.write(dateFormat.format(new Date()) + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("XLLog", "can't write " + file, e);
        }
    }

    /**
     * Logged under the tag XLLog, so a logFilter that omits XLLog suppresses these traces.
     */
    public static void logException(Exception e) {
        log(LogLevel.LOG_LEVEL_DEBUG, "XLLog", Log.getStackTraceString(e));
    }
}
