/*
 * Shared Robolectric setup that clears the library's static state before each test: the
 * DownloadManager instance, the provider authority, the service flag, the log config and the crash
 * handler. Afterwards it restores the default uncaught-exception handler, because start-up can
 * install CrashHandler in its place.
 */
package com.cyvolio.download;

import android.app.Application;

import com.android.providers.downloads.DownloadProvider;
import com.cyvolio.download.proguard.CrashHandler;
import com.cyvolio.download.proguard.ServiceHelper;
import com.cyvolio.util.XLLog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts the library afresh inside the app of src/main/AndroidManifest.xml. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
    protected Application app;
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void resetLibrary() {
        app = RuntimeEnvironment.getApplication();
        // Without these resets, getInstance would hand back the previous test's manager and
        // settings.
        DownloadManager.instance = null;
        DownloadProvider.authority = null;
        ServiceHelper.get().enabled = false;
        XLLog.config = new XLLog.LogConfig();
        CrashHandler.instance = null;
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }
}
