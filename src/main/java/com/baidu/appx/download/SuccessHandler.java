/*
 * Handler that ends the current download through finishTask, reporting either the carried Error or
 * the cached file's path.
 */
package com.baidu.appx.download;

import android.os.Handler;
import android.os.Message;

final class SuccessHandler extends Handler {
    final ImageDownloader manager;

    SuccessHandler(ImageDownloader manager) {
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.obj instanceof Error) {
        	manager.finishTask((Error) msg.obj,null);
        } else {
        	// The path is built before finishTask runs, so currentUrl and currentSpecialName still
        	// hold this task's values; finishTask clears them only afterwards.
        	manager.finishTask(null,
        			manager.buildCachePath(manager.currentUrl, manager.currentSpecialName));
        }
    }
}
