/*
 * Tests of the log set-up that start-up reads from xunlei_ds_log.ini in the app's external files
 * folder. startWithIni writes the file, clears the stored manager and starts the library again so
 * the ini is read afresh. The tests check tag filtering, CrashHandler installing and handing on, a
 * bad size value, level off and the size cap restarting the file.
 */
package com.cyvolio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyvolio.download.proguard.CrashHandler;
import com.cyvolio.util.XLLog;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class XLLogTest extends LibraryTestBase {
    private File externalDir() {
        return app.getExternalFilesDir(null);
    }

    private void startWithIni(String ini) throws IOException {
        Files.write(new File(externalDir(), "xunlei_ds_log.ini").toPath(), ini.getBytes(StandardCharsets.US_ASCII));
        // Without clearing, getInstance would return the old manager and the new ini would not be
        // read.
        DownloadManager.instance = null;
        DownloadManager.getInstance(app);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private boolean iniIsOpen() throws IOException {
        // toRealPath resolves links so the path compares equal to the targets of this process's
        // descriptor links under /proc/self/fd.
        Path ini = new File(externalDir(), "xunlei_ds_log.ini").toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (ini.equals(Files.readSymbolicLink(fd))) {
                        return true;
                    }
                } catch (IOException closedSinceListed) {
                    // another thread closed this descriptor after the listing
                }
            }
        }
        return false;
    }

    @Test
    public void iniSettingsFilterTheLogAndInstallTheCrashHandler() throws IOException {
        Throwable[] handedOn = {null};
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        // The ini mixes a # line, leading spaces, a tab after =, and a \r\n ending, and the log
        // must still land in logs/dl.log.
        startWithIni("# LOG_FILE = comment.log\n LOG_LEVEL =\tDEBUG\nLOG_DIR = logs\nLOG_FILE = dl.log\r\n"
                + "LOG_FILTER=DownloadManager\nCRASH_DUMP = true\nCRASH_DIR = crashes\n");
        XLLog.log(XLLog.LogLevel.LOG_LEVEL_DEBUG, "Other", "filtered out");
        String log = read(new File(externalDir(), "logs/dl.log"));
        // Start-up logs under the tag DownloadManager, which the filter lets through, while the
        // Other tag is dropped.
        assertTrue(log.contains(" DownloadManager: DownloadManager getInstanceFor"));
        assertFalse(log.contains("filtered out"));

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // CRASH_DUMP installs the stored CrashHandler as the default handler.
        assertSame(CrashHandler.instance, handler);
        RuntimeException crash = new RuntimeException("crash under test");
        handler.uncaughtException(Thread.currentThread(), crash);
        File[] crashFiles = new File(externalDir(), "crashes").listFiles();
        assertEquals(1, crashFiles.length);
        assertTrue(read(crashFiles[0]).contains("crash under test"));
        // After writing one report under crashes, the handler passes the same exception to the
        // handler that was in place before start-up.
        assertSame(crash, handedOn[0]);
    }

    @Test
    public void badFileSizeSkipsTheCrashHandlerAndLevelOffWritesNothing() throws IOException {
        // A non-numeric LOG_FILE_SIZE leaves CrashHandler unset even though CRASH_DUMP=true
        // follows it, and the ini must not stay open.
        startWithIni("LOG_FILE_SIZE=abc\nCRASH_DUMP=true\n");
        assertNull(CrashHandler.instance);
        assertFalse(iniIsOpen());
        // The later LOG_LEVEL wins, so level off means no file is created even though LOG_FILE is
        // set.
        startWithIni("LOG_LEVEL=debug\nLOG_LEVEL=off\nLOG_FILE=off.log\n");
        assertFalse(new File(externalDir(), "off.log").exists());
    }

    @Test
    public void logFilePastItsSizeStartsAnew() throws IOException {
        // A size of 10 is smaller than the start-up line, so the next write truncates the file and
        // leaves only the fresh line.
        startWithIni("LOG_LEVEL=debug\nLOG_FILE=dl.log\nLOG_FILE_SIZE=10\n");
        XLLog.log(XLLog.LogLevel.LOG_LEVEL_DEBUG, "Tag", "fresh");
        String log = read(new File(externalDir(), "dl.log"));
        assertTrue(log.endsWith(" Tag: fresh\n"));
        assertEquals(1, log.split("\n").length);
    }
}
