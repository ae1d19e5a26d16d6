/*
 * Checked exception that carries a numeric code alongside its message.
 */
package com.cyvolio.download.proguard;

public class DownloadException extends Exception {
    public final int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }
}
