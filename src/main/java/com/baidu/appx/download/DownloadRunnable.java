/*
 * Runs the save step of a download on a worker thread. It writes the downloader's current stream
 * to its cache file, then signals the success handler, or sends an Error to the error handler on
 * IOException.
 */
package com.baidu.appx.download;

import android.os.Message;

import java.io.IOException;

final class DownloadRunnable implements Runnable {
    final ImageDownloader manager;

    DownloadRunnable(ImageDownloader manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            manager.saveStream(manager.stream, manager.currentUrl);
            manager.successHandler.sendMessage(manager.successHandler
						.obtainMessage());
        } catch (IOException e) {
            e.printStackTrace();

            Message msg = new Message();
            // ErrorHandler tests for an Error object to decide whether to finish the task instead
            // of starting the save thread.
            msg.obj = new Error("DownloadImageMng: IOException");
            manager.errorHandler.sendMessage(msg);
        }
    }
}
