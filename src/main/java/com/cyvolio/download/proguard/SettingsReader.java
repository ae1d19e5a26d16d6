/*
 * Reads integers from the device's Settings.System table through the context's ContentResolver,
 * with a caller-given fallback.
 */
package com.cyvolio.download.proguard;

import android.content.Context;
import android.provider.Settings;

public class SettingsReader {
    /**
     * The device setting of that name; defaultValue when it is absent or not a number.
     */
    public static int getInt(Context context, String name, int defaultValue) {
        return Settings.System.getInt(context.getContentResolver(), name, defaultValue);
    }
}
