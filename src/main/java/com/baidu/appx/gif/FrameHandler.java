/*
 * A Handler that ignores what a message carries: any message makes the held view lay itself out
 * again and then redraw.
 */
package com.baidu.appx.gif;

import android.os.Handler;
import android.os.Message;

/**
 * Redraws the view on the UI thread for each frame, and lays it out again, since the GIF's size is
 * known only once the decoder has read it.
 */
final class FrameHandler extends Handler {
	final GifView view;

	FrameHandler(GifView view) {
		this.view = view;
	}

	@Override
	public final void handleMessage(Message msg) {
		view.requestLayout();
		view.invalidate();
	}
}
