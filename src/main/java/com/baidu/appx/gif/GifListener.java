/*
 * Called on the thread that runs GifDecoder.run, never after stop.
 */
package com.baidu.appx.gif;

/**
 * Told by a GifDecoder after each frame (framecount = frames so far), at the end (-1), and on
 * failure (success false).
 */
public interface GifListener {
	void onStateChanged(boolean success, int framecount);
}
