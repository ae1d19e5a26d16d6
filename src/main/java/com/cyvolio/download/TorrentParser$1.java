package com.cyvolio.download;

import android.os.Handler;
import android.os.Message;

import java.util.Objects;

public class TorrentParser$1 extends Handler {
    @Override
    public void handleMessage(Message message) {
        // Every message delivered here throws NullPointerException.
        Objects.requireNonNull(null);
        throw null;
    }
}
