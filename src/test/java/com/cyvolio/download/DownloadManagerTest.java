/*
 * Robolectric tests of library start-up. getInstance sets the provider authority and base URI,
 * records the app version, starts DownloadService and returns the same manager on a later call.
 * createInstance keeps the caller's version, package and observer. The DownloadManager constructor
 * refuses a null resolver or an empty package.
 */
package com.cyvolio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.android.providers.downloads.DownloadProvider;
import com.android.providers.downloads.DownloadService;
import com.cyvolio.download.proguard.AppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class DownloadManagerTest extends LibraryTestBase {
    @Test
    public void getInstanceStartsTheLibrary() {
        DownloadManager manager = DownloadManager.getInstance(app);
        assertEquals("com.cyvolio.download.provider", DownloadProvider.authority);
        // The base URI is the authority plus my_downloads, the path that DownloadProvider matches
        // for download rows.
        assertEquals(Uri.parse("content://com.cyvolio.download.provider/my_downloads"), manager.getBaseUri());
        assertEquals("1.0", AppInfo.appVersion);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // isServiceEnabled is true only once startService has accepted the service.
        assertTrue(manager.isServiceEnabled());
        // A second call returns the stored instance rather than a new one.
        assertSame(manager, DownloadManager.getInstance(app));
    }

    @Test
    public void createInstanceKeepsTheCallersValuesAndObserver() {
        // A one-element array lets the lambda change a captured value.
        boolean[] initialised = {false};
        DownloadManager.createInstance(app, DownloadProvider.class, new File(""), "/data/lib", () -> initialised[0] = true, "2.5", "com.example.app");
        assertEquals("2.5", AppInfo.appVersion);
        assertEquals("com.example.app", AppInfo.appPackage);
        // Nothing calls the observer until the started service is created here, which runs
        // DownloadService.onCreate.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create();
        assertTrue(initialised[0]);
    }

    @Test
    public void constructorRefusesMissingResolverOrPackage() {
        Uri baseUri = Uri.parse("content://com.cyvolio.download.provider/my_downloads");
        assertThrows(IllegalArgumentException.class, () -> new DownloadManager(null, "com.example.app", baseUri, null, null));
        // An empty package is refused just as a null resolver is.
        assertThrows(IllegalArgumentException.class, () -> new DownloadManager(app.getContentResolver(), "", baseUri, null, null));
    }
}
