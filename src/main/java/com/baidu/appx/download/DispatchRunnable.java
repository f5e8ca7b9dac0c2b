/*
 * Opens the downloader's current URL off the UI thread and always sends errorHandler exactly one
 * message: its obj stays null when a stream was opened, and holds an Error when openStream
 * returned null or threw an IOException.
 */
package com.baidu.appx.download;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs on a worker thread and opens the current URL. An open stream goes on to DownloadRunnable
 * through an empty message to errorHandler; a failure reaches the callback as an Error.
 */
final class DispatchRunnable implements Runnable {
    final ImageDownloader manager;

    DispatchRunnable(ImageDownloader manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        Message msg = manager.errorHandler.obtainMessage();
        try {
            InputStream in = manager.openStream(manager.currentUrl);
            if (in != null) {
                // The stream is stored before the message is sent, so whoever handles the empty
                // message finds it already set.
                manager.stream = new ImageStream(in);
            } else {
                msg.obj = new Error("DownloadImageMng: cannot open " + manager.currentUrl);
            }
        } catch (IOException e) {
            msg.obj = new Error("DownloadImageMng: " + e);
        }
        manager.errorHandler.sendMessage(msg);
    }
}
