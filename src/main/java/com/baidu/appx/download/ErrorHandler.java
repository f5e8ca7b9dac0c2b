/*
 * Handler for download failures: it finishes the current task with the carried Error, or else
 * starts the save task on a new thread.
 */
package com.baidu.appx.download;

import android.os.Handler;
import android.os.Message;

final class ErrorHandler extends Handler {
    final ImageDownloader manager;

    ErrorHandler(ImageDownloader manager) {
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.obj instanceof Error) {
        	manager.finishTask((Error) msg.obj,null);
        } else {
            new Thread(manager.downloadTask).start();
        }
    }
}
