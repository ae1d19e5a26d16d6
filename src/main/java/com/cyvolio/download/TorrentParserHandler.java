/*
 * Android Handler subclass; its one override, handleMessage, runs on the thread of the Looper that
 * the handler is bound to.
 */
package com.cyvolio.download;

import android.os.Handler;
import android.os.Message;

public class TorrentParserHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
        // Every message delivered here throws NullPointerException.
        throw new NullPointerException();
    }
}
