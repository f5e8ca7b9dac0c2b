/*
 * Set on a GifView with setDecodeMode, and the tests exercise all three values.
 */
package com.baidu.appx.gif;

/**
 * When GifView starts showing frames: SYNC_DECODER and COVER show the first frame as soon as it is
 * decoded, WAIT_FINISH only once the whole GIF is.
 */
public enum DecodeMode {
	SYNC_DECODER, WAIT_FINISH, COVER
}
