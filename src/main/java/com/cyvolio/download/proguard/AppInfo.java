/*
 * Static holder, shared process-wide, for the host app's package name and version strings.
 */
package com.cyvolio.download.proguard;

public class AppInfo {
    public static String appPackage;
    public static String appVersion;
}
