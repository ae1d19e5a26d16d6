/*
 * Bare Android service whose creation reports the library's start-up to the observer of the stored
 * DownloadManager. onBind returns null, so clients start it rather than bind to it.
 */
package com.android.providers.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvolio.download.DownloadManager;

public class DownloadService extends Service {
    /**
     * Tells the observer that the DownloadManager instance kept that the library is up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DownloadManager manager = DownloadManager.instance;
        if (manager != null && manager.initObserver != null) {
            manager.initObserver.onSdkInit();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
