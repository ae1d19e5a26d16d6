/*
 * Process-wide singleton that starts DownloadService. enabled records whether startService
 * returned a component, so a refused start is tried again on the next call, and calls are
 * serialized.
 */
package com.cyvolio.download.proguard;

import android.content.Context;
import android.content.Intent;

import com.android.providers.downloads.DownloadService;

public class ServiceHelper {
    private static final ServiceHelper INSTANCE = new ServiceHelper();
    /** Whether Android accepted the start of the download service. */
    public boolean enabled;

    public static ServiceHelper get() {
        return INSTANCE;
    }

    public synchronized void ensureStarted(Context context) {
        if (!this.enabled) {
            this.enabled = context.startService(new Intent(context, DownloadService.class)) != null;
        }
    }
}
